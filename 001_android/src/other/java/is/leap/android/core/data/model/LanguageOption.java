package is.leap.android.core.data.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * contentFileUriMap starts empty, and build does not set it.
 */
public class LanguageOption {

    public Map<String, String> contentFileUriMap = new HashMap<>();
    public final String htmlUrl;
    public final String accessibilityText;

    public LanguageOption(String htmlUrl, String accessibilityText) {
        this.htmlUrl = htmlUrl;
        this.accessibilityText = accessibilityText;
    }

    /**
     * Null in gives null out. Missing keys become "" through optString.
     */
    public static LanguageOption build(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        String htmlUrl = jsonObject.optString("htmlUrl");
        String accessibilityText = jsonObject.optString("accessibilityText");

        return new LanguageOption(htmlUrl, accessibilityText);
    }

}
