/*
 * Parsed profile response holding a status, a properties map and updatedAt. fromJson is lenient: a
 * missing status reads as 0, a missing updatedAt as an empty string, and missing or non-object
 * properties leave the map null instead of empty.
 */
package is.leap.android.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WfxProfile {
    public final Map<String, Object> properties;
    public final String updatedAt;
    public final int status;

    public WfxProfile(Map<String, Object> properties, String updatedAt, int status) {
        this.properties = properties;
        this.updatedAt = updatedAt;
        this.status = status;
    }

    public static WfxProfile fromJson(JSONObject json) {

        if (json == null) return null;

        final int status = json.optInt("status");

        JSONObject propsJson = json.optJSONObject("properties");
        Map<String, Object> properties = null;
        if(propsJson != null) {

            properties = new HashMap<>();
            Iterator<String> it = propsJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    // Values keep their org.json types, so a nested object stays a JSONObject and
                    // a JSON null stays JSONObject.NULL.
                    properties.put(key, propsJson.get(key));
                } catch (JSONException ignored) { }
            }
        }

        String updatedAt = json.optString("updatedAt");

        return new WfxProfile(properties, updatedAt, status);
    }
}
