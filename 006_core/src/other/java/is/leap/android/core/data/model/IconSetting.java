/*
 * Holds the floating icon's settings: dismissibility, side, background color, HTML and content
 * URLs, and bottom margin. The enable and language-option flags are set afterwards. build parses
 * JSON and falls back to defaults, and the copy constructor carries every field over.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IconSetting {

    /**
     * Bottom margin used when none is configured.
     */
    public static final int DEFAULT_ICON_BOTTOM_MARGIN = 40;
    public boolean dismissible;
    public boolean leftAlign;
    public String bgColor;
    public String htmlUrl;
    public List<String> contentUrls;
    public int iconBottomMargin;
    private boolean enable;
    public Map<String, String> contentFileUriMap = new HashMap<>();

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
     * Defaults: red background, left aligned, not dismissible, disabled, no HTML.
     */
    private IconSetting() {
        this.dismissible = false;
        this.leftAlign = true;
        this.bgColor = "#FF0000";
        this.htmlUrl = null;
        this.contentUrls = null;
        this.enable = false;
        this.iconBottomMargin = DEFAULT_ICON_BOTTOM_MARGIN;
    }

    /**
     * contentUrls and contentFileUriMap are shared with the source, not copied. A null source
     * leaves plain Java defaults: false flags, null strings, iconBottomMargin 0 rather than 40,
     * and an empty map.
     */
    public IconSetting(IconSetting iconSetting) {
        if(iconSetting == null) return;
        this.dismissible = iconSetting.dismissible;
        this.leftAlign = iconSetting.leftAlign;
        this.bgColor = iconSetting.bgColor;
        this.htmlUrl = iconSetting.htmlUrl;
        this.enable = iconSetting.enable;
        this.contentUrls = iconSetting.contentUrls;
        this.iconBottomMargin = iconSetting.iconBottomMargin;
        this.contentFileUriMap = iconSetting.contentFileUriMap;
        this.showLanguageOption = iconSetting.showLanguageOption;
    }

    public static IconSetting build(JSONObject config) {
        if (config == null) {
            return createDefault();
        }

        boolean dismissible = config.optBoolean("dismissible");
        // A missing leftAlign gives false here, whereas the no-config default is true.
        boolean leftAlign = config.optBoolean("leftAlign");
        String bgColor = config.optString("bgColor");
        // An empty or missing color falls back to the same red that createDefault uses.
        bgColor = bgColor.isEmpty() ? "#FF0000" : bgColor;
        String htmlUrl = config.optString("htmlUrl");
        List<String> contentUrls = JsonUtils.getStringList(config, "contentUrls", true);
        int iconBottomMargin = config.optInt("iconBottomMargin", DEFAULT_ICON_BOTTOM_MARGIN);
        // enable and showLanguageOption start false; callers set them afterwards.
        return new IconSetting(dismissible, leftAlign, bgColor, htmlUrl, contentUrls, iconBottomMargin);
    }

    public static IconSetting createDefault() {
        return new IconSetting();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * No download is needed when there is no HTML or when the HTML is inline base64.
     */
    public boolean shouldNotDownloadIcon() {
        return htmlUrl == null || htmlUrl.startsWith("base64:");
    }

    public boolean isShowLanguageOption() {
        return showLanguageOption;
    }

    public void setShowLanguageOption(boolean showLanguageOption) {
        this.showLanguageOption = showLanguageOption;
    }
}
