/*
 * Holds one opacity limit and converts it to and from a JSON object with a single opacityLimit
 * key; a null input gives null in both directions.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class OpacityConfig {

    public final int opacityLimit;

    public OpacityConfig(int opacityLimit) {
        this.opacityLimit = opacityLimit;
    }

    public static OpacityConfig fromJson(JSONObject json) {
        if(json == null){
            return null;
        }
        // A missing or non-integer opacityLimit falls back to 240.
        int opacityLimit = json.optInt("opacityLimit", 240);
        return new OpacityConfig(opacityLimit);
    }

    public static JSONObject toJson(OpacityConfig opacityInfo) throws JSONException {

        if(opacityInfo == null){
            return null;
        }

        JSONObject root = new JSONObject();
        root.put("opacityLimit", opacityInfo.opacityLimit);

        return root;
    }
}
