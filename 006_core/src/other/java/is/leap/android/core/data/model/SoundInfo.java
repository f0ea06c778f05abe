/*
 * Describes a sound clip parsed from JSON: its relative URL, name, optional text and a
 * text-to-speech flag. The full URL and local file path are filled in afterwards through the
 * setters.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundInfo {

    public static final String URL_NOT_AVAILABLE = "URL_NOT_AVAILABLE";
    public final String postFixUrl;
    public final String name;
    public final String text;
    public final boolean isTTSEnabled;
    public String fileUriPath;
    public String fullUrl;

    public SoundInfo(String postFixUrl, String name, String text, boolean isTTSEnabled) {
        this.postFixUrl = postFixUrl;
        this.name = name;
        this.text = text;
        this.isTTSEnabled = isTTSEnabled;
    }

    public static SoundInfo fromJson(JSONObject jsonObject) throws JSONException {
        // A missing url gets the sentinel value. Both the sentinel and the literal text null
        // become a null postFixUrl, so callers only need to test for null.
        String postFixUrl = jsonObject.optString("url", URL_NOT_AVAILABLE);
        if("null".equals(postFixUrl) || URL_NOT_AVAILABLE.equals(postFixUrl))
            postFixUrl = null;
        // name is required and throws JSONException when absent; text may be null.
        String name = jsonObject.getString("name");
        String text = JsonUtils.optStringOrNull(jsonObject, "text");
        boolean isTTSEnabled = jsonObject.optBoolean("isTTSEnabled", false);
        return new SoundInfo(postFixUrl, name, text, isTTSEnabled);
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public void setFileUriPath(String fileUriPath) {
        this.fileUriPath = fileUriPath;
    }

}
