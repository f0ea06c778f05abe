/*
 * Describes how one assist is shown (type, anchor identifier, layout, HTML and content URLs, extra
 * properties, auto-dismiss delay, accessibility text), parsed from JSON. The three-argument build
 * adds the base URL and, when htmlUrl is not empty, a map from content URLs to local files built
 * by AppUtils. A separate constructor and factory create a bottom-sheet language-option assist
 * without JSON. The query methods derive dialog type, download need and dismiss behaviour from
 * these fields.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;
import is.leap.android.core.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistInfo {

    public final String type;
    public       boolean anchorClickable;
    public final String identifier;
    public final boolean isWeb;
    public       boolean autoFocus;

    public final LayoutInfo layoutInfo;
    public final boolean highlightAnchor;

    public final String htmlUrl;
    public final List<String> contentUrls;
    public final ExtraProps extraProps;
    public final long autoDismissDelay;

    public final String accessibilityText;
    public final boolean enableHardwareAcceleration;

    /**
     * The base URL htmlUrl and contentUrls are relative to, and the map from each content URL to
     * its downloaded file. Set by build(JSONObject, String, String).
     */
    public String baseUrl;
    /**
     * Starts as an empty map, so callers get an empty map rather than null after build(JSONObject)
     * alone or when htmlUrl is empty.
     */
    public Map<String, String> contentFileUriMap = new HashMap<>();

    private static final String[] MANDATORY_FIELDS = {"type"};

    /**
     * Used for the language option: no anchor identifier, not web, no highlight or extra props,
     * autoDismissDelay -1, and htmlUrl holds the passed HTML content itself. anchorClickable and
     * autoFocus keep their default false.
     */
    public AssistInfo(String type, LayoutInfo layoutInfo,
                      String htmlContent, String accessibilityText) {
        this.type = type;
        this.identifier = "";
        this.isWeb = false;

        this.layoutInfo = layoutInfo;
        this.highlightAnchor = false;
        this.htmlUrl = htmlContent;
        this.contentUrls = null;
        this.extraProps = null;
        this.autoDismissDelay = -1;
        this.accessibilityText = accessibilityText;
        this.enableHardwareAcceleration = false;
    }
    
    public AssistInfo(String type, boolean anchorClickable, String identifier,
                      boolean isWeb, boolean autoFocus, LayoutInfo layoutInfo,
                      boolean highlightAnchor,
                      String htmlUrl, List<String> contentUrls, ExtraProps extraProps,
                      long autoDismissDelay, String accessibilityText,
                      boolean enableHardwareAcceleration) {
        this.type = type;
        this.anchorClickable = anchorClickable;
        this.identifier = identifier;
        this.isWeb = isWeb;
        this.autoFocus = autoFocus;

        this.layoutInfo = layoutInfo;

        this.highlightAnchor = highlightAnchor;

        this.htmlUrl = htmlUrl;

        this.contentUrls = contentUrls;
        this.extraProps = extraProps;
        this.autoDismissDelay = autoDismissDelay;
        this.accessibilityText = accessibilityText;
        this.enableHardwareAcceleration = enableHardwareAcceleration;
    }

    /**
     * Bottom-sheet layout whose style has maxHeight 0.8. Its DismissAction comes from the
     * no-argument constructor, so both dismiss flags are false.
     */
    public static AssistInfo getLanguageOptionAssistInfo(String htmlContent,
                                                         String accessibilityText) {
        Style style = new Style();
        style.maxHeight = 0.8f;
        LayoutInfo layoutInfo = new LayoutInfo("bottom", style, new DismissAction());
        return new AssistInfo("BOTTOMUP", layoutInfo, htmlContent, accessibilityText);
    }

    public static AssistInfo build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        JsonUtils.checkMandatoryKeys(jsonObject, MANDATORY_FIELDS);
        String type = jsonObject.getString("type");
        // identifier, htmlUrl and accessibilityText use optString, so a missing key gives an empty
        // string rather than null.
        String identifier = jsonObject.optString("identifier");
        // anchorClickable is read from the highlightClickable key, and autoFocus below from focus.
        boolean anchorClickable = jsonObject.optBoolean("highlightClickable");

        boolean isWeb = jsonObject.optBoolean("isWeb", false);

        LayoutInfo layoutInfo = LayoutInfo.build(jsonObject.optJSONObject("layoutInfo"));

        String htmlUrl = jsonObject.optString("htmlUrl");
        List<String> contentUrls = JsonUtils.getStringList(jsonObject, "contentUrls", true);

        boolean highlightAnchor = jsonObject.optBoolean("highlightAnchor", false);
        ExtraProps extraProps = ExtraProps.build(jsonObject.optJSONObject("extraProps"));

        long autoDismissDelay = jsonObject.optLong("autoDismissDelay", -1);

        // SPOT assists always get three highlight props set: circle shape, connector type none and
        // connector length 12. These overwrite same-named values from JSON and keep other keys,
        // because the parsed map is reused and written to.
        if ("SPOT".equals(type)) {
            if (extraProps == null) {
                extraProps = new ExtraProps(getSpotExtraProps(null));

            } else {
                extraProps = new ExtraProps(getSpotExtraProps(extraProps.props));
            }
        }

        boolean autoFocus = jsonObject.optBoolean("focus", false);
        String accessibilityText = jsonObject.optString("accessibilityText");
        boolean enableHardwareAcceleration = jsonObject.optBoolean("enableHardwareAcceleration");
        
        return new AssistInfo(type, anchorClickable, identifier,
                isWeb, autoFocus, layoutInfo, highlightAnchor,
                htmlUrl, contentUrls, extraProps, autoDismissDelay,
                accessibilityText, enableHardwareAcceleration);
    }

    /**
     * baseUrl is set even when htmlUrl is empty; the content map is built only for a non-empty
     * htmlUrl and is the only use of folder.
     */
    public static AssistInfo build(JSONObject jsonObject, String baseUrl, String folder) throws JSONException {
        AssistInfo assistInfo = build(jsonObject);
        if (assistInfo == null) {
            return null;
        }
        assistInfo.baseUrl = baseUrl;
        if (!assistInfo.isHtmlUrlEmpty()) {
            assistInfo.contentFileUriMap = AppUtils.buildHtmlPathMapWithList(baseUrl, folder, assistInfo.htmlUrl, assistInfo.contentUrls);
        }
        return assistInfo;
    }

    public boolean isHtmlUrlEmpty() {
        return htmlUrl == null || htmlUrl.isEmpty();
    }

    /**
     * True for every type except the four dialog-style ones; type must be non-null, since a string
     * switch on null throws NullPointerException.
     */
    public boolean isAssistNotDailogType() {
        switch (type) {
            case "POPUP":
            case "BOTTOMUP":
            case "FULLSCREEN":
            case "DRAWER":
                return false;

            default:
                return true;
        }
    }

    /**
     * Writes into the map it is given, creating one only for null.
     */
    private static Map<String, String> getSpotExtraProps(Map<String, String> map) {
        if (map == null) {
            map = new HashMap<>();
        }

        map.put("highlightBgShape", "circle");
        map.put("highlightConnectorType", "none");
        map.put("highlightConnectorLength", "12");

        return map;
    }

    public String getHtmlUrl() {
        // baseUrl is null unless the three-argument build set it.
        return AppUtils.getHtmlUrl(baseUrl, htmlUrl);
    }

    public boolean shouldNotDownloadContent() {
        // A base64: prefix marks inline content that needs no download, and a null htmlUrl needs
        // none either.
        return htmlUrl == null || htmlUrl.startsWith("base64:");
    }

    /**
     * False whenever layoutInfo or its dismiss action is missing; isDismissibleOnAnchorClick below
     * follows the same rule.
     */
    public boolean isOutsideDismissible() {
        return layoutInfo != null &&
                layoutInfo.dismissAction != null &&
                layoutInfo.dismissAction.outsideClick;
    }

    public boolean isDismissibleOnAnchorClick() {
        return layoutInfo != null &&
                layoutInfo.dismissAction != null &&
                layoutInfo.dismissAction.onAnchorClick;
    }
}
