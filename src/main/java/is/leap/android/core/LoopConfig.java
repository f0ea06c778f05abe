/*
 * Holds a loop interval in milliseconds and converts it to and from JSON.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopConfig {

    public final int loopDurationInMillis;

    public LoopConfig(int loopDurationInMillis) {
        this.loopDurationInMillis = loopDurationInMillis;
    }

    public static LoopConfig fromJson(JSONObject json) {
        if (json == null) return null;
        // A missing key defaults to 1000 ms, while a null object gives null rather than a default
        // config.
        int loopDurationInMillis = json.optInt("loopDurationInMillis", 1000);
        return new LoopConfig(loopDurationInMillis);
    }

    public static JSONObject toJson(LoopConfig loopConfig) throws JSONException {
        if (loopConfig == null) return null;
        JSONObject json = new JSONObject();
        json.put("loopDurationInMillis", loopConfig.loopDurationInMillis);
        return json;
    }
}
