/*
 * Groups shared string and int constants in nested static classes, one class per topic: logger
 * config, download status, JavaScript calls, context events, project info keys, experience types,
 * visual types, extra highlight properties and alignments. No class here has methods; the classes
 * only hold values that other code compares against or uses as keys, so changing a string changes
 * every match against it.
 */
package is.leap.android.core;

public class Constants {

  public static final String LEAP_VIEW = "LeapView";
  public static final String ID = "id";

  /**
   * This is not final, so any assignment changes the limit for every reader.
   */
  public static int defaultViewAlphaIgnoreLimit = 240;

  /**
   * Holds the key string "loggerConfig".
   */
  public static class ConfigWrapper {
    public static final String LOGGER_CONFIG = "loggerConfig";
  }

  /**
   * The two status codes are 0 and 2, so any check must compare against these exact ints.
   */
  public static class DownloadStatus {
    public static final int STATUS_NOT_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADED = 2;
  }

  /**
   * Each value has the WebView "javascript:" scheme and a function name but no parentheses, so a
   * caller must append the argument list before the string runs as a call.
   */
  public static class JSMaker {
    public static final String JS_FUNCTION_GET_ASSIST_BOUNDS = "javascript:getAssistBounds";
    public static final String JS_FUNCTION_PERFORM_CLICK = "javascript:click";
    public static final String JS_FUNCTION_FOCUS_ELEMENT = "javascript:focus";
  }

  /**
   * Most values start with "on", but RESET and CONFIG_UPDATE do not, and SUCCESS holds
   * "onSuccess", so a constant's name does not always equal its string.
   */
  public static class LeapContextEvent {
    public static final String ON_ASSIST_DETECTED = "onAssistDetected";
    public static final String ON_ASSIST_NOT_DETECTED = "onAssistNotDetected";
    public static final String ON_PLATFORM_INJECTION_CHANGED = "onPlatformInjectionChanged";
    public static final String ON_LEAP_CONTEXT_NOT_DETECTED = "onLeapContextNotDetected";
    public static final String RESET = "reset";
    public static final String SUCCESS = "onSuccess";
    public static final String CONFIG_UPDATE = "configUpdate";
    public static final String ON_FLOW_MENU_START_SCREEN_DETECTED =
        "onFlowMenuStartScreenDetected";
    public static final String ON_FLOW_MENU_START_SCREEN_NOT_DETECTED =
        "onFlowMenuStartScreenNotDetected";
  }

  /**
   * Unlike the other groups, these fields are not final, so an assignment changes the key for
   * every reader; deepLinkUrl holds "deepLinkURL", with URL in capitals.
   */
  public static class ProjectInfoKeys {

    public static String flowTitle = "flowTitle";
    public static String projectId = "projectId";
    public static String deepLinkUrl = "deepLinkURL";
  }

  public static class AUIExperienceType {
    public static final String ASSIST = "assist";
    public static final String FLOW = "flow";
    public static final String DISCOVERY = "discovery";
  }

  /**
   * The VISUAL_TYPE values are upper case, so a comparison against a lower-case string will not
   * match unless the caller ignores case.
   */
  public static class Visual {

    public static final String VISUAL_TYPE_TOOLTIP = "TOOLTIP";
    public static final String VISUAL_TYPE_SWIPE_LEFT = "SWIPE_LEFT";
    public static final String VISUAL_TYPE_SWIPE_RIGHT = "SWIPE_RIGHT";
    public static final String VISUAL_TYPE_SWIPE_UP = "SWIPE_UP";
    public static final String VISUAL_TYPE_SWIPE_DOWN = "SWIPE_DOWN";
    public static final String VISUAL_TYPE_BEACON = "BEACON";
    public static final String VISUAL_TYPE_FINGER_RIPPLE = "FINGER_RIPPLE";
    public static final String VISUAL_TYPE_HIGHLIGHT_WITH_DESC = "HIGHLIGHT_WITH_DESC";
    public static final String VISUAL_TYPE_FULLSCREEN = "FULLSCREEN";
    public static final String VISUAL_TYPE_DELIGHT = "DELIGHT";
    public static final String VISUAL_TYPE_DRAWER = "DRAWER";
    public static final String VISUAL_TYPE_LABEL = "LABEL";
    public static final String VISUAL_TYPE_POPUP = "POPUP";
    public static final String VISUAL_TYPE_CAROUSEL = "CAROUSEL";
    public static final String VISUAL_TYPE_NONE = "NONE";

    public static final String ACTION_TYPE_CLICK = "CLICK";

    /**
     * These two types follow ACTION_TYPE_CLICK but use the same VISUAL_TYPE prefix as the types
     * above.
     */
    public static final String VISUAL_TYPE_BOTTOMUP = "BOTTOMUP";
    public static final String VISUAL_TYPE_PING = "PING";

    /**
     * These hold the same strings as VISUAL_TYPE_SWIPE_LEFT through VISUAL_TYPE_SWIPE_DOWN, so a
     * string equal to one constant also equals its twin.
     */
    public static final String ANIMATION_SWIPE_LEFT = "SWIPE_LEFT";
    public static final String ANIMATION_SWIPE_RIGHT = "SWIPE_RIGHT";
    public static final String ANIMATION_SWIPE_UP = "SWIPE_UP";
    public static final String ANIMATION_SWIPE_DOWN = "SWIPE_DOWN";
  }

  /**
   * The camelCase strings name properties, while the lower-case strings from "circle" on are shape
   * and line styles; WRAP_TOOLTIP_TYPE alone is upper case.
   */
  public static class ExtraProps {

    public static final String HIGHLIGHT_CONNECTOR_TYPE = "highlightConnectorType";
    public static final String HIGHLIGHT_CONNECTOR_LENGTH = "highlightConnectorLength";
    public static final String HIGHLIGHT_CONNECTOR_COLOR = "highlightConnectorColor";
    public static final String HIGHLIGHT_CORNER_RADIUS = "highlightCornerRadius";
    public static final String HIGHLIGHT_TYPE = "highlightType";
    public static final String TOOLTIP_TYPE = "tooltipType";
    public static final String ANIMATE_HIGHLIGHT = "animateHighlight";
    public static final String HIGHLIGHT_BG_SHAPE = "highlightBgShape";
    public static final String BEACON_RIPPLE_SIZE = "beaconRippleSize";
    public static final String HIGHLIGHT_CIRCLE_TYPE = "circle";
    public static final String HIGHLIGHT_CAPSULE_TYPE = "capsule";
    public static final String HIGHLIGHT_RECT_TYPE = "rect";

    /**
     * These four connector styles and NONE use lower-case, underscore-joined words, unlike the
     * camelCase property names above.
     */
    public static final String DASH_GAP = "dash_gap";
    public static final String SOLID = "solid";
    public static final String SOLID_WITH_CIRCLE = "solid_with_circle";
    public static final String DASH_GAP_WITH_CIRCLE = "dash_gap_with_circle";
    public static final String NONE = "none";
    public static final String WRAP_TOOLTIP_TYPE = "WRAP";
  }

  /**
   * Corner and edge-centre positions join two words with an underscore, such as "top_left"; single
   * sides, "center", "vertical", "start" and "end" are plain words.
   */
  public static class Alignment {

    public static final String TOP_LEFT = "top_left";
    public static final String TOP_CENTER = "top_center";
    public static final String TOP_RIGHT = "top_right";
    public static final String BOTTOM_LEFT = "bottom_left";
    public static final String BOTTOM_CENTER = "bottom_center";
    public static final String BOTTOM_RIGHT = "bottom_right";
    public static final String LEFT_CENTER = "left_center";
    public static final String RIGHT_CENTER = "right_center";
    public static final String LEFT = "left";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String CENTER = "center";
    public static final String VERTICAL = "vertical";
    public static final String END = "end";
    public static final String START = "start";

  }

}
