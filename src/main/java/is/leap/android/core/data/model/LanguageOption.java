/*
 * Holds the language-option HTML URL and its accessibility text; the three-argument build adds the
 * base URL and maps the HTML to its local file.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LanguageOption {

    public Map<String, String> contentFileUriMap = new HashMap<>();
    public final String htmlUrl;
    public String baseUrl;
    public final String accessibilityText;

    public LanguageOption(String htmlUrl, String accessibilityText) {
        this.htmlUrl = htmlUrl;
        this.accessibilityText = accessibilityText;
    }

    public static LanguageOption build(JSONObject jsonObject) {

        // Null input gives null, which the three-argument build passes on unchanged.
        if (jsonObject == null) {
            return null;
        }

        // optString returns an empty string for a missing key, so htmlUrl is not null here and the
        // isEmpty check in the three-argument build can run directly.
        String htmlUrl = jsonObject.optString("htmlUrl");
        String accessibilityText = jsonObject.optString("accessibilityText");

        return new LanguageOption(htmlUrl, accessibilityText);
    }

    /**
     * Keeps the base URL the htmlUrl is relative to, and maps the HTML's URL to its file in dir.
     */
    public static LanguageOption build(JSONObject jsonObject, String baseUrl, String dir) {
        LanguageOption languageOption = build(jsonObject);
        if (languageOption == null) {
            return null;
        }
        languageOption.baseUrl = baseUrl;
        // With an empty htmlUrl the map stays the empty HashMap from the field initializer.
        if (!languageOption.htmlUrl.isEmpty()) {
            languageOption.contentFileUriMap = AppUtils.buildHtmlPathMap(baseUrl, dir, languageOption.htmlUrl);
        }
        return languageOption;
    }

}
