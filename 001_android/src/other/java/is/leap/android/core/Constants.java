/*
 * A table of string names, fixed string values and a few integer codes, grouped into static nested
 * classes such as project parameters, flows, stages, visuals, web identifiers, analytics and
 * alignment. The classes have no methods or instance state, only static fields reached through the
 * outer class, as in Constants.Stage.CHECKPOINT. Several field names repeat across groups. Some
 * repeats hold the same string (BG_COLOR, NATIVE_IDENTIFIERS, URL) and some hold different strings
 * (DEEP_LINK, END_FLOW, EXTERNAL_URL), so the enclosing class decides which string is meant. Every
 * field is final except CONST_VIEW_ALPHA_IGNORE_LIMIT and the ConnectProjectDetail fields.
 */
package is.leap.android.core;

public class Constants {

    /**
     * Plain multiplier of 1000; for example, 5 * MILLIS gives 5000.
     */
    public static final int MILLIS = 1000;
    public static final String LEAP_VIEW = "LeapView";

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NATIVE_IDENTIFIERS = "nativeIdentifiers";
    public static final String WEB_IDENTIFIERS = "webIdentifiers";
    public static final String IDENTIFIER = "identifier";
    public static final String TYPE = "type";
    public static final String TEXT = "text";
    public static final String HINT = "hint";
    public static final String SOUND_NAME = "soundName";
    public static final String RES_PKG_NAME = "resPkgName";
    public static final String ENGLISH_LOCALE_CODE = "ang";
    /**
     * Lower-camel values rather than key names. Comparison with equals is case-sensitive, so
     * "PerApp" matches neither of these two.
     */
    public static final String FREQUENCY_PER_APP = "perApp";
    public static final String FREQUENCY_PER_FLOW = "perFlow";
    public static final String WEIGHT = "weight";
    public static final String IS_WEB = "isWeb";
    public static final String ACTIVITY_NAME = "activityName";
    public static final String CLASS_NAME = "className";
    public static final String R_ID = "R_ID";
    public static final String AR_ID = "AR_ID";
    /**
     * Single-letter names for the red, green, blue and alpha channels of a color.
     */
    public static final String COLOR_RED = "r";
    public static final String COLOR_GREEN = "g";
    public static final String COLOR_BLUE = "b";
    public static final String COLOR_ALPHA = "a";
    /**
     * Holds the same "type" string as TYPE above, so either field yields an identical lookup
     * string.
     */
    public static final String ACTION_TYPE = "type";
    public static final String TRIGGER = "trigger";
    public static final String LOCALE_CODE = "localeCode";
    /**
     * Separator string; "top" + UNDERSCORE + "left" gives "top_left", the same shape as the
     * compound Alignment values.
     */
    public static final String UNDERSCORE = "_";
    public static final String BASE_URL = "baseUrl";
    public static final String SOUNDS = "sounds";
    public static final String LOCALE_SOUNDS = "localeSounds";
    /**
     * Scheme name on its own, with no "://" after it.
     */
    public static final String HTTPS = "https";
    public static final String UNIQUE_ID = "uniqueID";

    /**
     * Unlike the other top-level fields this is not final, so any code may assign it and later
     * reads see the new value. It starts at 240, and Param.VIEW_ALPHA_IGNORE_LIMIT holds a string
     * with the same wording.
     */
    public static int CONST_VIEW_ALPHA_IGNORE_LIMIT = 240;

    public static class Param {
        public static final String DEFAULT_APP_LOCALE = "defaultAppLocale";
        public static final String DEFAULT_AUDIO_LOCALE = "defaultAudioLocale";
        public static final String VIEW_ALPHA_IGNORE_LIMIT = "viewAlphaIgnoreLimit";
    }

    /**
     * Mixes camelCase key names such as "projectId" with upper-case values: STATIC_FLOW, LINK and
     * the four flow-menu and flow-checklist types. The upper-case fields are values, not key
     * names.
     */
    public static class ProjectParam {
        public static final String PROJECT_PARAMETERS = "projectParameters";
        public static final String PROJECT_NAME = "projectName";
        public static final String DEPLOYMENT_NAME = "deploymentName";
        public static final String TERMINATION_RULE = "terminationRule";
        public static final String IS_DEPLOYMENT_TYPE_LINK = "isDeploymentTypeLink";
        public static final String PROJECT_ID = "projectId";
        public static final String DEPLOYMENT_ID = "deploymentId";
        public static final String DEPLOYMENT_VERSION = "deploymentVersion";
        public static final String DEPLOYMENT_TYPE = "deploymentType";
        public static final String PROJECT_TYPE = "projectType";
        public static final String PARENT_PROJECT_ID = "parentProjectId";
        public static final String PROJECT_TYPE_STATIC_FLOW = "STATIC_FLOW";
        public static final String DEPLOYMENT_TYPE_LINK = "LINK";
        public static final String DYNAMIC_FLOW_MENU = "DYNAMIC_FLOW_MENU";
        public static final String DYNAMIC_FLOW_CHECKLIST = "DYNAMIC_FLOW_CHECKLIST";
        public static final String STATIC_FLOW_MENU = "STATIC_FLOW_MENU";
        public static final String STATIC_FLOW_CHECKLIST = "STATIC_FLOW_CHECKLIST";
    }

    /**
     * NATIVE_IDENTIFIERS and WEB_IDENTIFIERS repeat the top-level fields with identical strings,
     * so Constants.NATIVE_IDENTIFIERS and Constants.LeapConfig.NATIVE_IDENTIFIERS compare equal.
     */
    public static class LeapConfig {
        public static final String ASSISTS = "assists";
        public static final String WEB_VIEW_LIST = "webViewList";
        public static final String FLOWS = "flows";
        public static final String LANGUAGES = "languages";
        public static final String DISCOVERY_LIST = "discoveryList";
        public static final String NATIVE_IDENTIFIERS = "nativeIdentifiers";
        public static final String WEB_IDENTIFIERS = "webIdentifiers";
        /**
         * The string is plural, "supportedAppLocales", though the field name is singular.
         */
        public static final String SUPPORTED_APP_LOCALE = "supportedAppLocales";
        public static final String AUI_CONTENT = "auiContent";
        public static final String DEFAULT_ACCESSIBILITY_TEXT = "defaultAccessibilityText";
        public static final String CONNECTED_PROJECTS = "connectedProjects";
    }

    /**
     * Most of these strings carry an "on" prefix, but RESET and CONFIG_UPDATE do not, and SUCCESS
     * holds "onSuccess". The field name therefore does not always predict the string.
     */
    public static class LeapContextEvent {
        public static final String ON_ASSIST_DETECTED = "onAssistDetected";
        public static final String ON_ASSIST_NOT_DETECTED = "onAssistNotDetected";
        public static final String ON_PLATFORM_INJECTION_CHANGED = "onPlatformInjectionChanged";
        public static final String ON_LEAP_CONTEXT_NOT_DETECTED = "onLeapContextNotDetected";
        public static final String RESET = "reset";
        public static final String SUCCESS = "onSuccess";
        public static final String CONFIG_UPDATE = "configUpdate";
        public static final String ON_FLOW_MENU_START_SCREEN_DETECTED = "onFlowMenuStartScreenDetected";
        public static final String ON_FLOW_MENU_START_SCREEN_NOT_DETECTED = "onFlowMenuStartScreenNotDetected";
    }


    public static class LeapLanguage {
        public static final String LOCALE_ID = "localeId";
        public static final String LOCALE_NAME = "localeName";
        public static final String LOCALE_SCRIPT = "localeScript";
        public static final String MUTE_TEXT = "muteText";
        public static final String REPEAT_TEXT = "repeatText";
        public static final String CHANGE_LANGUAGE_TEXT = "changeLanguageText";
        public static final String ASSIST_TEXT = "assistText";
        public static final String TTS_INFO = "ttsInfo";
        public static final String TTS_LOCALE = "ttsLocale";
        public static final String TTS_REGION = "ttsRegion";
    }

    public static class Flow {
        public static final String FLOW_TEXT = "flowText";
        public static final String PAGES = "pages";
        public static final String FIRST_STEP = "firstStep";
    }

    public static class Page {
        public static final String PREV_ID = "prevId";
        public static final String MUST_HAVE_PREV_PAGE = "mustHavePrevPage";
        public static final String STAGES = "stages";
    }

    public static class Stage {
        public static final String INSTRUCTION = "instruction";
        public static final String ASSIST_INFO = "assistInfo";
        public static final String IS_SUCCESS = "isSuccess";
        /**
         * Stage type values. The auto-sequence field holds "SEQUENCE", not "AUTO_SEQUENCE", so
         * matching must use the field's value rather than its name.
         */
        public static final String STAGE_TYPE_NORMAL = "NORMAL";
        public static final String STAGE_TYPE_AUTO_SEQUENCE = "SEQUENCE";
        public static final String STAGE_TYPE_MANUAL_SEQUENCE = "MANUAL_SEQUENCE";
        public static final String CHECKPOINT = "checkpoint";
        public static final String TRANSITION = "transition";
    }

    public static class IconSetting {
        public static final String DISMISSIBLE = "dismissible";
        public static final String LEFT_ALIGN = "leftAlign";
        public static final String BG_COLOR = "bgColor";
        public static final String ICON_BOTTOM_MARGIN = "iconBottomMargin";
    }

    /**
     * Upper-case visual type names, one action type and four animation names, all plain strings
     * that compare exactly and case-sensitively.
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
        public static final String VISUAL_TYPE_SPOT = "SPOT";
        public static final String VISUAL_TYPE_FULLSCREEN = "FULLSCREEN";
        public static final String VISUAL_TYPE_DELIGHT = "DELIGHT";
        public static final String VISUAL_TYPE_DRAWER = "DRAWER";
        public static final String VISUAL_TYPE_LABEL = "LABEL";
        public static final String VISUAL_TYPE_POPUP = "POPUP";
        public static final String VISUAL_TYPE_CAROUSEL = "CAROUSEL";

        public static final String VISUAL_TYPE_NONE = "NONE";
        /**
         * An action value placed among the visual types; it shares no string with them.
         */
        public static final String ACTION_TYPE_CLICK = "CLICK";

        public static final String VISUAL_TYPE_BOTTOMUP = "BOTTOMUP";
        public static final String VISUAL_TYPE_PING = "PING";
        public static final String VISUAL_TYPE_SLIDE_IN = "SLIDE_IN";
        public static final String VISUAL_TYPE_NOTIFICATION = "NOTIFICATION";

        /**
         * These are the same four strings as VISUAL_TYPE_SWIPE_LEFT, RIGHT, UP and DOWN. A string
         * comparison cannot tell an animation name from a visual type; only the field referenced
         * in code separates them.
         */
        public static final String ANIMATION_SWIPE_LEFT = "SWIPE_LEFT";
        public static final String ANIMATION_SWIPE_RIGHT = "SWIPE_RIGHT";
        public static final String ANIMATION_SWIPE_UP = "SWIPE_UP";
        public static final String ANIMATION_SWIPE_DOWN = "SWIPE_DOWN";

    }

    /**
     * TAG and CONTENT_DESC are upper-case values, while the remaining fields are camelCase names.
     */
    public static class ViewIdentifier {
        public static final String TAG = "TAG";
        public static final String CONTENT_DESC = "CONTENT_DESC";
        public static final String ID_PARAMS = "idParams";
        public static final String RELATION_TO_TARGET = "relationToTarget";
        public static final String TARGET = "target";
        public static final String IS_ANCHOR_SAME_AS_TARGET = "isAnchorSameAsTarget";
        public static final String NESTING = "nesting";
        public static final String VIEW_PROPS = "viewProps";
        public static final String IS_SELECTED = "isSelected";
        public static final String IS_ENABLED = "isEnabled";
        public static final String IS_FOCUSED = "isFocused";
        public static final String IS_CHECKED = "isChecked";
        public static final String TEXT_REGEX = "textRegex";
        public static final String ALPHA_GTE = "alphaGte";
        /**
         * Same "bgColor" string as IconSetting.BG_COLOR and AssistInfo.BG_COLOR.
         */
        public static final String BG_COLOR = "bgColor";
        public static final String CHECK_ERROR = "checkError";
        /**
         * Five text-match names. "textEquals" is a prefix of "textEqualsIgnoreCase", so a
         * startsWith("textEquals") test would accept both, while equals tells them apart.
         */
        public static final String TEXT_CONTAINS = "textContains";
        public static final String TEXT_STARTS_WITH = "textStartsWith";
        public static final String TEXT_ENDS_WITH = "textEndsWith";
        public static final String TEXT_EQUALS = "textEquals";
        public static final String TEXT_EQUALS_IGNORE_CASE = "textEqualsIgnoreCase";
    }

    /**
     * Each value is the "javascript:" URL scheme followed by a function name, with no parentheses
     * or arguments. A caller has to append those to form a call, for example
     * JS_FUNCTION_PERFORM_CLICK + "()".
     */
    public static class JSMaker {
        public static final String JS_FUNCTION_GET_MATCHED_IDS = "javascript:getMatchedIds";
        public static final String JS_FUNCTION_GET_ASSIST_BOUNDS = "javascript:getAssistBounds";
        public static final String JS_FUNCTION_PERFORM_CLICK = "javascript:click";
        public static final String JS_FUNCTION_FOCUS_ELEMENT = "javascript:focus";
    }

    public static class WebIdentifier {
        public static final String TAG_NAME = "tagName";
        public static final String ATTRIBUTES = "attributes";
        public static final String ACTIVE_ELEMENT = "activeElement";
        public static final String INNER_HTML = "innerHtml";
        public static final String INNER_TEXT = "innerText";
        public static final String VALUE = "value";
        /**
         * Same "url" string as SoundInfo.URL.
         */
        public static final String URL = "url";
        public static final String INDEX = "index";
    }

    public static class SoundInfo {
        public static final String URL = "url";
        public static final String VERSION = "version";
        /**
         * Spelled with upper-case "TTS" in the middle, "isTTSEnabled"; a case-sensitive match
         * needs exactly this form.
         */
        public static final String IS_TTS_ENABLED = "isTTSEnabled";
    }

    public static class LeapDiscovery {
        public static final String TRIGGER_MODE = "triggerMode";
        public static final String AUTO_START = "autoStart";
        public static final String ENABLE_ICON = "enableIcon";
        public static final String HIDE_KEYBOARD = "hideKeyboard";
        public static final String FLOW_ID = "flowId";
        public static final String FLOW_PROJECT_IDS = "flowProjectIds";
        public static final String LOCALE_CODES = "localeCodes";
        public static final String LANGUAGE_OPTION = "languageOption";
        public static final String TRIGGER_FREQUENCY = "triggerFrequency";
    }

    public static class ConfigWrapper {
        public static final String DATA = "data";
        public static final String IS_COMPRESSED = "isCompressed";
        public static final String PARAMS = "params";
        /**
         * The string is singular, "iconSetting", though the field is ICON_SETTINGS.
         */
        public static final String ICON_SETTINGS = "iconSetting";

    }

    /**
     * FLOW_, DISCOVERY_ and ASSIST_DELIMITER end with "_" and begin a string, while PAGE_ and
     * STAGE_DELIMITER have "_" on both sides to sit between parts. For example, "flow_" + 3 +
     * "_page_" + 1 + "_stage_" + 2 gives "flow_3_page_1_stage_2".
     */
    public static class TagUtils {
        public static final String FLOW_DELIMITER = "flow_";
        public static final String PAGE_DELIMITER = "_page_";
        public static final String STAGE_DELIMITER = "_stage_";
        public static final String DISCOVERY_DELIMITER = "discovery_";
        public static final String ASSIST_DELIMITER = "assist_";
    }

    public static class AUIContent {
        public static final String CONTENT = "content";
    }

    /**
     * The first nine fields are camelCase names. They are followed by lower-case values (circle,
     * capsule, rect, dash_gap, solid, their _with_circle forms and none), then the upper-case WRAP
     * value and one more name, carouselType.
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

        public static final String DASH_GAP = "dash_gap";
        public static final String SOLID = "solid";
        public static final String SOLID_WITH_CIRCLE = "solid_with_circle";
        public static final String DASH_GAP_WITH_CIRCLE = "dash_gap_with_circle";
        public static final String NONE = "none";
        /**
         * Kept as the String "12", not an int, so numeric use needs parsing; Integer.parseInt on
         * it gives 12.
         */
        public static final String SPOT_FIXED_CONNECTOR_LENGTH = "12";

        /**
         * Upper-case "WRAP", unlike the lower-case values above, so a case-sensitive comparison
         * needs this exact spelling.
         */
        public static final String WRAP_TOOLTIP_TYPE = "WRAP";
        public static final String CAROUSEL_TYPE = "carouselType";
    }

    public static class AssistInfo {
        public static final String ALIGNMENT = "alignment";
        public static final String STYLE = "style";
        public static final String AUTO_DISMISS_DELAY = "autoDismissDelay";
        public static final String HIGHLIGHT_ANCHOR = "highlightAnchor";
        public static final String DISMISS_ON_ANCHOR_CLICK = "dismissOnAnchorClick";
        public static final String EXTRA_PROPS = "extraProps";
        public static final String ACCESSIBILITY_TEXT = "accessibilityText";
        public static final String ENABLE_HARDWARE_ACCELERATION = "enableHardwareAcceleration";
        public static final String HIGHLIGHT_CLICKABLE = "highlightClickable";
        public static final String LAYOUT_INFO = "layoutInfo";
        public static final String CONTENT_URLS = "contentUrls";
        public static final String HTML_URL = "htmlUrl";
        public static final String DISMISS_ACTION = "dismissAction";
        public static final String OUTSIDE_DISMISS = "outsideDismiss";
        public static final String BG_COLOR = "bgColor";
        public static final String STROKE_COLOR = "strokeColor";
        public static final String ALPHA = "alpha";
        public static final String ELEVATION = "elevation";
        public static final String CORNER_RADIUS = "cornerRadius";
        public static final String MAX_WIDTH = "maxWidth";
        public static final String MAX_HEIGHT = "maxHeight";
        public static final String STROKE_WIDTH = "strokeWidth";
        public static final String CONTENT_MARGIN = "contentMargin";
        public static final String FOCUS = "focus";
        /**
         * "base64:" is 7 characters long, so substring(7) on a string starting with it leaves only
         * the text after the colon.
         */
        public static final String BASE64_PREFIX = "base64:";
        public static final String ASSET_FILE_PREFIX = "file:///android_asset";
    }

    /**
     * camelCase action names. DEEP_LINK, END_FLOW and EXTERNAL_URL share field names with
     * Analytics but hold different strings: "deepLink" vs "deep_link", "endFlow" vs "end_flow",
     * "externalLink" vs "external_link".
     */
    public static class WebContentAction {
        public static final String CLOSE = "close";
        public static final String OPT_IN = "optIn";
        public static final String END_FLOW = "endFlow";
        public static final String DEEP_LINK = "deepLink";
        /**
         * The field is named URL, but its value is "externalLink".
         */
        public static final String EXTERNAL_URL = "externalLink";
        public static final String ACTION_TAG = "actionTag";
        public static final String BODY = "body";
        public static final String EVENT_TYPE_ACTION_TAKEN = "actionTaken";
        public static final String ON_LANGUAGE_SELECTED = "onLanguageSelected";
        public static final String BUTTON_LABEL = "buttonLabel";
        public static final String FLOW_TITLE = "flowTitle";
        public static final String CLICK_TYPE = "clickType";
        public static final String LANGUAGE_BUTTON = "languageButton";
    }

    public static class FileUtils {
        /**
         * Begins and ends with "/", so it sits between a directory and a file name without extra
         * separators.
         */
        public static final String LEAP_FILE_PATH = "/leap_file/";
        /**
         * Regular-expression forms. The Java literals "\\/" and "\\$" become the patterns \/ and
         * \$, which match a literal "/" and "$". The escape matters for "$", which unescaped in a
         * pattern means end of input.
         */
        public static final String REGEX_SLASH = "\\/";
        public static final String REGEX_DOLLAR = "\\$";
        /**
         * Plain slash for string joins, as opposed to the pattern in REGEX_SLASH.
         */
        public static final String SLASH = "/";
        /**
         * Underscores on both sides let it sit between two parts; "a" + SOUND_KEY_DELIMITER + "b"
         * gives "a_SOUND_FILE_b".
         */
        public static final String SOUND_KEY_DELIMITER = "_SOUND_FILE_";
    }

    /**
     * Property names here are camelCase. Event names such as flow_start and element_seen, and
     * action values such as deep_link and end_flow, are snake_case.
     */
    public static class Analytics {

        public static final String LANGUAGE = "language";
        public static final String EVENT_NAME = "eventName";
        public static final String PREVIOUS_LANGUAGE = "previousLanguage";
        public static final String PAGE_NAME = "pageName";
        public static final String ELEMENT_NAME = "elementName";
        public static final String ACTION_EVENT_TYPE = "actionEventType";
        public static final String ACTION_EVENT_VALUE = "actionEventValue";
        public static final String TIMESTAMP = "timestamp";

        public static final String DEEP_LINK = "deep_link";
        public static final String EXTERNAL_URL = "external_link";
        public static final String END_FLOW = "end_flow";
        public static final String ANCHOR_CLICK = "anchor_click";

        public static final String SESSION_ID = "sessionId";

        public static final String LEAP_CORE_SDK_VERSION = "leapCoreSdkVersion";
        public static final String LEAP_AUI_SDK_VERSION = "leapAuiSdkVersion";
        public static final String OS_VERSION = "osVersion";
        public static final String MANUFACTURER = "manufacturer";
        public static final String PRODUCT = "product";

        public static final String SELECTED_FLOW = "selectedFlow";
        public static final String SELECTED_PROJECT_ID = "selectedProjectId";

        public static final String TIMEZONE_GMT = "GMT";
        /**
         * A SimpleDateFormat pattern in which the quoted 'T' and 'Z' are printed as literal
         * letters, not pattern letters. No zone offset is computed; the time shown follows
         * whatever TimeZone the formatter is given, such as the one named by TIMEZONE_GMT.
         */
        public static final String FORMAT_SDF = "yyyy-MM-dd'T'HH:mm:ss'Z'";

        public static final String FLOW_START = "flow_start";
        public static final String FLOW_MENU_START = "flow_menu_start";
        public static final String FLOW_OPT_IN = "flow_opt_in";
        public static final String FLOW_OPT_OUT = "flow_opt_out";
        public static final String ELEMENT_SEEN = "element_seen";
        public static final String FLOW_SUCCESS = "flow_success";
        public static final String PROJECT_TERMINATION = "project_termination";
        public static final String FLOW_STOP = "flow_stop";
        public static final String FLOW_DISABLE = "flow_disable";
        public static final String FLOW_LANGUAGE_CHANGE = "flow_language_change";
        public static final String ELEMENT_ACTION = "element_action";
        public static final String LEAP_SDK_DISABLE = "leap_sdk_disable";
        public static final String LEAP_CRASH = "leap_crash";
        public static final String SOURCE = "source";

        public static final String LEAP_ID = "leapId";
        public static final String TIME_ELAPSED_SINCE_LAST_UPDATE = "timeElapsedSinceLastUpdate";
        public static final String TIME_ELAPSED_SINCE_FIRST_INSTALL = "timeElapsedSinceFirstInstall";
        public static final String TIME_ELAPSED_SINCE_FIRST_SESSION = "timeElapsedSinceFirstSession";
        public static final String TIME_ELAPSED_SINCE_LAST_SESSION = "timeElapsedSinceLastSession";
        public static final String TOTAL_TIME_SPENT_ON_APP = "totalTimeSpentOnApp";
        public static final String DEVICE_LANGUAGE = "deviceLanguage";
        public static final String SESSION_COUNT = "sessionCount";
        public static final String DEVICE_LANGUAGE_CODE = "deviceLanguageCode";
        public static final String FIRST_INSTALL_TIMESTAMP = "firstInstallTimeStamp";
        public static final String LAST_UPDATE_TIMESTAMP = "lastUpdateTimeStamp";

        /**
         * Differs from TIMESTAMP ("timestamp") in case and by a trailing underscore. It serves as
         * a prefix: TIME_STAMP + "x" gives "timeStamp_x".
         */
        public static final String TIME_STAMP = "timeStamp_";

        /**
         * Same "parentProjectId" string as ProjectParam.PARENT_PROJECT_ID.
         */
        public static final String PARENT_PROJECT_ID = "parentProjectId";
        public static final String PARENT_DEPLOYMENT_VERSION = "parentDeploymentVersion";
        public static final String PARENT_PROJECT_NAME = "parentProjectName";
    }

    public static class AUIExperienceType {
        public static final String ASSIST = "assist";
        public static final String FLOW = "flow";
        public static final String DISCOVERY = "discovery";
    }

    /**
     * Compound values join two words with "_", such as top_left and left_center. Single words like
     * top, left, center, end and start are separate values, so "top_left" never equals "top".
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

    /**
     * Only 0 and 2 are defined; no constant here equals 1, so a status of 1 matches neither.
     */
    public static class DownloadStatus {
        public static final int STATUS_NOT_DOWNLOADED = 0;
        public static final int STATUS_DOWNLOADED = 2;
    }

    /**
     * A more urgent level uses a smaller number: HIGH (-2) < MEDIUM (-1) < DEFAULT (0), so an
     * ascending sort puts HIGH first.
     */
    public static class Priority {
        public static final int DEFAULT = 0;
        public static final int MEDIUM = -1;
        public static final int HIGH = -2;
    }

    /**
     * These fields are not final, so any code may reassign them. PROJECT_ID holds the same
     * "projectId" as ProjectParam.PROJECT_ID.
     */
    public static class ConnectProjectDetail {
        /**
         * The "flowTitle" key, the same string as WebContentAction.FLOW_TITLE.
         */
        public static String FLOW_TITLE = "flowTitle";
        public static String PROJECT_ID = "projectId";
        /**
         * The value "deepLinkURL" ends in upper-case "URL" and differs from
         * WebContentAction.DEEP_LINK ("deepLink").
         */
        public static String DEEPLINK_URL = "deepLinkURL";
    }

    public static class Transition {
        public static final String NEXT = "next";
        public static final String PREV = "prev";
    }
}
