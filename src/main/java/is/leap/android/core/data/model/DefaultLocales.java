/*
 * Holds the default app locale read from a config's "params" object, with "ang" as the fallback
 * both when the object is null and when its key is missing.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class DefaultLocales {
    public final String defaultAppLocale;
    public DefaultLocales(String defaultAppLocale, String defaultAudioLocale) {
        this.defaultAppLocale = defaultAppLocale;
    }

    public static DefaultLocales fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return defaults();
        }
        String defaultAppLocale = jsonObject.optString("defaultAppLocale", "ang");
        String defaultAudioLocale = jsonObject.optString("defaultAudioLocale", "ang");
        return new DefaultLocales(defaultAppLocale, defaultAudioLocale);
    }

    public static DefaultLocales defaults() {
        return new DefaultLocales("ang", "ang");
    }
}
