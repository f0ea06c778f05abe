/*
 * Holds one language's locale identity, the UI strings for the assistant controls, and the
 * text-to-speech locale and region. build reads a language from JSON, and getLanguageJSONArray
 * writes a list back out with only the locale fields. Equality and hashing use the locale alone,
 * so two entries with the same locale id count as duplicates in sets and maps.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;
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
    public final String disablePanelTitle;
    public final String yesText;
    public final String noText;

    public LeapLanguage(String locale, String localeName, String localeScript, String assistText, String muteText,
                        String repeatText, String changeLanguageText, String ttsLocale, String ttsRegion, String disablePanelTitle, String yesText, String noText) {
        this.locale = locale;
        this.localeName = localeName;
        this.localeScript = localeScript;

        this.assistText = assistText;
        this.muteText = muteText;
        this.repeatText = repeatText;
        this.changeLanguageText = changeLanguageText;
        this.ttsLocale = ttsLocale;
        this.ttsRegion = ttsRegion;

        this.disablePanelTitle = disablePanelTitle;
        this.yesText = yesText;
        this.noText = noText;
    }

    public static LeapLanguage build(JSONObject json) throws JSONException {
        // getString throws JSONException if localeId, localeName, localeScript, muteText,
        // repeatText or changeLanguageText is missing. assistText is the one text read with
        // optString, so it falls back to an empty string.
        String locale = json.getString("localeId");
        String localeName = json.getString("localeName");
        String localeScript = json.getString("localeScript");
        String muteText = json.getString("muteText");
        String repeatText = json.getString("repeatText");
        String changeLanguageText = json.getString("changeLanguageText");
        String assistText = json.optString("assistText");
        // Without ttsInfo, or without its keys, the TTS locale stays null and the region stays an
        // empty string.
        String ttsLocale = null, ttsRegion = "";

        Map<String, String> ttsMap = JsonUtils.toStringMap(json.optJSONObject("ttsInfo"));
        if(ttsMap != null) {
            if(ttsMap.containsKey("ttsLocale")) ttsLocale = ttsMap.get("ttsLocale");
            if(ttsMap.containsKey("ttsRegion")) ttsRegion = ttsMap.get("ttsRegion");
        }

        // These defaults apply only when the key is absent.
        String disablePanelTitle = json.optString("disablePanelTitle","Do you want to permanently disable the assistance?");
        String yesText = json.optString("yesText","Yes");
        String noText = json.optString("noText", "No");
        return new LeapLanguage(locale, localeName, localeScript, assistText, muteText, repeatText, changeLanguageText,
                ttsLocale,ttsRegion, disablePanelTitle,yesText, noText);
    }

    public static JSONArray getLanguageJSONArray(List<LeapLanguage> languages) {
        try {
            // Each entry carries only localeId, localeName and localeScript, so the output lacks
            // other keys that build requires and cannot be read back by it.
            JSONArray jsonArray = new JSONArray();
            for (LeapLanguage lang : languages) {
                JSONObject json = new JSONObject();
                json.put("localeId", lang.locale);
                json.put("localeName", lang.localeName);
                json.put("localeScript", lang.localeScript);
                jsonArray.put(json);
            }
            return jsonArray;
        } catch (JSONException e) {
        }
        // Reached only when a put throws JSONException.
        return null;
    }

    public String getTTSLocaleId() {
        // A null or empty ttsLocale gives null. Otherwise the locale and region are joined with an
        // underscore, so en and IN give en_IN, and a missing region gives en_.
        if(StringUtils.isNullOrEmpty(ttsLocale)) {
            return null;
        }
        return ttsLocale + "_" + ttsRegion;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        LeapLanguage other = (LeapLanguage) obj;
        // Equality looks at the locale only, matching hashCode.
        return this.locale.equals(other.locale);
    }

    @Override
    public int hashCode() {
        return locale.hashCode();
    }
}
