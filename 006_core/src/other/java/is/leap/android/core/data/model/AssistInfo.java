/*
 * Holds how one assist is shown: its type, layout, HTML or content URLs, anchor highlighting and
 * auto-dismiss delay. fromJson builds it from JSON that must contain a type key and fills defaults
 * for the rest, while the short constructor serves the built-in language picker. The query methods
 * classify an assist by its type, content source and dismiss rules.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistInfo {
    /**
     * Keys that validateKeys checks before parsing; only type is mandatory.
     */
    private static final String[] REQUIRED_KEYS = {"type"};
    public final List<String> contentUrls;
    public boolean autoFocus;
    public final boolean isWeb;
    public boolean anchorClickable;
    public final LayoutInfo layoutInfo;
    public final ExtraProps extraProps;
    public final String type;
    public final String identifier;
    public final String htmlUrl;
    public final boolean highlightAnchor;
    public final long autoDismissDelay;

    /**
     * Minimal form: empty identifier, not web, no content URLs or extra props, no highlight, and a
     * delay of -1 for no auto dismiss. anchorClickable and autoFocus stay false.
     */
    public AssistInfo(
            String type,
            LayoutInfo layoutInfo,
            String htmlUrl
    ) {
        this.type = type;
        this.identifier = "";
        this.isWeb = false;
        this.layoutInfo = layoutInfo;
        this.htmlUrl = htmlUrl;
        this.contentUrls = null;
        this.highlightAnchor = false;
        this.extraProps = null;
        this.autoDismissDelay = -1;
    }

    public AssistInfo(
            String type,
            boolean anchorClickable,
            String identifier,
            boolean isWeb,
            boolean autoFocus,
            LayoutInfo layoutInfo,
            boolean highlightAnchor,
            String htmlUrl,
            List<String> contentUrls,
            ExtraProps extraProps,
            long autoDismissDelay
    ) {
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
    }

    /**
     * Builds a bottom-aligned BOTTOMUP sheet with maxHeight 0.8 and a default DismissAction.
     */
    public static AssistInfo getLanguageOptionAssistInfo(String htmlUrl) {
        Style style = new Style();
        style.maxHeight = 0.8f;
        LayoutInfo layoutInfo = new LayoutInfo("bottom", style, new DismissAction());
        return new AssistInfo("BOTTOMUP", layoutInfo, htmlUrl);
    }

    public static AssistInfo fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        // Validate
        JsonUtils.validateKeys(json, REQUIRED_KEYS);

        // Now Parse
        String type = json.getString("type");
        String identifier = json.optString("identifier");
        // The clickable flag is read from the highlightClickable key; a missing key gives false.
        boolean anchorClickable = json.optBoolean("highlightClickable");
        boolean isWeb = json.optBoolean("isWeb", false);
        LayoutInfo layoutInfo = LayoutInfo.build(json.optJSONObject("layoutInfo"));
        String htmlUrl = json.optString("htmlUrl");
        List<String> contentUrls = JsonUtils.getStringList(json, "contentUrls", true);

        boolean highlightAnchor = json.optBoolean("highlightAnchor", false);
        ExtraProps extraProps = ExtraProps.build(json.optJSONObject("extraProps"));

        // SPOT assists always get shape circle, connector none and length 12, overriding any
        // values the JSON gave for those three keys.
        if ("SPOT".equals(type)) {
            extraProps = extraProps == null ? new ExtraProps(applySpotDefaults(null)) :
                    new ExtraProps(applySpotDefaults(extraProps.props));
        }

        // -1 marks no auto dismiss; Instruction treats any value of 0 or more as a delay.
        long autoDismissDelay = json.optLong("autoDismissDelay", -1);
        // Focus is automatic only when the anchor is both highlighted and clickable.
        boolean autoFocus = highlightAnchor && anchorClickable;
        return new AssistInfo(type, anchorClickable, identifier, isWeb, autoFocus, layoutInfo, highlightAnchor, htmlUrl, contentUrls, extraProps, autoDismissDelay);
    }

    /**
     * Mutates and returns the map it is given, so the parsed ExtraProps map itself receives the
     * defaults.
     */
    private static Map<String, String> applySpotDefaults(Map<String, String> prop) {
        if (prop == null) prop = new HashMap<>();
        prop.put("highlightBgShape", "circle");
        prop.put("highlightConnectorType", "none");
        prop.put("highlightConnectorLength", "12");
        return prop;
    }

    /**
     * base64 and asset URLs pass through unchanged; any other URL is prefixed, so "intro.html"
     * becomes htmlBaseUrl + "intro.html".
     */
    public static String getHtmlUrl(String htmlUrl) {
        if (htmlUrl == null) return null;
        if (htmlUrl.startsWith("base64:") || htmlUrl.startsWith("file:///android_asset")) {
            return htmlUrl;
        }
        return LeapCoreCache.htmlBaseUrl + htmlUrl;
    }

    /**
     * BOTTOMUP, FULLSCREEN, POPUP and DRAWER count as dialogs; every other type, including unknown
     * ones, returns true. A null type makes the String switch throw.
     */
    public boolean isNotDialogType() {
        switch (type) {
            case "BOTTOMUP":
            case "FULLSCREEN":
            case "POPUP":
            case "DRAWER":
                return false;
        }
        return true;
    }

    /**
     * Content is native when there is no HTML URL or when the HTML is inline base64.
     */
    public boolean isNativeContent() {
        return htmlUrl == null || htmlUrl.startsWith("base64:");
    }

    public boolean isOutsideDismissible() {
        return layoutInfo != null && layoutInfo.dismissAction != null && layoutInfo.dismissAction.outsideClick;
    }

    public boolean isDismissibleOnAnchorClick() {
        return layoutInfo != null && layoutInfo.dismissAction != null && layoutInfo.dismissAction.onAnchorClick;
    }


}
