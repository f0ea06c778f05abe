/*
 * Parses a frequency setting that holds only a type string: null JSON gives null, and a missing
 * type defaults to EVERY_SESSION.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class TriggerFrequency {

    private static final String TYPE = "type";
    private static final String EVERY_SESSION = "EVERY_SESSION";
    public final String type;

    private TriggerFrequency(String type) {
        this.type = type;
    }

    public static TriggerFrequency build(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        String type = jsonObject.optString(TYPE, EVERY_SESSION);
        return new TriggerFrequency(type);
    }
}
