/*
 * Parses a frequency setting from JSON, holding only its "type", which defaults to "EVERY_SESSION"
 * when the key is absent.
 */
package is.leap.android.core;

import org.json.JSONObject;

public class FrequencyConfig {
    public final String type;


    public FrequencyConfig(String type) {
        this.type = type;
    }

    public static FrequencyConfig parse(JSONObject frequencyJson) {
        if (frequencyJson == null) return null;
        String type = frequencyJson.optString("type", "EVERY_SESSION");

        return new FrequencyConfig(type);
    }
}
