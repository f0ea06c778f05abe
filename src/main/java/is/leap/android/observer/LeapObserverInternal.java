/*
 * Turns SDK event maps into log events and passes those allowed by a level filter to an
 * ObserverSender. The constructor first runs init, which stores the API key and id, starts the
 * shared background thread and shared preferences, and fills commonKeyValues with session, id,
 * version and device values. It can also replay stored events through the sender. It then rebuilds
 * the static table that maps event names to log levels. sendEvent merges each caller map with
 * commonKeyValues and wraps the result in an ObserverEvent whose level comes from that table. The
 * event is handed to the sender only when the cached log types allow that level or the caller
 * forces it.
 */
package is.leap.android.observer;

import android.app.Application;

import is.leap.android.observer.api.http.ThreadExecutor;
import is.leap.android.observer.data.ObserverCache;
import is.leap.android.observer.data.ObserverSender;
import is.leap.android.observer.data.model.ObserverEvent;
import is.leap.android.observer.internal.LeapObserverSharedPref;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LeapObserverInternal {
    /**
     * Created in init and used both for the start-up replay and for every event accepted by
     * sendEvent.
     */
    private ObserverSender observerSender;

    List<String> activeQueue;
    List<String> passiveQueue;
    Application mApp;
    /**
     * A ConcurrentHashMap, which rejects null keys and values. Every deviceInfoMap entry,
     * sessionId, leapId and sdkVersionName must therefore be non-null, or init throws
     * NullPointerException.
     */
    Map<String, Object> commonKeyValues;
    private String apiKey;
    private String leapId;

    /**
     * Static, so all instances share one table, and each new instance replaces it with a fresh
     * copy after its init finishes.
     */
    private static Map<String, Integer> eventNameLogLevelMap = null;

    public LeapObserverInternal(Application app, String leapId, String sessionId, Map<String, Object> deviceInfoMap, String sdkVersionName, int sdkVersionCode, String apiKey) {
        init(app, leapId, sessionId, deviceInfoMap, sdkVersionName, sdkVersionCode, apiKey);

        // The table is built with a double-brace initializer, which makes an anonymous HashMap
        // subclass. Any event name not listed here gets level 500 from
        // extractLogLevelFromEventLogMap.
        eventNameLogLevelMap = new HashMap<String, Integer>() {{
            put("on_sdk_started", Constants.INFO_LOGS);
            put("on_sdk_started_with_properties",Constants.INFO_LOGS);
            put("on_embed_project_called",Constants.INFO_LOGS);
            put("on_set_app_locale_called",Constants.INFO_LOGS);
            put("on_logout_called",Constants.INFO_LOGS);
            put("on_set_unique_user_id_called",Constants.INFO_LOGS);
            put("on_user_properties_flush_called",Constants.INFO_LOGS);
            put("on_config_download_started",Constants.INFO_LOGS);
            put("on_config_download_completed",Constants.INFO_LOGS);
            put("on_asset_download_started",Constants.DEBUG_LOGS);
            put("on_asset_download_completed",Constants.DEBUG_LOGS);
            put("on_screen_capture_started",Constants.INFO_LOGS);
            put("on_screen_capture_completed",Constants.INFO_LOGS);
            put("on_log_file_upload_started",Constants.INFO_LOGS);
            put("on_log_file_upload_completed",Constants.INFO_LOGS);
            put("on_preview_config_download_started",Constants.INFO_LOGS);
            put("on_preview_config_download_completed",Constants.INFO_LOGS);
            put("on_no_page_detected",Constants.DEBUG_LOGS);
            put("on_page_detected",Constants.DEBUG_LOGS);
            put("on_step_detected",Constants.INFO_LOGS);
            put("on_no_step_detected",Constants.INFO_LOGS);
            put("on_no_project_detected",Constants.INFO_LOGS);
            put("on_project_detected",Constants.INFO_LOGS);
            put("on_identifier_not_matched",Constants.DEBUG_LOGS);
            put("on_identifier_matched",Constants.DEBUG_LOGS);
            put("on_device_orientation_changed",Constants.DEBUG_LOGS);
            put("on_activity_resume",Constants.DEBUG_LOGS);
            put("on_activity_pause",Constants.DEBUG_LOGS);
            put("on_context_detection_started",Constants.DEBUG_LOGS);
            put("on_context_detection_stopped",Constants.DEBUG_LOGS);
            put("on_button_action_performed",Constants.INFO_LOGS);
            put("on_project_start_opt_in_action_performed",Constants.INFO_LOGS);
            put("on_close_button_action_performed",Constants.INFO_LOGS);
            put("on_project_start_dismiss_action_performed",Constants.INFO_LOGS);
            put("on_outside_click_action_performed",Constants.INFO_LOGS);
            put("on_anchor_click_action_performed",Constants.INFO_LOGS);
            put("on_project_step_end_flow_action_performed",Constants.INFO_LOGS);
            put("on_project_step_external_link_redirection_action_performed",Constants.INFO_LOGS);
            put("on_project_step_deep_link_redirection_action_performed",Constants.INFO_LOGS);
            put("on_project_start_external_link_redirection_action_performed",Constants.INFO_LOGS);
            put("on_project_start_deep_link_redirection_action_performed",Constants.INFO_LOGS);
            put("on_project_step_next_action_performed",Constants.INFO_LOGS);
            put("on_project_success_action_performed",Constants.INFO_LOGS);
            put("on_carousel_arrow_action_performed",Constants.INFO_LOGS);
            put("on_carousel_swipe_action_performed",Constants.INFO_LOGS);
            put("on_project_preview_started",Constants.INFO_LOGS);
            put("on_project_preview_cancelled",Constants.INFO_LOGS);
            put("on_project_selection_action_performed",Constants.INFO_LOGS);
            put("on_project_start_loaded",Constants.DEBUG_LOGS);
            put("on_project_step_loaded",Constants.DEBUG_LOGS);
            put("on_language_panel_loaded",Constants.DEBUG_LOGS);
            put("on_project_start_animation_started",Constants.DEBUG_LOGS);
            put("on_project_step_animation_started",Constants.DEBUG_LOGS);
            put("on_language_panel_animation_started",Constants.DEBUG_LOGS);
            put("on_project_start_animation_completed",Constants.DEBUG_LOGS);
            put("on_project_step_animation_completed",Constants.DEBUG_LOGS);
            put("on_language_panel_animation_completed",Constants.DEBUG_LOGS);
            put("on_project_start_render_completed",Constants.INFO_LOGS);
            put("on_project_step_render_completed",Constants.INFO_LOGS);
            put("on_language_panel_render_completed",Constants.INFO_LOGS);
            put("on_carousel_slide_render_completed",Constants.INFO_LOGS);
        }};
    }

    /**
     * Reads the id, event name and session id from the merged map. The id and session id always
     * come from commonKeyValues, but the event name must be in the caller's map, or toString on
     * null throws. Every event gets a new random UUID.
     */
    private static ObserverEvent getObserverEvent(Map<String, Object> newEventMap, JSONObject logData){
        return new ObserverEvent(newEventMap.get("string.leap_id").toString(),
                "MOBILE",
                extractLogLevelFromEventLogMap(newEventMap.get("string.event_name").toString()),
                "MOBILE_SDK_LOGS",
                newEventMap.get("string.event_name").toString(),
                "",
                "",
                newEventMap.get("string.session_id").toString(),
                "",
                UUID.randomUUID().toString(),
                logData);
    }

    /**
     * Example: "on_page_detected" returns Constants.DEBUG_LOGS, and an unlisted name such as
     * "custom_event" returns 500.
     */
    private static int extractLogLevelFromEventLogMap(String eventName){
        if(eventNameLogLevelMap.containsKey(eventName)){
            return eventNameLogLevelMap.get(eventName);
        }else {
            return 500;
        }
    }

    public void sendEvent(Map<String, Object> event, boolean shouldForceSendLogs) {
        // Locking on the instance means concurrent callers merge, build and queue one event at a
        // time.
        synchronized (this) {
            Map<String, Object> newEventMap = new HashMap<>(event);
            // Common values are copied in last, so they replace caller keys with the same name.
            // For example, a caller's "string.session_id" is replaced by the session id given at
            // construction.
            newEventMap.putAll(commonKeyValues);
            // The full merged map, caller and common keys together, becomes the event's log data.
            JSONObject jsonObject = new JSONObject(newEventMap);
            ObserverEvent observerEvent = getObserverEvent(newEventMap, jsonObject);
            JSONObject eventJson = observerEvent.toJson();

            try {
                // A null log-type list blocks sending even when shouldForceSendLogs is true,
                // because that null check runs before shouldSendEventLog is reached.
                if(eventJson != null && ObserverCache.getLogTypes() != null && shouldSendEventLog(shouldForceSendLogs, observerEvent.getLevel())){
                        observerSender.addEvent(eventJson, apiKey, leapId);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Checks run in this order: forced, then empty types, then ALL, then the exact level. Example:
     * if the cached types hold only Constants.INFO_LOGS, an event at Constants.DEBUG_LOGS is
     * rejected unless forced.
     */
    private boolean shouldSendEventLog(boolean shouldForceSendLogs, int eventLogLevel){
        if(shouldForceSendLogs){
            return true;
        }

        if(ObserverCache.getLogTypes() == null || ObserverCache.getLogTypes().isEmpty()){
            return false;
        }

        // Check of ALL
        if(ObserverCache.getLogTypes().contains(Constants.ALL_LOGS)){
            return true;
        }

        return ObserverCache.getLogTypes().contains(eventLogLevel);
    }

    private void init(Application app, String leapId, String sessionId, Map<String, Object> deviceInfoMap, String sdkVersionName, int sdkVersionCode, String apiKey) {
        this.apiKey = apiKey;
        // Starts a new handler thread each time an instance is constructed.
        ThreadExecutor.init();
        this.leapId = leapId;
        this.mApp = app;

        // Preferences are initialized before the sender is created and before the replay call
        // below.
        LeapObserverSharedPref.init(app);
        observerSender = new ObserverSender();
        commonKeyValues = new ConcurrentHashMap<>();
        commonKeyValues.putAll(deviceInfoMap);
        commonKeyValues.put("string.session_id", sessionId);
        commonKeyValues.put("string.leap_id", leapId);
        commonKeyValues.put("string.sdk_version_name", sdkVersionName);
        commonKeyValues.put("int.sdk_version_code", sdkVersionCode);
        commonKeyValues.put("int.detailed_analytics_version", 1);

        // Stored events are replayed only when both the API key and the id are non-null.
        if(this.apiKey != null && this.leapId != null){
            observerSender.sendEventsInSharedPrefs(this.apiKey, this.leapId);
        }
    }

    /**
     * After this runs, each dimension key holds exactly the given int. An existing Integer that
     * already matches is left in place, and any other value is overwritten.
     */
    public void saveDeviceDimensions(int deviceWidth, int deviceHeight) {
        // Returns early when commonKeyValues is null, so nothing is stored.
        if (commonKeyValues == null) return;
        Object deviceWidthObj = commonKeyValues.get("int.device_width");
        if (deviceWidthObj == null) {
            commonKeyValues.put("int.device_width", deviceWidth);
        } else {
            try {
                // Casting to int goes through Integer. A stored value of another type, such as a
                // Long, throws ClassCastException and falls to the overwrite in the catch.
                int deviceWidthInt = (int) deviceWidthObj;
                if (deviceWidthInt != deviceWidth) {
                    commonKeyValues.put("int.device_width", deviceWidth);
                }
            } catch (ClassCastException ex) {
                commonKeyValues.put("int.device_width", deviceWidth);
            }
        }

        Object deviceHeightObj = commonKeyValues.get("int.device_height");
        if (deviceHeightObj == null) {
            commonKeyValues.put("int.device_height", deviceHeight);
        } else {
            try {
                int deviceHeightInt = (int) deviceHeightObj;
                if (deviceHeightInt != deviceHeight) {
                    commonKeyValues.put("int.device_height", deviceHeight);
                }
            } catch (ClassCastException ex) {
                commonKeyValues.put("int.device_height", deviceHeight);
            }
        }
    }

    /**
     * Affects only later sendEvent calls. The replay done in init has already used the old key.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setLoggerConfig(JSONObject loggerConfig) {
        // A null config is ignored, and the cached config stays as it was.
        if(loggerConfig != null){
            ObserverCache.setLoggerConfig(loggerConfig);
        }
    }
}
