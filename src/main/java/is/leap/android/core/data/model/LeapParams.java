/*
 * Holds the default app locale, default audio locale and view alpha limit, and converts them to
 * and from JSON. Reading accepts a null object or missing keys by falling back to the same
 * defaults as defaultValues, so writing and then reading restores all three values.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapParams {
    public final String defaultAppLocale;
    public final String defaultAudioLocale;
    public final int viewAlphaIgnoreLimit;

    public LeapParams(String defaultAppLocale, String defaultAudioLocale, int viewAlphaIgnoreLimit) {
        this.defaultAppLocale = defaultAppLocale;
        this.defaultAudioLocale = defaultAudioLocale;
        this.viewAlphaIgnoreLimit = viewAlphaIgnoreLimit;
    }

    /**
     * Writes the three fields under the same keys the reading build looks for.
     */
    public static JSONObject build(LeapParams leapParams) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("defaultAppLocale", leapParams.defaultAppLocale);
        jsonObject.put("defaultAudioLocale", leapParams.defaultAudioLocale);
        jsonObject.put("viewAlphaIgnoreLimit", leapParams.viewAlphaIgnoreLimit);

        return jsonObject;
    }

    public static LeapParams build(JSONObject jsonObject) {
        if (jsonObject == null) {
            return defaultValues();
        }

        // Each absent key falls back on its own, to "ang" or to
        // Constants.defaultViewAlphaIgnoreLimit, matching defaultValues.
        String defaultAppLocale = jsonObject.optString("defaultAppLocale", "ang");
        String defaultAudioLocale = jsonObject.optString("defaultAudioLocale", "ang");
        int viewAlphaIgnoreLimit = jsonObject.optInt("viewAlphaIgnoreLimit", Constants.defaultViewAlphaIgnoreLimit);

        return new LeapParams(defaultAppLocale, defaultAudioLocale, viewAlphaIgnoreLimit);
    }

    public static LeapParams defaultValues() {
        return new LeapParams("ang", "ang", Constants.defaultViewAlphaIgnoreLimit);
    }

}
