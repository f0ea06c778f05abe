/*
 * Immutable holder for the default app locale, the default audio locale and the view alpha ignore
 * limit, with a JSON round trip under the same key names. fromJson falls back to "ang" and to
 * Constants.defaultViewAlphaIgnoreLimit for missing keys, and a null object returns getDefault, so
 * both paths give the same defaults.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsConfig {

    public final String defaultAppLocale;
    public final String defaultAudioLocale;
    public final int viewAlphaIgnoreLimit;

    public ParamsConfig(String defaultAppLocale, String defaultAudioLocale, int viewAlphaIgnoreLimit) {
        this.defaultAppLocale = defaultAppLocale;
        this.defaultAudioLocale = defaultAudioLocale;
        this.viewAlphaIgnoreLimit = viewAlphaIgnoreLimit;
    }

    /**
     * JSONObject.put removes the mapping when the value is null, so a null locale is left out of
     * the JSON and reads back as "ang".
     */
    public static JSONObject toJson(ParamsConfig params) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("defaultAppLocale", params.defaultAppLocale);
        json.put("defaultAudioLocale", params.defaultAudioLocale);
       json.put("viewAlphaIgnoreLimit", params.viewAlphaIgnoreLimit);
        return json;
    }

    public static ParamsConfig fromJson(JSONObject json) {

        if (json == null) return getDefault();

        // A missing key uses the fallback; values that are not strings come back in their string
        // form.
        final String defaultAppLocale = json.optString("defaultAppLocale", "ang");
        final String defaultAudioLocale = json.optString("defaultAudioLocale", "ang");
       // A missing or non-numeric value falls back to the constant limit.
       final int viewAlphaIgnoreLimit = json.optInt("viewAlphaIgnoreLimit", Constants.defaultViewAlphaIgnoreLimit);

        return new ParamsConfig(defaultAppLocale, defaultAudioLocale, viewAlphaIgnoreLimit);
    }

    public static ParamsConfig getDefault() {
        return new ParamsConfig("ang", "ang", Constants.defaultViewAlphaIgnoreLimit);
    }
}
