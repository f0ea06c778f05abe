/*
 * Holds the settings of a floating icon: placement, colour, dismissibility, bottom margin, the
 * HTML page it shows and the files that page maps to. build reads these from JSON, or falls back
 * to createDefault when there is no object. The three-argument build also records the base URL and
 * the path map for the HTML. enable and showLanguageOption are not read from JSON; they start
 * false and change only through their setters or the copy constructor.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;
import is.leap.android.core.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IconSetting {

    private static final String DEFAULT_PRIMARY_COLOR = "#FF0000";
    public static final int DEFAULT_ICON_BOTTOM_MARGIN = 40;
    public boolean dismissible;
    public boolean leftAlign;
    public String bgColor;
    public String htmlUrl;
    public String baseUrl;
    public List<String> contentUrls;
    public int iconBottomMargin;
    /**
     * Stays empty until the three-argument build finds a non-empty htmlUrl; the copy constructor
     * shares the source's map.
     */
    public Map<String, String> contentFileUriMap = new HashMap<>();
    private boolean enable;
    private boolean showLanguageOption;

    public IconSetting(boolean dismissible, boolean leftAlign, String bgColor, String htmlUrl, List<String> contentUrls, int iconBottomMargin) {
        this.dismissible = dismissible;
        this.leftAlign = leftAlign;
        this.bgColor = bgColor;
        this.htmlUrl = htmlUrl;
        this.contentUrls = contentUrls;
        this.iconBottomMargin = iconBottomMargin;
    }

    /**
     * Reached only through createDefault. It differs from a build from an empty JSON object, where
     * leftAlign is false and htmlUrl is an empty string; here leftAlign is true and htmlUrl is
     * null.
     */
    private IconSetting() {
        this.dismissible = false;
        this.leftAlign = true;
        this.bgColor = DEFAULT_PRIMARY_COLOR;
        this.htmlUrl = null;
        this.contentUrls = null;
        this.enable = false;
        this.iconBottomMargin = DEFAULT_ICON_BOTTOM_MARGIN;
    }

    /**
     * A null argument returns at once, leaving every field at its Java default apart from the
     * empty contentFileUriMap. contentUrls and contentFileUriMap are shared with the source, not
     * copied.
     */
    public IconSetting(IconSetting iconSettings) {

        if (iconSettings == null) return;

        dismissible = iconSettings.dismissible;
        leftAlign = iconSettings.leftAlign;
        bgColor = iconSettings.bgColor;
        htmlUrl = iconSettings.htmlUrl;
        enable = iconSettings.enable;
        contentUrls = iconSettings.contentUrls;
        iconBottomMargin = iconSettings.iconBottomMargin;
        contentFileUriMap = iconSettings.contentFileUriMap;
        baseUrl = iconSettings.baseUrl;
        showLanguageOption = iconSettings.showLanguageOption;
    }

    public static IconSetting build(JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) {
            return createDefault();
        }

        boolean dismissible = jsonObject.optBoolean("dismissible"); // Optional
        boolean leftAlign = jsonObject.optBoolean("leftAlign"); // Optional
        // bgColor falls back to DEFAULT_PRIMARY_COLOR and iconBottomMargin to 40 when absent;
        // missing booleans read as false.
        String bgColor = jsonObject.optString("bgColor", DEFAULT_PRIMARY_COLOR);
        String htmlUrl = jsonObject.optString("htmlUrl"); // Optional
        List<String> contentUrls = JsonUtils.getStringList(jsonObject, "contentUrls", true); // Optional
        int iconBottomMargin = jsonObject.optInt("iconBottomMargin", DEFAULT_ICON_BOTTOM_MARGIN);

        return new IconSetting(dismissible, leftAlign, bgColor, htmlUrl, contentUrls, iconBottomMargin);
    }

    /**
     * Keeps the base URL the htmlUrl is relative to, and maps the HTML's URL to its file in dir.
     */
    public static IconSetting build(JSONObject jsonObject, String baseUrl, String dir) throws JSONException {
        IconSetting iconSetting = build(jsonObject);
        iconSetting.baseUrl = baseUrl;
        // For a null JSON object htmlUrl is null via createDefault, and for a missing key it is an
        // empty string. In both cases the empty contentFileUriMap is kept.
        if (iconSetting.htmlUrl != null && !iconSetting.htmlUrl.isEmpty()) {
            iconSetting.contentFileUriMap = AppUtils.buildHtmlPathMap(baseUrl, dir, iconSetting.htmlUrl);
        }
        return iconSetting;
    }

    public static IconSetting createDefault() {
        return new IconSetting();
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isShowLanguageOption() {
        return showLanguageOption;
    }

    public void setShowLanguageOption(boolean showLanguageOption) {
        this.showLanguageOption = showLanguageOption;
    }
}
