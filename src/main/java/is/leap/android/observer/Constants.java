/*
 * Holds the shared string and number constants used as event names, context-data keys, fixed
 * values, log-level codes and JSON field names, and has no behaviour of its own. Context-data keys
 * carry a type prefix such as string., int. or long. in their text. Event names and plain values
 * such as on_page_detected or landscape have no prefix. Every member is a static final field set
 * from a literal, so Java inlines each value into any class that reads it, and changing one means
 * recompiling those classes too.
 */
package is.leap.android.observer;

/**
 * Members are grouped by the kind of event they describe, usually event names followed by the keys
 * used with them; the groups are marked only by comments, so their order means nothing to the
 * compiler.
 */
public class Constants {

    //======================context data keys start======================

    //leap keys
    public static final String CATEGORY = "string.category";
    /**
     * These hold key text, each with the string. prefix; the event and group words further down,
     * such as on_page_detected or network, carry no prefix and cannot be confused with them.
     */
    public static final String EVENT_NAME = "string.event_name";
    public static final String CREATED_AT = "string.created_at";
    public static final String SESSION_ID = "string.session_id";
    public static final String LEAP_ID = "string.leap_id";

    //sdk keys
    public static final String SDK_VERSION_NAME = "string.sdk_version_name";
    /**
     * The version name is a string. key and the version code an int. key, matching the String and
     * int parameters that LeapObserver.init takes for them.
     */
    public static final String SDK_VERSION_CODE = "int.sdk_version_code";

    //if any tracked device data is required to be sent along with the log
    public static final String DEVICE_WIDTH = "int.device_width";
    /**
     * Width and height use the int. prefix, matching the two int arguments of
     * LeapObserver.saveDeviceDimensions.
     */
    public static final String DEVICE_HEIGHT = "int.device_height";

    //any device dependent logs like user-property logs or sdk initialisation logs
    public static final String DETAILED_ANALYTICS_VERSION = "int.detailed_analytics_version";

    /**
     * TIMESTAMP is the only key in this class with the long. prefix, while CREATED_AT above is a
     * string. key.
     */
    public static final String TIMESTAMP = "long.timestamp";

    //In case of generic log there is 1 key which will be common to all keys
    public static final String PUBLIC_METHOD = "public_method";


    //If We want to track some generic sdk initialisation logs
    public static final String SDK_NAME = "string.sdk_name";
    /**
     * API_KEY holds key text, not an API key; the key itself reaches the observer through
     * LeapObserver.init or LeapObserver.setApiKey.
     */
    public static final String API_KEY = "string.api_key";
    /**
     * ON_SDK_STARTED and the other on_ names that follow are unprefixed event names;
     * LEAP_CREATOR_SDK and LEAP_SDK are unprefixed values listed beside them.
     */
    public static final String ON_SDK_STARTED = "on_sdk_started";
    public static final String LEAP_CREATOR_SDK = "leap_creator_sdk";
    public static final String ON_SDK_STARTED_WITH_PROPERTIES = "on_sdk_started_with_properties";
    public static final String LEAP_SDK = "leap_sdk";

    public static final String USER_PROPERTY_KEYS = "string.user_property_keys";
    public static final String ON_SDK_EMBED_PROJECT_CALLED = "on_embed_project_called";
    public static final String ON_USER_PROPERTIES_FLUSH_CALLED = "on_user_properties_flush_called";

    /**
     * APP_LOCALE goes with ON_SET_APP_LOCALE_CALLED and UNIQUE_USER_ID with
     * ON_SET_UNIQUE_USER_ID_CALLED, while ON_LOGOUT_CALLED has no key listed beside it.
     */
    public static final String ON_SET_APP_LOCALE_CALLED = "on_set_app_locale_called";
    public static final String APP_LOCALE = "string.app_locale";

    public static final String ON_LOGOUT_CALLED = "on_logout_called";

    public static final String ON_SET_UNIQUE_USER_ID_CALLED = "on_set_unique_user_id_called";
    public static final String UNIQUE_USER_ID = "string.unique_user_id";


    //network events
    public static final String NETWORK = "network";
    /**
     * Config and asset downloads each have a started and a completed event; SUCCESS and FAILED are
     * the unprefixed values listed after STATUS, and STATUS_CODE is an int. key.
     */
    public static final String ON_CONFIG_DOWNLOAD_COMPLETED = "on_config_download_completed";
    public static final String ON_CONFIG_DOWNLOAD_STARTED = "on_config_download_started";
    public static final String URL = "string.url";
    public static final String ON_ASSET_DOWNLOAD_COMPLETED = "on_asset_download_completed";
    public static final String ON_ASSET_DOWNLOAD_STARTED = "on_asset_download_started";
    public static final String STATUS_CODE = "int.status_code";
    public static final String STATUS = "string.status";
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    /**
     * TIME_TAKEN uses the int. prefix rather than long. as TIMESTAMP does.
     */
    public static final String TIME_TAKEN = "int.time_taken";
    public static final String RESPONSE_MESSAGE = "string.response_message";


    //Screen capture events
    public static final String ON_SCREEN_CAPTURE_STARTED = "on_screen_capture_started";
    public static final String ON_SCREEN_CAPTURE_COMPLETED = "on_screen_capture_completed";
    public static final String ON_LOG_FILE_UPLOAD_STARTED = "on_log_file_upload_started";
    public static final String ON_LOG_FILE_UPLOAD_COMPLETED = "on_log_file_upload_completed";
    public static final String FILE_ID = "string.file_id";


    //Preview events
    public static final String ON_PREVIEW_CONFIG_DOWNLOAD_STARTED = "on_preview_config_download_started";
    public static final String ON_PREVIEW_CONFIG_DOWNLOAD_COMPLETED = "on_preview_config_download_completed";
    public static final String PREVIEW_ID = "string.preview_id";


    //Finder events
    public static final String FINDER = "finder";
    /**
     * Finder events come in pairs: a detected and a no-detected form for page, step and project,
     * and a matched and a not-matched form for identifiers.
     */
    public static final String ON_NO_PAGE_DETECTED = "on_no_page_detected";
    public static final String ON_PAGE_DETECTED = "on_page_detected";
    public static final String PROJECT_ID = "string.project_id";
    public static final String PROJECT_NAME = "string.project_name";
    public static final String PROJECT_TYPE = "string.project_type";
    public static final String DEPLOYMENT_ID = "string.deployment_id";
    /**
     * DEPLOYMENT_ID is a string. key but DEPLOYMENT_VERSION an int. key, so the two differ in
     * prefix even though both describe a deployment.
     */
    public static final String DEPLOYMENT_VERSION = "int.deployment_version";
    public static final String PAGE_NAME = "string.page_name";
    /**
     * PAGE_ID and STEP_ID use the int. prefix while PAGE_UNIQUE_ID and STEP_UNIQUE_ID use string.,
     * so pages and steps each have both a numeric and a text identifier key.
     */
    public static final String PAGE_ID = "int.page_id";
    public static final String PAGE_UNIQUE_ID = "string.page_unique_id";
    public static final String ON_NO_STEP_DETECTED = "on_no_step_detected";
    public static final String ON_STEP_DETECTED = "on_step_detected";
    public static final String STEP_NAME = "string.step_name";
    public static final String STEP_ID = "int.step_id";
    public static final String STEP_UNIQUE_ID = "string.step_unique_id";
    public static final String ON_NO_PROJECT_DETECTED = "on_no_project_detected";
    public static final String ON_PROJECT_DETECTED = "on_project_detected";
    /**
     * INVALID_DATA and NO_PROJECTS_FOUND are unprefixed values listed right after the REASON key.
     */
    public static final String REASON = "string.reason";
    public static final String INVALID_DATA = "invalid_data";
    public static final String NO_PROJECTS_FOUND = "no_projects_found";
    public static final String IDENTIFIER_ID = "string.identifier_id";
    //identifier logs - should include project data keys also
    public static final String ON_IDENTIFIER_NOT_MATCHED = "on_identifier_not_matched";
    public static final String ON_IDENTIFIER_MATCHED = "on_identifier_matched";
    /**
     * TRUE and FALSE are the text values true and false, not Java booleans, and the IS_ keys below
     * all use the string. prefix.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    //identifier keys
    public static final String IS_CHECKED = "string.is_checked";
    public static final String IS_SELECTED = "string.is_selected";
    public static final String IS_ENABLED = "string.is_enabled";
    public static final String IS_FOCUSED = "string.is_focused";
    public static final String CLASS_NAME = "string.class_name";
    public static final String TEXT = "string.text";
    public static final String HINT = "string.hint";
    public static final String BG_COLOR = "string.bg_color";
    public static final String CONTENT_DESC = "string.content_desc";
    public static final String TAG = "string.tag";


    //orientation events
    public static final String DEVICE_ORIENTATION = "device_orientation";
    public static final String ON_DEVICE_ORIENTATION_CHANGED = "on_device_orientation_changed";
    public static final String CURRENT_ORIENTATION = "string.current_orientation";
    public static final String PREVIOUS_ORIENTATION = "string.previous_orientation";
    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT = "portrait";


    //Lifecycle events
    public static final String LIFECYCLE = "lifecycle";
    /**
     * Resume and pause are listed with ACTIVITY_NAME, and context detection has a started and a
     * stopped event.
     */
    public static final String ON_ACTIVITY_RESUME = "on_activity_resume";
    public static final String ON_ACTIVITY_PAUSE = "on_activity_pause";
    public static final String ON_CONTEXT_DETECTION_STARTED = "on_context_detection_started";
    public static final String ON_CONTEXT_DETECTION_STOPPED = "on_context_detection_stopped";
    public static final String ACTIVITY_NAME = "string.activity_name";

    //Button actions
    public static final String ACTION = "action";
    public static final String ON_BUTTON_ACTION_PERFORMED = "on_button_action_performed";

    //screen capture failure events
    public static final String SCREEN_CAPTURE_FAILURE_RETRY_BUTTON = "screen_capture_failure_retry_button";
    public static final String SCREEN_CAPTURE_FAILURE_CANCEL_BUTTON = "screen_capture_failure_cancel_button";

    public static final String DRAWER_CLOSE_BUTTON = "drawer_close_button";
    public static final String SCREEN_CAPTURE_BUTTON = "screen_capture_button";
    public static final String PREVIEW_PROJECT_BUTTON = "preview_project_button";
    public static final String DEBUGGING_TOOLS_BUTTON = "debugging_tools_button";
    public static final String SHARE_LOGS_BUTTON = "share_logs_button";
    public static final String ENABLE_LOGS_TOGGLE_SWITCH = "enable_logs_toggle_switch";
    /**
     * BUTTON_STATE is a string. key, and ON and OFF are capitalised unlike most values here, so
     * String.equals against them matches only that exact case.
     */
    public static final String BUTTON_STATE = "string.buttons_state";
    public static final String ON = "On";
    public static final String OFF = "Off";

    public static final String SETUP_BUTTON = "setup_button";
    public static final String USER_DATA_BUTTON = "user_data_button";
    public static final String DRAWER_BACK_BUTTON = "drawer_back_button";
    public static final String ENABLE_LOG_TOAST_OKAY_BUTTON = "enable_log_toast_okay_button";

    //logs_shared_successfully_dialog
    public static final String SHARE_LOGS_DIALOG_SHARE_BUTTON = "share_logs_dialog_share_button";
    public static final String SHARE_LOGS_DIALOG_CANCEL_BUTTON = "share_logs_dialog_cancel_button";
    public static final String LOGS_SHARED_SUCCESSFULLY_DIALOG_COPY_CODE_BUTTON = "logs_shared_successfully_dialog_copy_code_button";
    public static final String CODE = "string.code";
    public static final String LOGS_SHARED_SUCCESSFULLY_DIALOG_CANCEL_BUTTON = "logs_shared_successfully_dialog_cancel_button";
    public static final String SHARE_REPORT_BUTTON = "share_report_button";
    public static final String USER_PROPERTIES_BUTTON = "user_properties_button";
    public static final String PROJECT_ATTRIBUTES_BUTTON = "project_attributes_button";
    public static final String PROJECT_ATTRIBUTES_PROJECT_PAGE_BACK_BUTTON = "project_attributes_project_page_back_button";
    public static final String PROJECT_ATTRIBUTES_BACK_BUTTON = "project_attributes_back_button";
    public static final String PROJECT_ATTRIBUTES_PROJECT_BUTTON = "project_attributes_project_button";
    public static final String USER_PROPERTIES_CUSTOM_BUTTON = "user_properties_custom_button";
    public static final String USER_PROPERTIES_DEFAULT_BUTTON = "user_properties_default_button";
    public static final String USER_PROPERTIES_BACK_BUTTON = "user_properties_back_button";

    //project start opt-in actions
    public static final String BUTTON_NAME = "string.button_name";
    /**
     * BUTTON_NAME above and ACTION_TYPE below are string. keys, listed alongside the opt-in,
     * close, dismiss, outside-click, anchor-click and end-flow events.
     */
    public static final String ON_PROJECT_START_OPT_IN_ACTION_PERFORMED = "on_project_start_opt_in_action_performed";
    public static final String ON_CLOSE_BUTTON_ACTION_PERFORMED = "on_close_button_action_performed";
    public static final String ACTION_TYPE = "string.action_type";
    /**
     * close-button is written with a hyphen, unlike the underscored values around it, so it must
     * be copied exactly.
     */
    public static final String CLOSE_BUTTON_LABEL = "close-button";
    public static final String BUTTON = "button";
    public static final String ON_PROJECT_START_DISMISS_ACTION_PERFORMED = "on_project_start_dismiss_action_performed";
    public static final String ON_OUTSIDE_CLICK_ACTION_PERFORMED = "on_outside_click_action_performed";
    public static final String ON_ANCHOR_CLICK_ACTION_PERFORMED = "on_anchor_click_action_performed";
    public static final String ON_PROJECT_STEP_END_FLOW_ACTION_PERFORMED = "on_project_step_end_flow_action_performed";


    //project step and start actions
    public static final String ON_PROJECT_STEP_EXTERNAL_LINK_REDIRECTION_ACTION_PERFORMED = "on_project_step_external_link_redirection_action_performed";
    /**
     * Step and start each have an external-link and a deep-link event, listed with the
     * EXTERNAL_URL and DEEP_LINK string. keys.
     */
    public static final String ON_PROJECT_START_EXTERNAL_LINK_REDIRECTION_ACTION_PERFORMED = "on_project_start_external_link_redirection_action_performed";
    public static final String ON_PROJECT_STEP_DEEP_LINK_REDIRECTION_ACTION_PERFORMED = "on_project_step_deep_link_redirection_action_performed";
    public static final String ON_PROJECT_START_DEEP_LINK_REDIRECTION_ACTION_PERFORMED = "on_project_start_deep_link_redirection_action_performed";
    public static final String ON_PROJECT_STEP_NEXT_ACTION_PERFORMED = "on_project_step_next_action_performed";
    public static final String ON_PROJECT_SUCCESS_ACTION_PERFORMED = "on_project_success_action_performed";
    public static final String EXTERNAL_URL = "string.external_url";
    public static final String DEEP_LINK = "string.deep_link";

    //carousel actions
    public static final String ON_CAROUSEL_ARROW_ACTION_PERFORMED = "on_carousel_arrow_action_performed";
    public static final String ON_CAROUSEL_SWIPE_ACTION_PERFORMED = "on_carousel_swipe_action_performed";


    //Project preview started and cancelled results
    public static final String ON_PROJECT_PREVIEW_STARTED = "on_project_preview_started";
    /**
     * FLOW is an unprefixed word listed with the preview started and cancelled events.
     */
    public static final String ON_PROJECT_PREVIEW_CANCELLED = "on_project_preview_cancelled";
    public static final String FLOW = "flow";

    //Manual dashboard actions
    public static final String ON_PROJECT_SELECTION_ACTION_PERFORMED = "on_project_selection_action_performed";
    /**
     * Both selected-project keys use the string. prefix, including the deployment id.
     */
    public static final String SELECTED_PROJECT_LABEL = "string.selected_project_label";
    public static final String SELECTED_PROJECT_DEPLOYMENT_ID = "string.selected_project_deployment_id";

    //Specific public methods
    public static final String OPT_OUT_CLICK = "optOutClick";
    /**
     * OPT_OUT_CLICK, OUTSIDE_CLICK and ANCHOR_CLICK are camelCase, unlike the snake_case
     * OUTSIDE_CLICK_ACTION_TYPE below, so the two outside-click forms are different strings.
     */
    public static final String OUTSIDE_CLICK = "outsideClick";
    public static final String ANCHOR_CLICK = "anchorClick";

    //Actions to update the public methods
    public static final String OUTSIDE_CLICK_ACTION_TYPE = "outside_click";
    public static final String BUTTON_CLICK_ACTION_TYPE = "button_click";


    //Action types for project start
    public static final String ARROW = "arrow";
    public static final String SWIPE = "swipe";


    //carousel
    public static final String FORWARD = "forward";
    public static final String BACKWARD = "backward";
    public static final String SWIPE_DIRECTION = "string.swipe_direction";
    public static final String RIGHT = "right";
    public static final String LEFT = "left";
    /**
     * Previous and current slides are each described by a string. id key and an int. index key.
     */
    public static final String PREVIOUS_SLIDE_ID = "string.previous_slide_id";
    public static final String PREVIOUS_SLIDE_INDEX = "int.previous_slide_index";
    public static final String CURRENT_SLIDE_ID = "string.current_slide_id";
    public static final String CURRENT_SLIDE_INDEX = "int.current_slide_index";
    public static final String ARROW_DIRECTION = "string.arrow_direction";

    public static final String ELEMENT = "string.element";

    //project start and step events
    public static final String STEP = "step";
    /**
     * STEP, START and LANGUAGE_PANEL are unprefixed words, and each has its own loaded, animation
     * started, animation completed and render completed event below; carousel slides add a render
     * completed event of their own.
     */
    public static final String START = "start";
    public static final String LANGUAGE_PANEL = "language_panel";
    public static final String ON_PROJECT_START_LOADED = "on_project_start_loaded";
    public static final String ON_PROJECT_STEP_LOADED = "on_project_step_loaded";
    public static final String ON_LANGUAGE_PANEL_LOADED = "on_language_panel_loaded";
    public static final String TYPE = "string.type";
    public static final String RENDER = "render";
    /**
     * PAGE_WIDTH and PAGE_HEIGHT are int. keys like DEVICE_WIDTH and DEVICE_HEIGHT, but they are
     * separate keys with different text.
     */
    public static final String PAGE_WIDTH = "int.page_width";
    public static final String PAGE_HEIGHT = "int.page_height";
    public static final String ON_PROJECT_START_ANIMATION_STARTED = "on_project_start_animation_started";
    public static final String ON_PROJECT_STEP_ANIMATION_STARTED = "on_project_step_animation_started";
    public static final String ON_LANGUAGE_PANEL_ANIMATION_STARTED = "on_language_panel_animation_started";
    public static final String ON_PROJECT_START_ANIMATION_COMPLETED = "on_project_start_animation_completed";
    public static final String ON_PROJECT_STEP_ANIMATION_COMPLETED = "on_project_step_animation_completed";
    public static final String ON_LANGUAGE_PANEL_ANIMATION_COMPLETED = "on_language_panel_animation_completed";
    public static final String ON_PROJECT_START_RENDER_COMPLETED = "on_project_start_render_completed";
    public static final String ON_PROJECT_STEP_RENDER_COMPLETED = "on_project_step_render_completed";
    public static final String ON_LANGUAGE_PANEL_RENDER_COMPLETED = "on_language_panel_render_completed";
    public static final String ON_CAROUSEL_SLIDE_RENDER_COMPLETED = "on_carousel_slide_render_completed";

    /**
     * All four element edges are int. keys.
     */
    public static final String ELEMENT_TOP = "int.element_top";
    public static final String ELEMENT_BOTTOM = "int.element_bottom";
    public static final String ELEMENT_LEFT = "int.element_left";
    public static final String ELEMENT_RIGHT = "int.element_right";
    /**
     * CAROUSEL is fully upper case, as are MOBILE_SDK_LOGS and MOBILE, unlike the other unprefixed
     * values in this class.
     */
    public static final String CAROUSEL = "CAROUSEL";

    //======================context data keys end======================


    public static final int ALL_LOGS = 100;
    /**
     * The log-level codes are distinct ints spaced 100 apart, from ALL_LOGS at 100 to NFR_LOGS at
     * 700; as plain int constants they compare with == and can be stored as numbers.
     */
    public static final int DEBUG_LOGS = 200;
    public static final int WARNING_LOGS = 300;
    public static final int PERFORMANCE_LOGS = 400;
    public static final int ERROR_LOGS = 500;
    public static final int INFO_LOGS = 600;
    public static final int NFR_LOGS = 700;

    //----------------------------------------------------------
    // Json Keys
    //----------------------------------------------------------
    //-------------------- Header Section----------------------
    public static final String USER = "user";
    /**
     * USER and PLATFORM, like the JSON field names that follow, have no type prefix, unlike the
     * context-data keys above.
     */
    public static final String PLATFORM = "platform";

    //-------------------- KaLogger Section----------------------
    public static final String LEVEL = "level";
    public static final String MODULE = "module";
    public static final String MESSAGE = "message";

    //-------------------- Log Section--------------------------
    public static final String ENT_ID = "ent_id";
    /**
     * These id field names use underscores and no type prefix, like the other JSON keys in this
     * part.
     */
    public static final String ORG_ID = "org_id";
    public static final String UNQ_ID = "unq_id";
    public static final String ON_ID = "on_id";
    public static final String MESSAGE_ID = "message_id";

    //------------log data-----------------
    public static final String LOG_DATA = "log_data";

    /**
     * MOBILE_SDK_LOGS and MOBILE are fully upper-case values.
     */
    public static final String MOBILE_SDK_LOGS = "MOBILE_SDK_LOGS";
    public static final String MOBILE = "MOBILE";
    public static final String EMPTY_STRING = "";
}
