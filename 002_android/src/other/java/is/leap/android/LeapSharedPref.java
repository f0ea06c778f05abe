package is.leap.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.SparseBooleanArray;

import is.leap.android.core.util.JsonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps four preference files: general, analytics, disabled projects and user properties. Each
 * file has one editor, created once and reused, and every write calls apply(), so writes persist
 * asynchronously.
 */
public class LeapSharedPref {

  private static LeapSharedPref instance;

  /**
   * Static but assigned in the constructor, so getAnalyticsSharedPref returns null until init has
   * run.
   */
  private static SharedPreferences analyticsSharedPref;

  private final SharedPreferences sharedPref;
  private final Editor analyticsEditor;
  private final Editor editor;
  private final SharedPreferences propertySharedPref;
  private final SharedPreferences disabledSharedPref;
  private final Editor propertyEditor;
  private final Editor disabledEditor;

  /**
   * The editor factories read the preference fields, so every field must be assigned before its
   * editor is created.
   */
  private LeapSharedPref(final Context context) {
    sharedPref = context.getSharedPreferences("leap_shared_pref", Context.MODE_PRIVATE);
    analyticsSharedPref = context.getSharedPreferences("leap_analytics_shared_pref",
        Context.MODE_PRIVATE);
    disabledSharedPref =
        context.getSharedPreferences("leap_disabled_project_shared_pref",
            Context.MODE_PRIVATE);
    propertySharedPref =
        context.getSharedPreferences("leap_property_shared_pref", Context.MODE_PRIVATE);
    editor = createSharedPrefEditor();
    propertyEditor = createPropertyEditor();
    disabledEditor = getDisabledEditor();
    analyticsEditor = getAnalyticsEditor();
  }

  /**
   * Only the first call's context is used; later calls are ignored.
   */
  public static synchronized void init(final Context context) {
    if (instance == null) {
      instance = new LeapSharedPref(context);
    }
  }

  /**
   * Throws instead of returning null when init has never run.
   */
  public static synchronized LeapSharedPref getInstance() {
    if (instance != null) {
      return instance;
    } else {
      throw new RuntimeException("Make sure to call init at-least once.");
    }
  }

  /**
   * Null until init has run.
   */
  public static SharedPreferences getAnalyticsSharedPref() {
    return analyticsSharedPref;
  }

  private void saveJson(Editor editor, String key, JSONObject object) {
    save(editor, key, object.toString());
  }

  private void saveInt(Editor editor, String key, int value) {
    editor.putInt(key, value).apply();
  }

  private void saveBoolean(Editor editor, String key, boolean value) {
    editor.putBoolean(key, value).apply();
  }

  /**
   * Any exception, such as a ClassCastException when the key holds another type, yields the
   * default.
   */
  private int readInt(SharedPreferences sharedPreferences, String key, int defaultValue) {
    try {
      return sharedPreferences.getInt(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  private boolean readBoolean(SharedPreferences sharedPreferences, String key,
      boolean defaultValue) {
    try {
      return sharedPreferences.getBoolean(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  private String readString(SharedPreferences sharedPreferences, String key, String defaultValue) {
    try {
      return sharedPreferences.getString(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  private Editor createSharedPrefEditor() {
    return sharedPref.edit();
  }

  /**
   * Returns null for both a missing and a malformed string, so callers cannot tell the two apart.
   */
  private JSONObject parseJson(String json) {
    if (json == null) {
      return null;
    }
    try {
      return new JSONObject(json);
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * For example, appId 7 gives the key "discovery_per_app_frequency_7".
   */
  private String discoveryFrequencyKey(int appId) {
    return "discovery_per_app_frequency_" + appId;
  }

  /**
   * Falls back to an empty map when conversion throws JSONException.
   */
  private SparseBooleanArray readFlowMap(String key) {
    JSONObject json = readJsonObject(key);
    try {
      return JsonUtils.toSparseBooleanArray(json);
    } catch (JSONException ignored) {
    }
    return new SparseBooleanArray();
  }

  /**
   * Only ever records true. For example, if {"12":true} is stored, projectId "12" returns without
   * writing, while "15" stores {"12":true,"15":true}.
   */
  private void addFlowEntry(String key, String projectId) {
    JSONObject json = readJsonObject(key);
    if (json == null) {
      //first entry
      json = new JSONObject();
    } else {
      //avoid unnecessary write ops
      if (json.optBoolean(projectId)) {
        return;
      }
    }
    try {
      json.put(projectId, true);
    } catch (JSONException ignored) {
    }
    // Stored JSON that fails to parse reads as null, so it is replaced by a fresh object holding
    // only this entry.
    saveJson(editor, key, json);
  }

  /**
   * Flow maps always live in the general file, never in the property file.
   */
  private JSONObject readJsonObject(String key) {
    String json = readString(sharedPref, key, null);
    return parseJson(json);
  }

  private Editor createPropertyEditor() {
    return propertySharedPref.edit();
  }

  /**
   * Saves a long value to shared preferences
   *
   * @param key Key to store the long
   * @param value Value to store as long
   */
  public void save(Editor editor, String key, long value) {
    editor.putLong(key, value).apply();
  }

  /**
   * saves a float value to the shared preferences
   *
   * @param key Key to store the float
   * @param value Value to store as float
   */
  public void save(Editor editor, String key, float value) {
    editor.putFloat(key, value).apply();
  }

  /**
   * saves a set value to shared preferences
   *
   * @param key Key to store the set
   * @param value Set to be stored
   */
  public void save(Editor editor, String key, Set<String> value) {
    editor.putStringSet(key, value).apply();
  }

  /**
   * saves a String value to shared preferences
   *
   * @param key Key to store the String
   * @param value String to be stored
   */
  public void save(Editor editor, String key, String value) {
    editor.putString(key, value).apply();
  }

  /**
   * Removes a value from shared preferences associated with the key
   *
   * @param key key of the value to remove
   */
  public void remove(Editor editor, String key) {
    editor.remove(key).apply();
  }

  /**
   * Removes all key-value pairs from shared preferences
   */
  public void clear(Editor editor) {
    // Empties only the file this editor belongs to.
    editor.clear().apply();
  }

  /**
   * reads and returns long from shared preferences
   *
   * @param key Key to retrieve the long value
   * @param defaultValue Value to be retrieved, in case no value exists for the key
   * @return Returns long from shared preferences
   */
  public long readLong(SharedPreferences sharedPreferences, String key, long defaultValue) {
    try {
      return sharedPreferences.getLong(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * reads and returns float from shared preferences
   *
   * @param key Key to retrieve the float value
   * @return Returns float from shared preferences
   */
  public float readFloat(SharedPreferences sharedPreferences, String key, float defaultValue) {
    try {
      return sharedPreferences.getFloat(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }


  /**
   * Read back through getLeapUID under the same "leap_id" key.
   */
  public void saveLeapUniqueID(String lid) {
    save(editor, "leap_id", lid);
  }

  public String getLeapUID() {
    return readString(sharedPref, "leap_id", null);
  }

  public void setFlowSelectedFirstTime(boolean flowSelectedFirstTime) {
    saveBoolean(editor, "is_flow_selected_first_time", flowSelectedFirstTime);
  }

  public void saveLeapConfiguration(String leapConfigJson) {
    save(editor, "leap_configuration", leapConfigJson);
  }

  public JSONObject getLeapConfiguration() {
    String leapConfigJson = readString(sharedPref, "leap_configuration", null);
    return parseJson(leapConfigJson);
  }

  public void saveLeapSoundConfig(JSONObject soundConfigJson) {
    saveJson(editor, "leap_client_sound_config", soundConfigJson);
  }

  public JSONObject getLeapSoundConfig() {
    String soundConfigJson = readString(sharedPref, "leap_client_sound_config", null);
    return parseJson(soundConfigJson);
  }

  /**
   * Returns -1 when no frequency has been stored for this appId.
   */
  public int getDiscoveryPerAppFrequency(int appId) {
    return readInt(sharedPref, discoveryFrequencyKey(appId), -1);
  }

  public void setPerAppFrequencyForDiscovery(int appId, int frequency) {
    saveInt(editor, discoveryFrequencyKey(appId), frequency);
  }

  /**
   * Keys are suffixed with appId; for example, appId 3 gives "n_session_frequency_3".
   */
  public void setNSessionFrequency(int appId, int frequency) {
    final String key = "n_session_frequency_" + appId;
    saveInt(editor, key, frequency);
  }

  public void setNDismissByUserFrequency(int appId, int frequency) {
    final String key = "n_dismissed_by_user_" + appId;
    saveInt(editor, key, frequency);
  }

  /**
   * Returns -1 when unset, matching the other per-app frequency getters.
   */
  public int getNSessionFrequency(int appId) {
    final String key = "n_session_frequency_" + appId;
    return readInt(sharedPref, key, -1);
  }

  public int getNDismissByUserFrequency(int appId) {
    final String key = "n_dismissed_by_user_" + appId;
    return readInt(sharedPref, key, -1);
  }

  public void saveConfigResponseHeaders(JSONObject jsonObject) {
    saveJson(editor, "config_response_headers", jsonObject);
  }

  public JSONObject getConfigResponseHeaders() {
    String json = readString(sharedPref, "config_response_headers", null);
    return parseJson(json);
  }

  /**
   * Only ever writes true; only clearing the general file resets it.
   */
  public void setLanguageSelected() {
    saveBoolean(editor, "is_language_selected", true);
  }

  /**
   * Inverted, so a fresh install with no stored flag reports true.
   */
  public boolean isLanguageNotSelected() {
    return !readBoolean(sharedPref, "is_language_selected", false);
  }

  //getting map of flows discovered
  public SparseBooleanArray getFlowDiscoveredMap() {
    return readFlowMap("flow_discovered");
  }

  public void setFlowDiscovered(int flowId) {
    addFlowEntry("flow_discovered", String.valueOf(flowId));
  }

  public SparseBooleanArray getFlowCompletedMap() {
    return readFlowMap("flow_completed");
  }

  public void setFlowCompleted(int flowId) {
    addFlowEntry("flow_completed", String.valueOf(flowId));
  }

  public SparseBooleanArray getDiscoveryDismissByUserMap() {
    return readFlowMap("discovery_dismiss_by_user");
  }

  public void setDiscoveryDismissByUser(int flowId) {
    addFlowEntry("discovery_dismiss_by_user", String.valueOf(flowId));
  }

  public void setNSessionAssistFreq(int appId, int frequency) {
    final String key = "n_session_assist_frequency_" + appId;
    saveInt(editor, key, frequency);
  }

  public int getNSessionAssistFreq(int appId) {
    final String key = "n_session_assist_frequency_" + appId;
    return readInt(sharedPref, key, -1);
  }

  /**
   * Stores the code under "language_selected", separate from the boolean "is_language_selected"
   * flag.
   */
  public void setLanguageSelected(String languageCode) {
    save(editor, "language_selected", languageCode);
  }

  public String getLanguageSelected() {
    return readString(sharedPref, "language_selected", null);
  }

  /**
   * The key and the value both carry flowId, so getDisabledExperiences can rebuild the ids from
   * the values. Repeated calls overwrite the same key.
   */
  public void setDisabledAssistantExperience(int flowId) {
    final String key = "project_disabled_discovery_id_" + flowId;
    saveInt(disabledEditor, key, flowId);
  }

  /**
   * Returns null, not an empty set, when the file holds nothing. The Integer cast assumes every
   * "project_disabled" entry was written through saveInt.
   */
  public Set<Integer> getDisabledExperiences() {
    Map<String, ?> disabledEntries = disabledSharedPref.getAll();
    if (disabledEntries == null || disabledEntries.isEmpty()) {
      return null;
    }
    Set<Integer> disabledExperiences = new HashSet<>();
    for (Map.Entry<String, ?> entry : disabledEntries.entrySet()) {
      if (entry.getKey().startsWith("project_disabled")) {
        disabledExperiences.add((Integer) entry.getValue());
      }
    }
    return disabledExperiences;
  }

  /**
   * Each call creates a new editor; the constructor keeps one of them in disabledEditor.
   */
  public Editor getDisabledEditor() {
    return disabledSharedPref.edit();
  }

  /**
   * Each call creates a new editor; the constructor keeps one of them in analyticsEditor.
   */
  public Editor getAnalyticsEditor() {
    return analyticsSharedPref.edit();
  }

  public SparseBooleanArray getMutedMap() {
    return readFlowMap("project_muted");
  }

  /**
   * Unlike addFlowEntry, this stores false as well and always writes. The stored object is read
   * back by getMutedMap.
   */
  public void setMuted(Integer projectId, boolean muted) {
    JSONObject json = readJsonObject("project_muted");
    if (json == null) {
      //first entry
      json = new JSONObject();
    }
    try {
      json.put(String.valueOf(projectId), muted);
    } catch (JSONException ignored) {
    }
    saveJson(editor, "project_muted", json);
  }

  /**
   * Empties all four files; the singleton itself stays in place.
   */
  public void clearAll() {
    clear(editor);
    clear(disabledEditor);
    clear(analyticsEditor);
    clear(propertyEditor);
  }

  public void setAPIKey(String key) {
    save(editor, "leap_api_key", key);
  }

  public String getLeapApiKey() {
    return readString(sharedPref, "leap_api_key", null);
  }

  /**
   * Saves the custom properties as String in the property shared preference using
   * {@code SharedPreferences}
   *
   * @param customProps Properties as {@code String}
   */
  public void saveCustomProps(String customProps) {
    save(propertyEditor, "leap_custom_user_properties", customProps);
  }

  /**
   * Returns previously stored custom property as {@code String}
   *
   * @return Properties as {@code String}
   */
  public String getLeapCustomProperties() {
    return readString(propertySharedPref, "leap_custom_user_properties", null);
  }

  /**
   * Saves the time elapsed since first session as long in the property shared preference using
   * {@code SharedPreferences}
   *
   * @param timeElapsedSinceFirstSession time elapsed since first session
   */
  public void saveTimeElapsedSinceFirstSession(long timeElapsedSinceFirstSession) {
    save(propertyEditor, "timeElapsedSinceFirstSession",
        timeElapsedSinceFirstSession);
  }

  /**
   * Saves the time elapsed since first install as long in the property shared preference using
   * {@code SharedPreferences}
   *
   * @param timeElapsedSinceFirstInstall time elapsed since first install
   */
  public void saveTimeElapsedSinceFirstInstall(long timeElapsedSinceFirstInstall) {
    save(propertyEditor, "timeElapsedSinceFirstInstall",
        timeElapsedSinceFirstInstall);
  }

  /**
   * Saves the device language as String in the property shared preference using
   * {@code SharedPreferences}
   *
   * @param deviceLanguage device language
   */
  public void saveDeviceLanguage(String deviceLanguage) {
    save(propertyEditor, "deviceLanguage", deviceLanguage);
  }

  /**
   * Saves the session count as int in the property shared preference using {@code
   * SharedPreferences}
   *
   * @param sessionCount session count
   */
  public void saveSessionCount(int sessionCount) {
    saveInt(propertyEditor, "sessionCount", sessionCount);
  }

  /**
   * Saves the time elapsed since last session as long in the property shared preference using
   * {@code SharedPreferences}
   *
   * @param timeElapsedSinceLastSession time elapsed since last session
   */
  public void saveTimeElapsedSinceLastSession(long timeElapsedSinceLastSession) {
    save(propertyEditor, "timeElapsedSinceLastSession", timeElapsedSinceLastSession);
  }

  /**
   * Saves the time elapsed since last update as long in the property shared preference using {@code
   * SharedPreferences}
   *
   * @param timeElapsedSinceLastUpdate time elapsed since last update
   */
  public void saveTimeElapsedSinceLastUpdate(long timeElapsedSinceLastUpdate) {
    save(propertyEditor, "timeElapsedSinceLastUpdate", timeElapsedSinceLastUpdate);
  }

  public long getTimeElapsedSinceFirstSession() {
    return readLong(propertySharedPref, "timeElapsedSinceFirstSession", -1);
  }

  public long getTimeElapsedSinceFirstInstall() {
    return readLong(propertySharedPref, "timeElapsedSinceFirstInstall", -1);
  }

  public String getDeviceLanguage() {
    return readString(propertySharedPref, "deviceLanguage", null);
  }

  /**
   * Defaults to 0, unlike the elapsed-time getters, which default to -1.
   */
  public int getSessionCount() {
    return readInt(propertySharedPref, "sessionCount", 0);
  }

  public long getTimeElapsedSinceLastUpdate() {
    return readLong(propertySharedPref, "timeElapsedSinceLastUpdate", -1);
  }

  public long getTimeElapsedSinceLastSession() {
    return readLong(propertySharedPref, "timeElapsedSinceLastSession", -1);
  }

  public void clearProperties() {
    clear(propertyEditor);
  }

  public void saveTotalTimeSpentOnApp(long time) {
    save(propertyEditor, "totalTimeSpentOnAppInSession", time);
  }

  /**
   * Boxed from a primitive, so the result is never null; it is -1 when unset.
   */
  public Long getTotalTimeSpentOnApp() {
    return readLong(propertySharedPref, "totalTimeSpentOnAppInSession", -1);
  }


  public void saveDeviceLanguageCode(String deviceLanguageCode) {
    save(propertyEditor, "deviceLanguageCode", deviceLanguageCode);
  }

  public String getDeviceLanguageCode() {
    return readString(propertySharedPref, "deviceLanguageCode", null);
  }

  /**
   * The timestamp is stored exactly as given, without parsing.
   */
  public void saveFirstInstallTimeStamp(String timeStamp) {
    save(propertyEditor, "firstInstallTimeStamp", timeStamp);
  }

  public String getFirstInstallTimestamp() {
    return readString(propertySharedPref, "firstInstallTimeStamp", null);
  }

  public void saveLastUpdateTimeStamp(String timeStamp) {
    save(propertyEditor, "lastUpdateTimeStamp", timeStamp);
  }

  public String getLastUpdateTimeStamp() {
    return readString(propertySharedPref, "lastUpdateTimeStamp", null);
  }

  /**
   * Empties only the general file; properties, analytics and disabled entries stay.
   */
  public void clearLeapSharedPref() {
    clear(editor);
  }

}
