/*
 * Holds the HTML URL of the language picker parsed from JSON, plus a content file URI map that is
 * filled in later; null JSON gives null.
 */
package is.leap.android.core.data.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LanguageOption {
    public final String htmlUrl;
    public Map<String, String> contentFileUriMap = new HashMap<>();

    public LanguageOption(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public static LanguageOption fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String htmlUrl = json.optString("htmlUrl");
        return new LanguageOption(htmlUrl);
    }
}
