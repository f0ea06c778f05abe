/*
 * Extends AppFlowLimits with a session count, a user-dismissal count and an all-flows-completed
 * flag, all read from one JSON object.
 */
package is.leap.android.core;

import org.json.JSONObject;

/**
 * Limits with session and dismissal counts, parsed from a JSONObject
 * by {@link #parseSessionLimits}. A missing count is -1.
 */
public class SessionLimits extends AppFlowLimits {
    public final int sessionCount;
    public final int dismissedByUserCount;
    public final boolean untilAllFlowsAreCompleted;

    public SessionLimits(int perApp, int perFlow, int sessionCount, int dismissedByUserCount, boolean untilAllFlowsAreCompleted) {
        super(perApp, perFlow);
        this.sessionCount = sessionCount;
        this.dismissedByUserCount = dismissedByUserCount;
        this.untilAllFlowsAreCompleted = untilAllFlowsAreCompleted;
    }

    /**
     * Null input gives null. Missing counts default to -1 and a missing untilAllFlowsAreCompleted
     * defaults to false. For example, {"nSession":3} yields sessionCount 3, and perApp, perFlow
     * and dismissedByUserCount are -1.
     */
    public static SessionLimits parseSessionLimits(JSONObject config) {
        if (config == null) {
            return null;
        }
        int sessionCount = config.optInt("nSession", -1);
        int dismissedByUserCount = config.optInt("nDismissedByUser", -1);
        int perAppLimit = config.optInt("perApp", -1);
        int perFlowLimit = config.optInt("perFlow", -1);
        boolean untilAllFlowsCompleted = config.optBoolean("untilAllFlowsAreCompleted", false);

        return new SessionLimits(perAppLimit, perFlowLimit, sessionCount, dismissedByUserCount, untilAllFlowsCompleted);
    }
}
