/*
 * Holds string and integer constants in nested classes by area: priorities, download states,
 * alignment names, experience types, extra property keys and values, JavaScript call prefixes,
 * visual and action types, and context event names. Only values are declared here, and editing a
 * literal changes the value every user of that constant sees.
 */
package is.leap.android.core;

public class Constants {

    public static final String ID = "id";

    public static class Priority {
        /**
         * Priorities are zero or negative, with HIGH the smallest, so ascending numeric order puts
         * HIGH (-2) before MEDIUM (-1) before DEFAULT (0).
         */
        public static final int DEFAULT = 0;
        public static final int MEDIUM = -1;
        public static final int HIGH = -2;
    }

    public static class DownloadStatus {
        public static final int STATUS_NOT_DOWNLOADED = 0;
        public static final int STATUS_DOWNLOADED = 2;
    }

    public static class Alignment {
        /**
         * Compound values join a vertical side and a horizontal side with an underscore, for
         * example top_left; the single words below name one side or the centre.
         */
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

    public static class AUIExperienceType {
        /**
         * These are lower case, unlike the upper-case Visual types below, so a case-sensitive
         * equals between the two groups never matches.
         */
        public static final String ASSIST = "assist";
        public static final String FLOW = "flow";
        public static final String DISCOVERY = "discovery";
    }

    public static class ExtraProps {
        /**
         * The first nine constants are camelCase key names; the ones after them are value strings,
         * in lower or upper case, not keys.
         */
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

        public static final String DASH_GAP = "dash_gap";
        public static final String SOLID = "solid";
        public static final String SOLID_WITH_CIRCLE = "solid_with_circle";
        public static final String DASH_GAP_WITH_CIRCLE = "dash_gap_with_circle";
        public static final String NONE = "none";
        /**
         * A number kept as a String, so it has to be parsed before it can be used as a length;
         * "12" parses to the integer 12.
         */
        public static final String SPOT_FIXED_CONNECTOR_LENGTH = "12";
        /**
         * Upper case, unlike the other lower-case values in this group, so a case-sensitive
         * comparison needs exactly "WRAP".
         */
        public static final String WRAP_TOOLTIP_TYPE = "WRAP";
        /**
         * Spelled in camelCase like the key names above, although it is declared among the value
         * constants.
         */
        public static final String CAROUSEL_TYPE = "carouselType";
    }

    public static class JSMaker {
        /**
         * Each starts with the javascript: URL scheme and ends at the function name, with no
         * parentheses or arguments, so a complete call still needs its argument list added.
         */
        public static final String JS_FUNCTION_GET_ASSIST_BOUNDS = "javascript:getAssistBounds";
        public static final String JS_FUNCTION_PERFORM_CLICK = "javascript:click";
        public static final String JS_FUNCTION_FOCUS_ELEMENT = "javascript:focus";
    }

    public static class Visual {
        /**
         * The four swipe types hold the same strings as the ANIMATION_SWIPE constants at the end,
         * so the value alone cannot tell a visual type from an animation.
         */
        public static final String VISUAL_TYPE_TOOLTIP = "TOOLTIP";
        public static final String VISUAL_TYPE_SWIPE_LEFT = "SWIPE_LEFT";
        public static final String VISUAL_TYPE_SWIPE_RIGHT = "SWIPE_RIGHT";
        public static final String VISUAL_TYPE_SWIPE_UP = "SWIPE_UP";
        public static final String VISUAL_TYPE_SWIPE_DOWN = "SWIPE_DOWN";
        public static final String VISUAL_TYPE_BEACON = "BEACON";
        public static final String VISUAL_TYPE_FINGER_RIPPLE = "FINGER_RIPPLE";
        public static final String VISUAL_TYPE_HIGHLIGHT_WITH_DESC = "HIGHLIGHT_WITH_DESC";
        public static final String VISUAL_TYPE_SPOT = "SPOT";
        public static final String VISUAL_TYPE_FULLSCREEN = "FULLSCREEN";
        public static final String VISUAL_TYPE_DRAWER = "DRAWER";
        public static final String VISUAL_TYPE_LABEL = "LABEL";
        public static final String VISUAL_TYPE_POPUP = "POPUP";
        public static final String VISUAL_TYPE_CAROUSEL = "CAROUSEL";
        public static final String VISUAL_TYPE_NONE = "NONE";
        /**
         * An action name declared among the visual types; its string matches none of them.
         */
        public static final String ACTION_TYPE_CLICK = "CLICK";
        public static final String VISUAL_TYPE_BOTTOMUP = "BOTTOMUP";
        public static final String VISUAL_TYPE_PING = "PING";
        public static final String VISUAL_TYPE_SLIDE_IN = "SLIDE_IN";
        public static final String VISUAL_TYPE_NOTIFICATION = "NOTIFICATION";
        public static final String ANIMATION_SWIPE_LEFT = "SWIPE_LEFT";
        public static final String ANIMATION_SWIPE_RIGHT = "SWIPE_RIGHT";
        public static final String ANIMATION_SWIPE_UP = "SWIPE_UP";
        public static final String ANIMATION_SWIPE_DOWN = "SWIPE_DOWN";
    }

    public static class LeapContextEvent {
        /**
         * The on-prefixed entries are camelCase event names; RESET and CONFIG_UPDATE are not, and
         * SUCCESS holds onSuccess rather than success.
         */
        public static final String ON_ASSIST_DETECTED = "onAssistDetected";
        public static final String ON_ASSIST_NOT_DETECTED = "onAssistNotDetected";
        public static final String ON_PLATFORM_INJECTION_CHANGED = "onPlatformInjectionChanged";
        public static final String ON_LEAP_CONTEXT_NOT_DETECTED = "onLeapContextNotDetected";
        public static final String ON_NON_ACTIVITY_WINDOW_DETECTED = "onNonActivityWindowDetected";

        public static final String RESET = "reset";
        public static final String SUCCESS = "onSuccess";
        public static final String ON_ACTIVITY_WINDOW_DETECTED = "onActivityWindowDetected";
        public static final String CONFIG_UPDATE = "configUpdate";
    }
}
