/*
 * Holds one sound entry parsed from JSON: a relative URL, a name, optional text and a
 * text-to-speech flag. The first four fields are fixed at construction, while fullUrl and
 * fileUriPath stay null until callers fill them in later through the setters.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundInfo {

    public static final String URL_NOT_AVAILABLE = "URL_NOT_AVAILABLE";
    public final String postFixUrl;
    public final String name;
    public final String text;
    public final boolean isTTSEnabled;
    public String fullUrl;
    public String fileUriPath;

    public SoundInfo(String postFixUrl, String name, String text, boolean isTTSEnabled) {
        this.postFixUrl = postFixUrl;
        this.name = name;
        this.text = text;
        this.isTTSEnabled = isTTSEnabled;
    }

    public static SoundInfo build(JSONObject jsonObject) throws JSONException {
        // A missing "url" key yields the sentinel, and the check below turns both it and the
        // literal text "null" into a Java null, so postFixUrl is null whenever no usable URL was
        // sent.
        String url = jsonObject.optString("url", URL_NOT_AVAILABLE);

        if ("null".equals(url) || URL_NOT_AVAILABLE.equals(url)) {
            url = null;
        }

        // Name is required here, because getString throws JSONException when the key is absent.
        String name = jsonObject.getString("name");
        String text = JSONUtil.optString(jsonObject, "text");
        boolean isTTSEnabled = jsonObject.optBoolean("isTTSEnabled", false);

        return new SoundInfo(url, name, text, isTTSEnabled);
    }

    public void setFullUrl(String url) {
        this.fullUrl = url;
    }

    public void setFileUriPath(String fileUriPath) {
        this.fileUriPath = fileUriPath;
    }
}
