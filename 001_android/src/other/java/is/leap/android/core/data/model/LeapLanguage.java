/*
 * Represents one selectable language with its UI texts and optional text-to-speech settings. build
 * reads six required strings with getString, so a missing one throws JSONException. It fills
 * ttsLocale and ttsRegion from an optional ttsInfo map. getTTSLocaleId joins those two values into
 * one id. getLanguageJSONArray writes a list of languages back out with only locale id, name and
 * script.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;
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

    /**
     * Region kept when ttsInfo has no "ttsRegion" key.
     */
    private static final String DEFAULT_TTS_REGION = "";

    public LeapLanguage(String locale, String localeName, String localeScript, String assistText,
                         String muteText, String repeatText, String changeLanguageText, String ttsLocale, String ttsRegion) {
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

    public static LeapLanguage build(JSONObject jsonObject) throws JSONException {
        String localeId = jsonObject.getString("localeId");
        String localeName = jsonObject.getString("localeName");
        String localeScript = jsonObject.getString("localeScript");
        String muteText = jsonObject.getString("muteText");
        String repeatText = jsonObject.getString("repeatText");
        String changeLanguageText = jsonObject.getString("changeLanguageText");
        // assistText is the only optional UI text; the five keys above are required.
        String assistText = jsonObject.optString("assistText");
        Map<String, String> ttsInfoMap = JSONUtil.getMapWithStringValue(jsonObject.optJSONObject("ttsInfo"));
        String ttsLocale = null;
        String ttsRegion = DEFAULT_TTS_REGION;

        // ttsLocale stays null unless ttsInfo has the key, and then getTTSLocaleId returns null.
        if (ttsInfoMap != null) {
            if (ttsInfoMap.containsKey("ttsLocale")) {
                ttsLocale = ttsInfoMap.get("ttsLocale");
            }
            if (ttsInfoMap.containsKey("ttsRegion")) {
                ttsRegion = ttsInfoMap.get("ttsRegion");
            }
        }

        return new LeapLanguage(localeId, localeName, localeScript, assistText, muteText, repeatText, changeLanguageText, ttsLocale, ttsRegion);
    }

    public String getTTSLocaleId() {
        if (StringUtils.isNullOrEmpty(ttsLocale)) {
            return null;
        }
        // For example, ttsLocale "hi" with ttsRegion "IN" gives "hi_IN".
        return ttsLocale + "_" + ttsRegion;
    }

    public static JSONArray getLanguageJSONArray(List<LeapLanguage> languages) {
        try {
            JSONArray languageArray = new JSONArray();

            // Only locale, name and script are written, under the same keys build reads, so these
            // three fields round-trip.
            for (LeapLanguage leapLanguage : languages) {
                JSONObject langObj = new JSONObject();
                langObj.put("localeId", leapLanguage.locale);
                langObj.put("localeName", leapLanguage.localeName);
                langObj.put("localeScript", leapLanguage.localeScript);
                languageArray.put(langObj);
            }
            return languageArray;
        } catch (JSONException e) {
            // Ignore
        }
        // Reached only when a put throws; the caller gets null rather than a partial array.
        return null;
    }
}
