/*
 * Persists SDK state in four private Android SharedPreferences files: a main file holding the ID,
 * API key, cached configurations, per-discovery and per-assist counters and JSON flag maps; an
 * analytics file exposed through a static getter; a file of disabled experiences keyed by
 * deployment ID; and a property file of session counts, languages and timestamps. init builds one
 * process-wide instance, and getInstance returns it or throws if init has not run. Most writes go
 * through typed save helpers that call apply on an editor created once per file. Most reads go
 * through helpers that return a default when the key is missing or the read throws. Flag maps are
 * kept as JSON strings and rebuilt into SparseBooleanArray or Map objects through JSONUtil.
 */
package is.leap.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import is.leap.android.core.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapSharedPref {
    /**
     * Name of the main preferences file; most constants below are keys inside it, and several are
     * prefixes joined to a discovery, assist or project ID.
     */
    private static final String LEAP_SHARED_PREF = "leap_shared_pref";
    private static final String LEAP_ID = "leap_id";
    /**
     * Name of the analytics file, which this class only opens, clears and hands out through
     * getAnalyticsSharedPref.
     */
    private static final String LEAP_ANALYTICS_CACHE = "leap_analytics_shared_pref";
    private static final String IS_FLOW_SELECTED_FIRST_TIME = "is_flow_selected_first_time";
    /**
     * Used alone as the key of the global configuration, and as a prefix with the project ID
     * appended directly, with no separator, for each per-project configuration.
     */
    private static final String LEAP_CONFIGURATION = "leap_configuration";
    private static final String DISCOVERY_PER_APP_FREQUENCY = "discovery_per_app_frequency";
    private static final String N_SESSION_FREQUENCY = "n_session_frequency";
    private static final String N_DISMISSED_BY_USER = "n_dismissed_by_user";
    private static final String CONFIG_RESPONSE_HEADERS = "config_response_headers";
    private static final String IS_LANGUAGE_SELECTED = "is_language_selected";
    private static final String FLOW_DISCOVERED = "flow_discovered";
    private static final String FLOW_COMPLETED = "flow_completed";
    private static final String PROJECT_COMPLETED = "project_completed";
    private static final String DISCOVERY_DISMISSED_BY_USER = "discovery_dismiss_by_user";
    private static final String N_SESSION_ASSIST_FREQUENCY = "n_session_assist_frequency";
    private static final String N_DISMISS_BY_USER_ASSIST_FREQUENCY = "n_dismiss_by_user_assist_frequency";
    private static final String LANGUAGE_SELECTED = "language_selected";
    /**
     * Name of a separate file whose keys are deployment IDs, so clearing the main file leaves
     * disabled experiences in place.
     */
    private static final String LEAP_DISABLED_PROJECT_SHARED_PREF = "leap_disabled_project_shared_pref";
    private static final String PROJECT_DISABLED = "project_disabled";
    private static final String DISCOVERY_ID = "discovery_id";
    private static final String PROJECT_MUTED = "project_muted";
    private static final String LEAP_API_KEY = "leap_api_key";
    /**
     * Ends with an underscore, so project "p1" maps to the key project_termination_event_p1
     * without another separator being added.
     */
    private static final String PROJECT_TERMINATION_EVENT = "project_termination_event_";

    // Leap analytics properties
    private static final String LEAP_PROPERTY_SHARED_PREFERENCE = "leap_property_shared_pref";
    /**
     * Keys from here down live in the property file, not the main file.
     */
    private static final String LEAP_CUSTOM_USER_PROPERTIES = "leap_custom_user_properties";
    private static final String TIME_ELAPSED_SINCE_FIRST_SESSION = "timeElapsedSinceFirstSession";
    private static final String TIME_ELAPSED_SINCE_LAST_SESSION = "timeElapsedSinceLastSession";
    private static final String DEVICE_LANGUAGE = "deviceLanguage";
    private static final String SESSION_COUNT = "sessionCount";
    private static final String TIME_ELAPSED_SINCE_FIRST_INSTALL = "timeElapsedSinceFirstInstall";
    private static final String TIME_ELAPSED_SINCE_LAST_UPDATE = "timeElapsedSinceLastUpdate";
    private static final String TOTAL_DURATION_ON_APP_IN_SESSION = "totalTimeSpentOnAppInSession";
    private static final String DEVICE_LANGUAGE_CODE = "deviceLanguageCode";
    private static final String LAST_UPDATE_TIMESTAMP = "lastUpdateTimeStamp";
    private static final String FIRST_INSTALL_TIMESTAMP = "firstInstallTimeStamp";

    /**
     * Written only inside the synchronized init and read inside the synchronized getInstance.
     */
    private static LeapSharedPref INSTANCE = null;
    /**
     * Each editor is created once in the constructor and reused; because every change is followed
     * by apply, no edits stay pending on an editor between calls.
     */
    private final SharedPreferences.Editor leapSharedPrefEditor;
    private final SharedPreferences leapSharedPref;
    private final SharedPreferences disabledProjectPref;
    private final SharedPreferences propertySharedPref;
    private final SharedPreferences.Editor propSharedPrefEditor;
    private final SharedPreferences.Editor disabledSharedPrefEditor;
    private final SharedPreferences.Editor analyticsEditor;
    /**
     * Static and assigned in the constructor, so getAnalyticsSharedPref returns null until init
     * has run.
     */
    private static SharedPreferences analyticsSharedPref;

    /**
     * The files must be opened before the editors are made, since the editor getters dereference
     * the preference fields; the context is used only here and is not kept.
     */
    private LeapSharedPref(Context mContext) {
        leapSharedPref = mContext.getSharedPreferences(LEAP_SHARED_PREF, Context.MODE_PRIVATE);
        analyticsSharedPref = mContext.getSharedPreferences(LEAP_ANALYTICS_CACHE, Context.MODE_PRIVATE);
        disabledProjectPref = mContext.getSharedPreferences(LEAP_DISABLED_PROJECT_SHARED_PREF, Context.MODE_PRIVATE);
        propertySharedPref = mContext.getSharedPreferences(LEAP_PROPERTY_SHARED_PREFERENCE, Context.MODE_PRIVATE);

        leapSharedPrefEditor = getLeapSharedPrefEditor();
        propSharedPrefEditor = getPropEditor();
        disabledSharedPrefEditor = getDisabledEditor();
        analyticsEditor = getAnalyticsEditor();

    }

    /**
     * Calling init again does nothing, so a later context never replaces the first one.
     */
    public static synchronized void init(Context mContext) {
        if (INSTANCE == null) {
            INSTANCE = new LeapSharedPref(mContext);
        }
    }

    /**
     * Any access before init fails fast with a RuntimeException instead of returning null.
     */
    public static synchronized LeapSharedPref getInstance() {
        if (INSTANCE == null)
            throw new RuntimeException("Make sure to call init at-least once.");
        return INSTANCE;
    }

    /**
     * Static and unsynchronized; it reads the field set by the constructor and does not require
     * getInstance.
     */
    public static SharedPreferences getAnalyticsSharedPref() {
        return analyticsSharedPref;
    }

    /**
     * A JSON object is stored as its string form and is parsed back with getJsonFromString on
     * read.
     */
    private void save(SharedPreferences.Editor editor, String key, JSONObject object) {
        save(editor, key, object.toString());
    }

    private void save(SharedPreferences.Editor editor, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a save sees the new value.
        editor.putInt(key, value).apply();
    }

    private void save(SharedPreferences.Editor editor, String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, String key, long value) {
        editor.putLong(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, String key, float value) {
        editor.putFloat(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, String key, Set<String> values) {
        editor.putStringSet(key, values).apply();
    }

    public void save(SharedPreferences.Editor editor, String key, String value) {
        editor.putString(key, value).apply();
    }

    /**
     * Removes one key and applies immediately; a missing key is a no-op.
     */
    public void remove(SharedPreferences.Editor editor, String key) {
        editor.remove(key).apply();
    }

    public void clear(SharedPreferences.Editor editor) {
        editor.clear().apply();
    }

    /**
     * A read of a key stored with another type throws ClassCastException in SharedPreferences;
     * catching it here returns the default instead, e.g. a String under an int key reads as
     * defaultValue.
     */
    private int readInt(SharedPreferences sharedPref, String key, int defaultValue) {
        try {
            return sharedPref.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private boolean readBoolean(SharedPreferences sharedPref, String key, boolean defaultValue) {
        try {
            return sharedPref.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long readLong(SharedPreferences sharedPref, String key, long defaultValue) {
        try {
            return sharedPref.getLong(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public float readFloat(SharedPreferences sharedPref, String key, float defaultValue) {
        try {
            return sharedPref.getFloat(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private String readString(SharedPreferences sharedPref, String key, String defaultValue) {
        try {
            return sharedPref.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private SharedPreferences.Editor getLeapSharedPrefEditor() {
        return leapSharedPref.edit();
    }

    /**
     * Stored in the main file, so clearAll or clearLeapSharedPref also drop the ID.
     */
    public void saveLeapUniqueID(String leapUID) {
        save(leapSharedPrefEditor, LEAP_ID, leapUID);
    }

    public String getLeapUID() {
        return readString(leapSharedPref, LEAP_ID, null);
    }

    /**
     * For project "abc" the key is leap_configurationabc, beside the global configuration key.
     */
    public void saveLeapProjectConfiguration(String projectID, String configStr) {
        save(leapSharedPrefEditor, LEAP_CONFIGURATION + projectID, configStr);
    }

    public void saveLeapConfiguration(String configStr) {
        save(leapSharedPrefEditor, LEAP_CONFIGURATION, configStr);
    }

    /**
     * Returns null when no configuration is stored for the project or the stored text does not
     * parse.
     */
    public JSONObject getLeapProjectConfiguration(String projectID) {
        String configStr = readString(leapSharedPref, LEAP_CONFIGURATION + projectID, null);
        return getJsonFromString(configStr);
    }

    public JSONObject getLeapConfiguration() {
        String configStr = readString(leapSharedPref, LEAP_CONFIGURATION, null);
        return getJsonFromString(configStr);
    }

    /**
     * Removes only the global configuration; per-project entries saved under prefixed keys stay
     * until clearProjectIdConfig is called for each.
     */
    public void clearLeapConfig() {
        leapSharedPrefEditor.remove(LEAP_CONFIGURATION).apply();
    }

    public void clearProjectIdConfig(String projectId) {
        leapSharedPrefEditor.remove(LEAP_CONFIGURATION + projectId).apply();
    }

    /**
     * Returns null both for a missing string and for text that JSONObject cannot parse, so callers
     * cannot tell the two cases apart.
     */
    private JSONObject getJsonFromString(String json) {
        JSONObject jsonObject = null;
        if (json != null)
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                jsonObject = null;
            }
        return jsonObject;
    }

    /**
     * -1 for first time for read()
     */
    public int getDiscoveryPerAppFrequency(int id) {
        // For id 12 the key is discovery_per_app_frequency_12.
        return readInt(leapSharedPref, getDiscoveryPerAppFrequencyKey(id), -1);
    }

    public void setPerAppFrequencyForDiscovery(int id, int currentFrequency) {
        save(leapSharedPrefEditor, getDiscoveryPerAppFrequencyKey(id), currentFrequency);
    }

    private String getDiscoveryPerAppFrequencyKey(int id) {
        return DISCOVERY_PER_APP_FREQUENCY + "_" + id;
    }

    /**
     * For discovery 7 this writes n_session_frequency_7; the read side uses the same key format.
     */
    public void setNSessionFrequency(int discoveryId, int currentFrequency) {
        String key = N_SESSION_FREQUENCY + "_" + discoveryId;
        save(leapSharedPrefEditor, key, currentFrequency);
    }

    public void setNDismissByUserFrequency(int discoveryId, int currentFrequency) {
        String key = N_DISMISSED_BY_USER + "_" + discoveryId;
        save(leapSharedPrefEditor, key, currentFrequency);
    }

    /**
     * Returns -1 when the counter was never saved, whereas the assist counters below default to 0.
     */
    public int getNSessionFrequency(int discoveryId) {
        String key = N_SESSION_FREQUENCY + "_" + discoveryId;
        return readInt(leapSharedPref, key, -1);
    }

    public int getNDismissByUserFrequency(int discoveryId) {
        String key = N_DISMISSED_BY_USER + "_" + discoveryId;
        return readInt(leapSharedPref, key, -1);
    }

    public void saveConfigResponseHeaders(JSONObject configResponseHeaders) {
        save(leapSharedPrefEditor, CONFIG_RESPONSE_HEADERS, configResponseHeaders);
    }

    public JSONObject getConfigResponseHeaders() {
        String configHeaderStr = readString(leapSharedPref, CONFIG_RESPONSE_HEADERS, null);
        return getJsonFromString(configHeaderStr);
    }

    /**
     * Sets only the boolean flag; the chosen locale is stored separately by the String overload.
     */
    public void setLanguageSelected() {
        save(leapSharedPrefEditor, IS_LANGUAGE_SELECTED, true);
    }

    /**
     * Returns true until setLanguageSelected() has been called at least once.
     */
    public boolean isLanguageNotSelected() {
        return !readBoolean(leapSharedPref, IS_LANGUAGE_SELECTED, false);
    }

    /**
     * Built from the JSON object under flow_discovered, whose keys are discovery IDs as strings.
     */
    public SparseBooleanArray getFlowDiscoveredMap() {
        return jsonToIntegerBooleanMap(FLOW_DISCOVERED);
    }

    public void setFlowDiscovered(int discoveryID) {
        String flowDiscoveredID = String.valueOf(discoveryID);
        setTrueForAKeyInJSON(FLOW_DISCOVERED, flowDiscoveredID);
    }

    public SparseBooleanArray getFlowCompletedMap() {
        return jsonToIntegerBooleanMap(FLOW_COMPLETED);
    }

    public Map<String, Boolean> getProjectCompletedMap() {
        return jsonToStringBooleanMap(PROJECT_COMPLETED);
    }

    /**
     * A JSONException from the conversion yields an empty map; the null returned by getJSONOf for
     * a missing or malformed entry is passed to JSONUtil as it is.
     */
    private Map<String, Boolean> jsonToStringBooleanMap(String key) {
        JSONObject jsonFromString = getJSONOf(key);
        try {
            return JSONUtil.getMapWithStringBooleanValue(jsonFromString);
        } catch (JSONException ignored) {
            return new HashMap<>();
        }
    }

    /**
     * Removes only the project-completed map; the flow maps keep their entries.
     */
    public void clearFlowProjectCompleted() {
        remove(leapSharedPrefEditor, PROJECT_COMPLETED);
    }

    /**
     * Same as jsonToStringBooleanMap but keyed by int, returning an empty SparseBooleanArray on
     * JSONException.
     */
    private SparseBooleanArray jsonToIntegerBooleanMap(String key) {
        JSONObject jsonFromString = getJSONOf(key);
        try {
            return JSONUtil.getMapWithBooleanValue(jsonFromString);
        } catch (JSONException ignored) {
            return new SparseBooleanArray();
        }
    }

    public void setProjectCompleted(String projectId) {
        setTrueForAKeyInJSON(PROJECT_COMPLETED, projectId);
    }

    public void setFlowCompleted(int discoveryID) {
        String discoveryFlowCompletedID = String.valueOf(discoveryID);
        setTrueForAKeyInJSON(FLOW_COMPLETED, discoveryFlowCompletedID);
    }

    public SparseBooleanArray getDiscoveryDismissByUserMap() {
        return jsonToIntegerBooleanMap(DISCOVERY_DISMISSED_BY_USER);
    }

    public void setDiscoveryDismissByUser(int discoveryID) {
        String discoveryDismissedID = String.valueOf(discoveryID);
        setTrueForAKeyInJSON(DISCOVERY_DISMISSED_BY_USER, discoveryDismissedID);
    }

    /**
     * Read-modify-write of a stored JSON map: with {"3":true} stored, setFlowDiscovered(5) saves
     * {"3":true,"5":true}; a missing or unparsable entry starts from an empty object.
     */
    private void setTrueForAKeyInJSON(String jsonKey, String key) {
        JSONObject json = getJSONOf(jsonKey);
        if (json == null) json = new JSONObject();
        // optBoolean returns false for an absent key, so only a key already true skips the write,
        // e.g. calling with "3" again leaves the stored string unchanged.
        if (json.optBoolean(key)) {
            return;
        }
        try {
            json.put(key, true);
        } catch (JSONException ignored) {
        }
        save(leapSharedPrefEditor, jsonKey, json);
    }

    public void setNSessionAssistFreq(int assistId, int currentFrequency) {
        String key = N_SESSION_ASSIST_FREQUENCY + "_" + assistId;
        save(leapSharedPrefEditor, key, currentFrequency);
    }

    /**
     * Returns 0 when no counter is stored for the assist, unlike the -1 used for discovery
     * counters.
     */
    public int getNSessionAssistFreq(int assistId) {
        return readInt(leapSharedPref, N_SESSION_ASSIST_FREQUENCY + "_" + assistId, 0);
    }

    public void setNDismissByUserAssistFreq(int assistId, int currentFrequency) {
        String key = N_DISMISS_BY_USER_ASSIST_FREQUENCY + "_" + assistId;
        save(leapSharedPrefEditor, key, currentFrequency);
    }

    public int getNDismissByUserAssistFreq(int assistId) {
        return readInt(leapSharedPref, N_DISMISS_BY_USER_ASSIST_FREQUENCY + "_" + assistId, 0);
    }

    /**
     * Stores the locale string under its own key; it does not set the boolean read by
     * isLanguageNotSelected.
     */
    public void setLanguageSelected(String locale) {
        save(leapSharedPrefEditor, LANGUAGE_SELECTED, locale);
    }

    public String getLanguageSelected() {
        return readString(leapSharedPref, LANGUAGE_SELECTED, null);
    }

    /**
     * Writes to the disabled-experience file with the deployment ID as key and the discovery ID as
     * an int value.
     */
    public void setDisabledAssistantExperience(String deploymentId, int discoveryID) {
        save(disabledSharedPrefEditor, deploymentId, discoveryID);
    }

    /**
     * Returns the deployment IDs present in the disabled file, or null rather than an empty set
     * when the file has no entries.
     */
    public Set<String> getDisabledExpProjectIDs() {
        Map<String, ?> completeMap = disabledProjectPref.getAll();
        if (completeMap != null && !completeMap.isEmpty())
            return completeMap.keySet();
        return null;
    }

    public SharedPreferences.Editor getDisabledEditor() {
        return disabledProjectPref.edit();
    }

    public SharedPreferences.Editor getAnalyticsEditor() {
        return analyticsSharedPref.edit();
    }

    private JSONObject getJSONOf(String key) {
        String mapStr = readString(leapSharedPref, key, null);
        return getJsonFromString(mapStr);
    }

    public SparseBooleanArray getMutedMap() {
        return jsonToIntegerBooleanMap(PROJECT_MUTED);
    }

    /**
     * Unlike setTrueForAKeyInJSON this also stores false and always rewrites the map, so unmuting
     * overwrites an earlier true for the same ID.
     */
    public void setMuted(Integer discoveryId, boolean isMuted) {
        JSONObject jsonMutedMap = getJSONOf(PROJECT_MUTED);
        if (jsonMutedMap == null) jsonMutedMap = new JSONObject();
        try {
            jsonMutedMap.put(String.valueOf(discoveryId), isMuted);
        } catch (JSONException ignored) {
        }
        save(leapSharedPrefEditor, PROJECT_MUTED, jsonMutedMap);
    }

    /**
     * Empties all four files: main, disabled experiences, analytics and properties.
     */
    public void clearAll() {
        clear(leapSharedPrefEditor);
        clear(disabledSharedPrefEditor);
        clear(analyticsEditor);
        clear(propSharedPrefEditor);
    }

    public void setAPIKey(String apiKey) {
        save(leapSharedPrefEditor, LEAP_API_KEY, apiKey);
    }

    public String getLeapApiKey() {
        return readString(leapSharedPref, LEAP_API_KEY, null);
    }

    private SharedPreferences.Editor getPropEditor() {
        return propertySharedPref.edit();
    }

    public void saveCustomProps(String customProperties) {
        save(propSharedPrefEditor, LEAP_CUSTOM_USER_PROPERTIES, customProperties);
    }

    public String getLeapCustomProperties() {
        return readString(propertySharedPref, LEAP_CUSTOM_USER_PROPERTIES, null);
    }

    /**
     * The property setters below each write one key in the property file and apply at once.
     */
    public void saveFirstSessionTimeStamp(long time) {
        save(propSharedPrefEditor, TIME_ELAPSED_SINCE_FIRST_SESSION, time);
    }

    public void saveTimeElapsedSinceFirstInstall(long value) {
        save(propSharedPrefEditor, TIME_ELAPSED_SINCE_FIRST_INSTALL, value);
    }

    public void saveDeviceLanguage(String deviceLanguage) {
        save(propSharedPrefEditor, DEVICE_LANGUAGE, deviceLanguage);
    }

    public void saveSessionCount(int value) {
        save(propSharedPrefEditor, SESSION_COUNT, value);
    }

    public void saveLastSessionOnPauseTime(long time) {
        save(propSharedPrefEditor, TIME_ELAPSED_SINCE_LAST_SESSION, time);
    }

    public void saveTimeElapsedSinceLastUpdate(long time) {
        save(propSharedPrefEditor, TIME_ELAPSED_SINCE_LAST_UPDATE, time);
    }

    /**
     * The long getters in this block return -1 when the value was never saved, which lets callers
     * detect a first run.
     */
    public long getFirstSessionTime() {
        return readLong(propertySharedPref, TIME_ELAPSED_SINCE_FIRST_SESSION, -1);
    }

    public long getTimeElapsedSinceFirstInstall() {
        return readLong(propertySharedPref, TIME_ELAPSED_SINCE_FIRST_INSTALL, -1);
    }

    public String getDeviceLanguage() {
        return readString(propertySharedPref, DEVICE_LANGUAGE, null);
    }

    /**
     * Defaults to 0 when no session count has been saved.
     */
    public int getSessionCount() {
        return readInt(propertySharedPref, SESSION_COUNT, 0);
    }

    public long getTimeElapsedSinceLastUpdate() {
        return readLong(propertySharedPref, TIME_ELAPSED_SINCE_LAST_UPDATE, -1);
    }

    public long getLastSessionOnPauseTime() {
        return readLong(propertySharedPref, TIME_ELAPSED_SINCE_LAST_SESSION, -1);
    }

    public void clearProperties() {
        clear(propSharedPrefEditor);
    }

    public void saveTotalTimeSpentOnApp(long timeSpentOnApp) {
        save(propSharedPrefEditor, TOTAL_DURATION_ON_APP_IN_SESSION, timeSpentOnApp);
    }

    /**
     * Returns a boxed Long that autoboxes the primitive read, so it is never null.
     */
    public Long getTotalTimeSpentOnApp() {
        return readLong(propertySharedPref, TOTAL_DURATION_ON_APP_IN_SESSION, -1);
    }

    public void saveDeviceLanguageCode(String deviceLocaleCode) {
        save(propSharedPrefEditor, DEVICE_LANGUAGE_CODE, deviceLocaleCode);
    }

    public String getDeviceLanguageCode() {
        return readString(propertySharedPref, DEVICE_LANGUAGE_CODE, null);
    }

    /**
     * Install and update timestamps are kept as strings, apart from the long elapsed-time values
     * saved above.
     */
    public void saveFirstInstallTimeStamp(String firstInstallTimeStamp) {
        save(propSharedPrefEditor, FIRST_INSTALL_TIMESTAMP, firstInstallTimeStamp);
    }

    public String getFirstInstallTimestamp() {
        return readString(propertySharedPref, FIRST_INSTALL_TIMESTAMP, null);
    }

    public void saveLastUpdateTimeStamp(String lastUpdateTimeStamp) {
        save(propSharedPrefEditor, LAST_UPDATE_TIMESTAMP, lastUpdateTimeStamp);
    }

    public String getLastUpdateTimeStamp() {
        return readString(propertySharedPref, LAST_UPDATE_TIMESTAMP, null);
    }

    /**
     * Clears the main file only; analytics, property and disabled-experience data are left.
     */
    public void clearLeapSharedPref() {
        clear(leapSharedPrefEditor);
    }

    /**
     * Stores a per-project true flag under the prefixed key; nothing in this class sets it back to
     * false except clearing the main file.
     */
    public void setProjectTerminationWithSessionEvent(String projectID) {
        String key = PROJECT_TERMINATION_EVENT + projectID;
        save(leapSharedPrefEditor, key, true);
    }

    /**
     * Returns true until setProjectTerminationWithSessionEvent has run for the same project ID.
     */
    public boolean isProjectTerminationWithSessionEventNotSent(String projectID) {
        String key = PROJECT_TERMINATION_EVENT + projectID;
        return !readBoolean(leapSharedPref, key, false);
    }

    /**
     * Removes one deployment entry; if it was the last, getDisabledExpProjectIDs then returns
     * null.
     */
    public void clearDisabledExpProject(String projectID) {
        disabledSharedPrefEditor.remove(projectID).apply();
    }
}
