/*
 * Holds one language entry: its locale id, display name and script, the assist, mute, repeat and
 * change-language texts, and an optional text-to-speech locale and region. build reads these from
 * JSON, getLanguageJSONArray writes a reduced form back out, and getTTSLocaleId joins the speech
 * locale and region.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeapLanguage {
    public final String locale;
    public final String localeName;
    public final String localeScript;
    public final String assistText;
    public final String muteText;
    public final String repeatText;
    public final String changeLanguageText;
    public final String ttsLocale;
    public final String ttsRegion;

    public LeapLanguage(String locale, String localeName, String localeScript, String assistText, String muteText, String repeatText, String changeLanguageText, String ttsLocale, String ttsRegion) {
        this.locale = locale;
        this.localeName = localeName;
        this.localeScript = localeScript;
        this.assistText = assistText;
        this.muteText = muteText;
        this.repeatText = repeatText;
        this.changeLanguageText = changeLanguageText;
        this.ttsLocale = ttsLocale;
        this.ttsRegion = ttsRegion;
    }

    /**
     * localeId, localeName, localeScript, muteText, repeatText and changeLanguageText are
     * required, and getString throws JSONException when one is absent. assistText falls back to an
     * empty string. localeId is stored as locale.
     */
    public static LeapLanguage build(JSONObject json) throws JSONException {
        String localId = json.getString("localeId");
        String localeName = json.getString("localeName");
        String localeScript = json.getString("localeScript");
        String muteText = json.getString("muteText");
        String repeatText = json.getString("repeatText");
        String changeLanguageText = json.getString("changeLanguageText");
        String assistText = json.optString("assistText");
        Map<String, String> ttsInfoMap = JsonUtils.toStringMap(json.optJSONObject("ttsInfo"));
        // ttsLocale stays null and ttsRegion stays empty unless the ttsInfo object supplies them.
        String ttsLocale = null;
        String ttsRegion = "";
        if(ttsInfoMap != null){
            if(ttsInfoMap.containsKey("ttsLocale"))
                ttsLocale = ttsInfoMap.get("ttsLocale");
            if(ttsInfoMap.containsKey("ttsRegion"))
                ttsRegion = ttsInfoMap.get("ttsRegion");
        }
        return new LeapLanguage(localId, localeName, localeScript, assistText, muteText, repeatText, changeLanguageText,ttsLocale, ttsRegion);
    }

    /**
     * Writes only localeId, localeName and localeScript for each language, in list order. The list
     * must be non-null. A JSONException returns null rather than a partial array.
     */
    public static JSONArray getLanguageJSONArray(List<LeapLanguage> leapLanguages) {
        try {
            JSONArray languagesArray = new JSONArray();
            for (LeapLanguage leapLanguage : leapLanguages) {
                JSONObject languageJSONObject = new JSONObject();
                languageJSONObject.put("localeId", leapLanguage.locale);
                languageJSONObject.put("localeName", leapLanguage.localeName);
                languageJSONObject.put("localeScript", leapLanguage.localeScript);
                languagesArray.put(languageJSONObject);
            }
            return languagesArray;
        }catch (JSONException e){
            return null;
        }
    }

    /**
     * Returns null when there is no speech locale. Otherwise it joins locale and region with an
     * underscore: hi and IN give hi_IN, and a missing region gives hi_.
     */
    public String getTTSLocaleId() {
        if(StringUtils.isNullOrEmpty(ttsLocale))
            return null;
        return ttsLocale + "_" + ttsRegion;
    }
}
