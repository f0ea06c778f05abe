/*
 * Keeps the SDK's persistent state in Android SharedPreferences: identifiers, configuration JSON,
 * response headers, user properties, session timings, offline sync lists and downloaded segment
 * paths. init must run once before getInstance, which otherwise throws. The constructor opens
 * seven named private preference files and one editor for each of five of them, and every save,
 * remove or clear helper applies at once through one of those shared editors. Reads return the
 * caller's default when a key is missing or holds another type. JSON values are stored as strings
 * and parsed again on read, giving null when absent or unparsable.
 */
package is.leap.android;

import android.content.Context;
import android.content.SharedPreferences;

import is.leap.android.core.Logger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeapSharedPref {
    /**
     * These three handles are static but are assigned in the constructor, so each new instance
     * reassigns them; the static getters expose them without going through getInstance.
     */
    public static SharedPreferences analyticsSharedPref;
    public static SharedPreferences surveyAnalyticsSharedPref;
    public static SharedPreferences selfHostingSegmentSharedPref;
    public final SharedPreferences leapSharedPref;
    public final SharedPreferences userProfileSharedPref;
    public final SharedPreferences propertySharedPref;
    /**
     * No editor is opened for this store or for the user profile store; in this class the dev mode
     * store is only read.
     */
    public final SharedPreferences devModeSharedPref;
    /**
     * Each editor is created once in the constructor and reused for every write to its store; the
     * helpers call apply after each put, so edits are never left pending on an editor.
     */
    public final SharedPreferences.Editor analyticsEditor;
    public final SharedPreferences.Editor surveyAnalyticsEditor;
    public final SharedPreferences.Editor segmentEditor;
    public final SharedPreferences.Editor leapEditor;
    public final SharedPreferences.Editor propertyEditor;

    public static LeapSharedPref instance;



    /**
     * The preference handles must be assigned before the editors are opened, because each open or
     * get editor method calls edit() on the matching field and would dereference null if the order
     * were swapped.
     */
    public LeapSharedPref(Context mContext) {
        this.leapSharedPref = mContext.getSharedPreferences("leap_shared_pref", Context.MODE_PRIVATE);
        this.userProfileSharedPref = mContext.getSharedPreferences("leap_user_profile_shared_pref", Context.MODE_PRIVATE);
        analyticsSharedPref = mContext.getSharedPreferences("leap_analytics_shared_pref", Context.MODE_PRIVATE);
        surveyAnalyticsSharedPref = mContext.getSharedPreferences("survey_analytics_shared_pref", Context.MODE_PRIVATE);
        selfHostingSegmentSharedPref = mContext.getSharedPreferences("leap_self_hosting_segment_shared_pref", Context.MODE_PRIVATE);
        this.propertySharedPref = mContext.getSharedPreferences("leap_property_shared_pref", Context.MODE_PRIVATE);
        this.devModeSharedPref = mContext.getSharedPreferences("leap_dev_mode_shared_pref", Context.MODE_PRIVATE);
        leapEditor = openLeapEditor();
        propertyEditor = openPropertyEditor();
        analyticsEditor = getAnalyticsEditor();
        surveyAnalyticsEditor = openSurveyAnalyticsEditor();
        segmentEditor = openSegmentEditor();
    }

    /**
     * synchronized plus the null check make later calls no-ops, so the Context passed on the first
     * call is the one whose files are used for the life of the process.
     */
    public static synchronized void init(Context mContext) {
        if (instance == null) {
            instance = new LeapSharedPref(mContext);
        }
    }

    /**
     * Fails fast with a RuntimeException instead of returning null when init has not run yet.
     */
    public static synchronized LeapSharedPref getInstance() {
        if (null == instance) {
            throw new RuntimeException("Make sure to call init at-least once.");
        }
        return instance;

    }


    /**
     * apply updates the in-memory preferences immediately and writes to disk asynchronously, so a
     * read straight after a save sees the new value.
     */
    public void save(SharedPreferences.Editor editor, final String key, final long value) {
        editor.putLong(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, final String key, final float value) {
        editor.putFloat(key, value).apply();

    }

    /**
     * Stores the object's JSON text under the key; value must be non-null since toString is called
     * on it, and parseJsonObject turns the text back into an object.
     */
    public final void saveJsonObject(SharedPreferences.Editor editor, final String key, final JSONObject value) {
        save(editor, key, value.toString());
    }

    public final void saveInt(SharedPreferences.Editor editor, final String key, final int value) {
        editor.putInt(key, value).apply();
    }

    public final void saveBoolean(SharedPreferences.Editor editor, final String key, final boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, final String key, Set<String> value) {
        editor.putStringSet(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, final String key, final String value) {
        editor.putString(key, value).apply();
    }

    public void remove(SharedPreferences.Editor editor, final String key) {
        editor.remove(key).apply();
    }

    public void clear(SharedPreferences.Editor editor) {
        editor.clear().apply();
    }

    /**
     * getLong throws ClassCastException when the key holds another type, for example an int
     * written by saveInt; the catch turns that, or any other failure, into defaultValue. The other
     * read helpers below follow the same pattern.
     */
    public long readLong(SharedPreferences sharedPref, final String key, final long defaultValue) {
        try {
            return sharedPref.getLong(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final int readInt(SharedPreferences sharedPref, final String key, final int defaultValue) {
        try {
            return sharedPref.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final boolean readBoolean(SharedPreferences sharedPref, final String key, final boolean defaultValue) {
        try {
            return sharedPref.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Callers in this class pass null as the default, so their getters return null until a value
     * has been saved.
     */
    public final String readString(SharedPreferences sharedPref, final String key, final String defaultValue) {
        try {
            return sharedPref.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public float readFloat(SharedPreferences sharedPref, final String key, final float defaultValue) {
        try {
            return sharedPref.getFloat(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final SharedPreferences.Editor openLeapEditor() {
        return leapSharedPref.edit();
    }

    public SharedPreferences getUserProfileSharedPref() {
        return userProfileSharedPref;
    }

    public final SharedPreferences.Editor openPropertyEditor() {
        return propertySharedPref.edit();
    }

    public void saveLeapUniqueID(String leapUID) {
        save(leapEditor, "leap_id", leapUID);
    }

    /**
     * Returns null until saveLeapUniqueID has run, and again after clearLeapID.
     */
    public String getLeapUID() {
        return readString(leapSharedPref, "leap_id", null);
    }

    public void setFlowSelectedFirstTime(boolean flowSelectedFirstTime) {
        saveBoolean(leapEditor, "is_flow_selected_first_time", flowSelectedFirstTime);
    }

    /**
     * The key is the prefix with the project id appended directly, with no separator: projectID
     * "p42" gives "leap_configurationp42". logout depends on this shared prefix to find these
     * keys.
     */
    public void saveLeapProjectConfiguration(String projectID, String configStr) {
        save(leapEditor, String.format("%s%s", "leap_configuration", projectID), configStr);
    }

    public void saveLeapConfiguration(String configStr) {
        save(leapEditor, "leap_configuration", configStr);
    }

    public JSONObject getLeapProjectConfiguration(String projectID) {
        return parseJsonObject(readString(leapSharedPref, String.format("%s%s", "leap_configuration", projectID), null));
    }

    public JSONObject getLeapConfiguration() {
        return parseJsonObject(readString(leapSharedPref, "leap_configuration", null));
    }

    /**
     * Removes only the global configuration key; per-project keys built with the same prefix stay
     * until clearProjectIdConfig or logout.
     */
    public void  clearLeapConfig(){
        leapEditor.remove("leap_configuration").apply();
    }

    public void clearProjectIdConfig(String projectId) {
        leapEditor.remove(String.format("%s%s", "leap_configuration", projectId)).apply();
    }

    public void saveConfigResponseHeaders(JSONObject configResponseHeaders) {
        saveJsonObject(leapEditor, "config_response_headers", configResponseHeaders);
    }

    public void clearConfigResponseHeaders() {
        remove(leapEditor, "config_response_headers");
    }

    public JSONObject getConfigResponseHeaders() {
        return parseJsonObject(readString(leapSharedPref, "config_response_headers", null));
    }

    /**
     * Returns null both for a missing value and for text that is not a JSON object, so callers
     * cannot tell the two cases apart.
     */
    public final JSONObject parseJsonObject(String rawJson) {
        try {
            return rawJson == null ? null : new JSONObject(rawJson);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setClientAppLocale(String clientAppLocale) {
        save(leapEditor, "client_app_locale", clientAppLocale);
    }

    public String getClientAppLocale() {
        return readString(leapSharedPref, "client_app_locale", null);
    }

    public static SharedPreferences getAnalyticsSharedPref() {
        return analyticsSharedPref;
    }

    public SharedPreferences.Editor getAnalyticsEditor() {
        return analyticsSharedPref.edit();
    }

    /**
     * Clears the main, analytics, property and survey analytics stores; the user profile, segment
     * and dev mode stores are left untouched.
     */
    public void clearAll() {
        clear(leapEditor);
        clear(analyticsEditor);
        clear(propertyEditor);
        clear(surveyAnalyticsEditor);
    }

    public static SharedPreferences getSurveyAnalyticsSharedPref() {
        return surveyAnalyticsSharedPref;
    }

    public final SharedPreferences.Editor openSurveyAnalyticsEditor() {
        return surveyAnalyticsSharedPref.edit();
    }

    public final SharedPreferences.Editor openSegmentEditor() {
        return selfHostingSegmentSharedPref.edit();
    }

    public void setSelfHostedBaseUrl(String selfHostedBaseUrl) {
        save(leapEditor, "self_hosted_base_url", selfHostedBaseUrl);
    }

    public String getSelfHostedBaseUrl() {
        return readString(leapSharedPref, "self_hosted_base_url", null);
    }

    public void setAPIKey(String apiKey) {
        save(leapEditor, "leap_api_key", apiKey);
    }

    public String getLeapApiKey() {
        return readString(leapSharedPref, "leap_api_key", null);
    }

    public void saveCustomProps(String configStr) {
        save(propertyEditor, "leap_custom_user_properties", configStr);
    }

    public String getLeapCustomProperties() {
        return readString(propertySharedPref, "leap_custom_user_properties", null);
    }


    public void saveDeviceLanguage(String deviceLanguage) {
        save(propertyEditor, "deviceLanguage", deviceLanguage);
    }

    public String getDeviceLanguage() {
        return readString(propertySharedPref, "deviceLanguage", null);
    }


    /**
     * getSessionCount falls back to 0 rather than -1, so a count that was never saved reads as
     * zero sessions.
     */
    public void saveSessionCount(int sessionCount) {
        saveInt(propertyEditor, "sessionCount", sessionCount);
    }

    public int getSessionCount() {
        return readInt(propertySharedPref, "sessionCount", 0);
    }

    public void saveLastSessionOnPauseTime(long timeMillis) {
        save(propertyEditor, "timeElapsedSinceLastSession", timeMillis);
    }

    public long getLastSessionOnPauseTime() {
        // -1 is the "never saved" value. Stored values are epoch milliseconds.
        return readLong(propertySharedPref, "timeElapsedSinceLastSession", -1L);
    }

    public void saveFirstSessionTimeStamp(long timeMillis) {
        save(propertyEditor, "timeElapsedSinceFirstSession", timeMillis);
    }

    /**
     * Returns -1 when no first session time has been saved, matching the convention of the pause
     * time getter.
     */
    public long getFirstSessionTime() {
        return readLong(propertySharedPref, "timeElapsedSinceFirstSession", -1L);
    }


    public void clearCustomProperties() {
        Logger.e("Clearing custom properties from prefs");
        remove(propertyEditor, "leap_custom_user_properties");
    }

    public void clearDefaultProperties() {
        Logger.e("Clearing propertySharedPref");
        clear(propertyEditor);
    }

    public void saveTotalTimeSpentOnApp(long timeElapsed) {
        save(propertyEditor, "totalTimeSpentOnAppInSession", timeElapsed);
    }

    /**
     * The long result is boxed to Long, so it is never null; the -1 default still marks an unsaved
     * total.
     */
    public Long getTotalTimeSpentOnApp() {
        return readLong(propertySharedPref, "totalTimeSpentOnAppInSession", -1L);
    }

    public void saveDeviceLanguageCode(String deviceLanguageCode) {
        save(propertyEditor, "deviceLanguageCode", deviceLanguageCode);
    }

    public String getDeviceLanguageCode() {
        return readString(propertySharedPref, "deviceLanguageCode", null);
    }

    public void clearLeapSharedPref() {
        clear(leapEditor);
    }

    /**
     * deploymentIds must be non-null; each id's "dep_id_proj_param_" key is removed with its own
     * apply.
     */
    public void removeDeploymentProjectParams(List<String> deploymentIds) {
        for (String deploymentId : deploymentIds) {
            removeDeploymentProjectParam(deploymentId);
        }
    }

    /**
     * The list is stored as JSON array text: ["d1","d2"] is saved as the string ["d1","d2"] and
     * parsed back by getOfflineSyncList.
     */
    public void saveOfflineSyncList(List<String> deploymentIDs) {
        JSONArray jsonArray = new JSONArray(deploymentIDs);
        save(leapEditor, "offline_sync_list", jsonArray.toString());
    }

    public List<String> getOfflineSyncList() {
        String rawOfflineSyncList;
        // Returns null both when nothing was saved and when the stored text is not a valid JSON
        // array.
        if((rawOfflineSyncList = readString(leapSharedPref, "offline_sync_list", null)) == null) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(rawOfflineSyncList);
            return JsonUtils.toStringList(jsonArray);
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveDeploymentProjectParam(String deploymentId, JSONObject projectParamJson) {
        // The key is the prefix plus the deployment id, so deployment "d1" is stored under
        // "dep_id_proj_param_d1".
        saveJsonObject(leapEditor, "dep_id_proj_param_" + deploymentId, projectParamJson);
    }

    public JSONObject getDeploymentProjectParam(String deploymentId) {
        String deployParamStr = readString(leapSharedPref, "dep_id_proj_param_" + deploymentId, null);
        if(deployParamStr== null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(deployParamStr);
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    public final void removeDeploymentProjectParam(String deploymentId) {
        remove(leapEditor, "dep_id_proj_param_" + deploymentId);
    }

    public void resetOfflineProjectList() {
        remove(leapEditor, "offline_sync_list");
    }

    /**
     * Per-project header keys share the "project_cf_res_headers_" prefix, which logout uses to
     * remove all of them at once.
     */
    public void saveProjectConfigResponseHeaders(String projectJSONId, JSONObject headerMap) {
        saveJsonObject(leapEditor,"project_cf_res_headers_" + projectJSONId, headerMap);
    }

    public void clearProjectConfigResponseHeaders(String projectJsonId) {
        remove(leapEditor,"project_cf_res_headers_" + projectJsonId);
    }

    public JSONObject getProjectConfigResponseHeaders(String projectJSONId) {
        String rawProjectHeaders = readString(leapSharedPref, "project_cf_res_headers_" + projectJSONId, null);
        return parseJsonObject(rawProjectHeaders);
    }

    public void saveOfflineProjectConfigResponseHeaders(JSONObject headerMap) {
        saveJsonObject(leapEditor,"offline_project_cf_res_headers", headerMap);
    }

    public JSONObject getOfflineProjectConfigResponseHeaders() {
        String rawProjectHeaders = readString(leapSharedPref, "offline_project_cf_res_headers", null);
        return parseJsonObject(rawProjectHeaders);
    }

    /**
     * The map is stored as a JSON object string in the segment store, so {"seg1" -> "/files/a"}
     * becomes {"seg1":"/files/a"}; clearAll does not clear this store.
     */
    public void saveDownloadedConfigPathMap(Map<String, String> segmentPaths) {
        JSONObject jsonObject = new JSONObject(segmentPaths);
        save(segmentEditor, "downloaded_segment_path_list", jsonObject.toString());
    }

    /**
     * Returns null when nothing was saved or the stored text is not a JSON object; otherwise the
     * JSON object is converted back to a map.
     */
    public Map<String, String> getConfigPathMap() {
        String rawSegmentList;
        if((rawSegmentList = readString(selfHostingSegmentSharedPref, "downloaded_segment_path_list", null)) == null){
            return null;
        }
        try {
            JSONObject jsonObject= new JSONObject(rawSegmentList);
            return JsonUtils.toStringMap(jsonObject);
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveDownloadedProjectConfigPathMap(Map<String, String> segmentPaths) {
        JSONObject jsonObject = new JSONObject(segmentPaths);
        save(segmentEditor, "downloaded_segment_project_path_list", jsonObject.toString());
    }

    public Map<String, String> getProjectConfigPathMap() {
        String rawSegmentList;
        if((rawSegmentList = readString(selfHostingSegmentSharedPref, "downloaded_segment_project_path_list", null)) == null){
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(rawSegmentList);
            return JsonUtils.toStringMap(jsonObject);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Only ever writes true; the flag returns to false only when clearLeapID removes the key or
     * the main store is cleared.
     */
    public void setUniqueIdByClient() {
        saveBoolean(leapEditor, "uniqueIdSetByClient", true);
    }

    public boolean isUniqueIdSetByClient() {
        return readBoolean(leapSharedPref, "uniqueIdSetByClient", false);
    }

    /**
     * Removes the identifier and the client-set flag together, so isUniqueIdSetByClient reports
     * false once the id is gone. The log line prints the cached id before removal.
     */
    public void clearLeapID() {
        Logger.e("Clearing Leap UID from prefs: " + LeapCoreCache.leapUniqueId);
        leapEditor.remove("leap_id").apply();
        leapEditor.remove("uniqueIdSetByClient").apply();
    }


    public String getDevModeApiKey() {
        return readString(devModeSharedPref, "dev_mode_leap_api_key", null);
    }

    public String getDevModeBaseUrl() {
        return readString(devModeSharedPref, "dev_mode_base_url", null);
    }

    public boolean isDevModeEnabled() {
        return readBoolean(devModeSharedPref, "dev_mode_enabled", false);
    }

    public String getDevModeCustomProperties() {
        return readString(devModeSharedPref, "dev_mode_custom_properties", null);
    }

    /**
     * Removes the global configuration and headers explicitly, then scans a snapshot of all keys
     * in the main store. It drops per-project configurations, per-project response headers and the
     * offline headers. Identifiers, locale, API key and offline sync list stay.
     */
    public void logout() {
        clearLeapConfig();
        clearConfigResponseHeaders();
        // Removals go through the editor rather than the returned set, so the loop only reads the
        // key set while it runs.
        Set<String> allKeys = leapSharedPref.getAll().keySet();
        for (String key : allKeys) {
            // This prefix also matches the global "leap_configuration" key, which is removed
            // explicitly above anyway, as well as every "leap_configuration" plus project id key.
            if (key.startsWith("leap_configuration")) {
                leapEditor.remove(key).apply();
            }
            if (key.startsWith("project_cf_res_headers_")) {
                leapEditor.remove(key).apply();
            }
            if (key.startsWith("offline_project_cf_res_headers")) {
                leapEditor.remove(key).apply();
            }
        }
    }

    /**
     * A null listener is ignored; the listener is notified only for changes to the main store, not
     * to the other preference files.
     */
    public void registerSharedPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener == null || leapSharedPref == null) {
            return;
        }

        leapSharedPref.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unRegisterSharedPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener == null || leapSharedPref == null) {
            return;
        }

        leapSharedPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns false when the key has never been written.
     */
    public boolean isLogRecordingEnabled() {
        if(leapSharedPref == null) {
            return false;
        }

        return leapSharedPref.getBoolean("should_record_logs_in_db", false);
    }

    /**
     * The creator's projects screen reads this key: {"userStates": {leapId: userData}}.
     */
    public void saveUserState(String leapId, JSONObject userData) throws JSONException {
        // The whole "userState" value is replaced on each call, so only the last leapId saved is
        // present: saving "a" then "b" leaves {"userStates":{"b":...}}.
        JSONObject userStates = new JSONObject().put(leapId, userData);
        saveJsonObject(leapEditor, "userState", new JSONObject().put("userStates", userStates));
    }
}
