package is.leap.android.core;

import org.json.JSONObject;

/**
 * Per-app and per-flow limits, parsed from a JSONObject by {@link #parse}.
 * A missing limit is -1.
 */
public class AppFlowLimits {
    public final int perApp;
    public final int perFlow;

    public AppFlowLimits(int perApp, int perFlow) {
        this.perApp = perApp;
        this.perFlow = perFlow;
    }

    public static AppFlowLimits parse(JSONObject config) {
        if (config == null) {
            return null;
        }
        int perAppLimit = config.optInt("perApp", -1);
        int perFlowLimit = config.optInt("perFlow", -1);
        return new AppFlowLimits(perAppLimit, perFlowLimit);
    }
}
