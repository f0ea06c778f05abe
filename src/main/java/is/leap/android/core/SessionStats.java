/*
 * Holds two session counters read from JSON, where null input gives a null object.
 */
package is.leap.android.core;

import org.json.JSONObject;

public class SessionStats {
    public final int sessionCount;
    public final int dismissedByUserCount;

    public SessionStats(int sessionCount, int dismissedByUserCount) {
        this.sessionCount = sessionCount;
        this.dismissedByUserCount = dismissedByUserCount;
    }

    public static SessionStats fromJson(JSONObject sessionStatsObject) {
        if (sessionStatsObject == null) {
            return null;
        }
        // -1 marks a count that is missing or not numeric, keeping it apart from a real zero.
        int sessionCount = sessionStatsObject.optInt("nSession", -1);
        int dismissedByUserCount = sessionStatsObject.optInt("nDismissedByUser", -1);
        return new SessionStats(sessionCount, dismissedByUserCount);
    }
}
