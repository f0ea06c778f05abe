/*
 * Describes one sound clip: its name, text, TTS flag and locale. When a URL is given, it also
 * records where the file is stored locally and the full URL it is fetched from. fromJSON derives
 * the local path and the full URL from the relative url, and buildFileName fixes the local naming
 * scheme.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;
import is.leap.android.core.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sound Info class.
 */
public class SoundInfo {

    public static final String URL_NOT_AVAILABLE = "URL_NOT_AVAILABLE";
    public final String url;
    public final String name;
    public final boolean isTTSEnabled;
    public final String text;
    public final String filePath;
    public final String fullUrl;
    public final String locale;

    public SoundInfo(String url, String name, String text, boolean isTTSEnabled, String filePath, String fullUrl, String locale) {
        this.url = url;
        this.name = name;
        this.text = text;
        this.isTTSEnabled = isTTSEnabled;
        this.filePath = filePath;
        this.fullUrl = fullUrl;
        this.locale = locale;
    }

    public SoundInfo(SoundInfo info) {
        this.url = info.url;
        this.name = info.name;
        this.text = info.text;
        this.isTTSEnabled = info.isTTSEnabled;
        this.filePath = info.filePath;
        this.fullUrl = info.fullUrl;
        this.locale = info.locale;
    }

    public static SoundInfo fromJSON(String localeCode, JSONObject jsonObject, String baseUrl, String projectFolderPath) throws JSONException {
        String name = jsonObject.getString("name");
        String text = JsonUtils.getString(jsonObject,"text");
        boolean isTTSEnabled = jsonObject.optBoolean("isTTSEnabled",false);
        String url = jsonObject.optString("url", URL_NOT_AVAILABLE);
        // A missing url, which defaults to URL_NOT_AVAILABLE, and the literal string null are both
        // treated as no URL.
        if("null".equals(url) || URL_NOT_AVAILABLE.equals(url)) url = null;

        if(url == null) {
            // Without a URL, filePath and fullUrl stay null, leaving only the name, text, TTS and
            // locale fields.
            return new SoundInfo(null, name, text, isTTSEnabled, null, null,localeCode);
        }

        String fileName = AppUtils.getFileNameFromUrl(url);
        // No separator is inserted here, so projectFolderPath must already end with one.
        String filePath = projectFolderPath + buildFileName(localeCode, fileName);
        String fullUrl  = AppUtils.resolveUrl(baseUrl, url);

        return new SoundInfo(url, name, text, isTTSEnabled, filePath, fullUrl, localeCode);
    }

    public static String buildFileName(String localeCode, String fileName) {
        // For example, locale hi and file a.mp3 give wfxSoundFile_hi_a.mp3.
        return "wfxSoundFile_" + localeCode + "_" + fileName;
    }
}
