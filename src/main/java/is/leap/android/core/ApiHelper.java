/*
 * Builds HTTP headers and endpoint URLs for the SDK's API calls, and checks that a project
 * config's local asset files are on disk. Header values come from static LeapCoreCache state, the
 * instance's API key and shared preferences. URLs come from ProjectDispatcher routing when it is
 * active, otherwise from a region in the API key or the cached base URL. The static checks go from
 * LeapConfig to ProjectConfig, then to content file paths, then to the sound files of each locale.
 */
package is.leap.android.core;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiHelper {

  /**
   * Null and empty values are skipped, so optional headers are left out instead of being sent
   * blank.
   */
  public static void putIfNotEmpty(Map<String, String> map, String key, String value) {
    if (value == null || value.isEmpty()) return;
    map.put(key, value);
  }

  public static boolean isWrapperValid(LeapConfig leapConfig) {
    if (leapConfig == null) return false;
    ProjectConfig projectConfig = leapConfig.buildProjectConfig();
    return isConfigValid(projectConfig);
  }

  public static boolean isConfigValid(ProjectConfig projectConfig) {
    if (projectConfig == null) return false;
    // Content files are checked first, and a missing one fails the config before any sounds are
    // looked at.
    Map<String, String> fileInfo = LeapCoreCache.buildAuiContentMap(projectConfig.contents);
    if (!areFilesExist(fileInfo)) return false;
    Map<String, List<SoundInfo>> sounds = projectConfig.soundsByLocale;
    // A config with no sounds is valid once its content files exist.
    if (sounds == null || sounds.isEmpty()) return true;
    return areSoundsValid(sounds.keySet(), sounds);
  }

  public static boolean areSoundsValid(Set<String> keySet, Map<String, List<SoundInfo>> sounds) {
    // Fails on the first locale whose list has a missing file; isConfigValid passes the sounds
    // map's own key set here.
    for (String locale : keySet) {
      List<SoundInfo> soundInfoList = sounds.get(locale);
      if (areSoundFilesExist(soundInfoList)) continue;
      return false;
    }
    return true;
  }

  public static boolean areSoundFilesExist(List<SoundInfo> infos) {
    if (infos == null || infos.isEmpty()) return true;
    for (SoundInfo info : infos) {
      // Null entries and entries without a path are skipped rather than failing the check.
      if (info == null) continue;
      String path = info.filePath;
      if (path == null || path.isEmpty()) continue;
      File file = new File(path);
      if (!file.exists()) {
        return false;
      }
    }
    return true;
  }

  public static boolean areFilesExist(Map<String, String> files) {
    if (files == null || files.isEmpty()) return true;
    for (Map.Entry<String, String> entry : files.entrySet()) {
      String path = entry.getValue();
      File file = new File(path);
      if (!file.exists()) {
        return false;
      }
    }
    return true;
  }

  /** Builds request headers from LeapCoreCache and the given data. */
  public Map<String, String> buildRequestHeaders(Map<String, String> data) {
    Map<String, String> headers = new HashMap<>();
    headers.put("x-config-compressed", "true");

    Set<LeapLanguage> languages = LeapCoreCache.leapLanguages;
    if (languages != null && !languages.isEmpty()) {
      // Only the first locale the set's iterator yields is sent.
      String locale = languages.iterator().next().locale;
      if (locale != null && !locale.isEmpty()) {
        headers.put("x-jiny-user-language", locale);
      }
    }

    // The order sets precedence because each putAll overwrites earlier keys: common headers beat
    // caller data, which beats device headers, so a Content-Type in data is replaced by
    // application/json.
    headers.putAll(getDeviceHeaders());
    if (data != null) headers.putAll(data);
    headers.putAll(getCommonHeaders());
    return headers;
  }

  /** Device headers from in-memory LeapCoreCache. */
  public Map<String, String> getDeviceHeaders() {
    Map<String, String> map = new HashMap<>();
    DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
    if (deviceInfo == null) return map;
    putIfNotEmpty(map, "x-device", deviceInfo.device);
    putIfNotEmpty(map, "x-api-level", deviceInfo.osVersion);
    return map;
  }

  public Map<String, String> buildHeadersWithLeapId(String clientId, String leapId) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("x-jiny-client-id", clientId);
    headers.put("x-leap-id", leapId);
    return headers;
  }

  public Map<String, String> buildHeadersWithAppVersion(String clientId, String appVersionName) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("x-jiny-client-id", clientId);
    headers.put("x-app-version-name", appVersionName);
    return headers;
  }

  public Map<String, String> getStoredConfigHeaders() {
    JSONObject storedHeaders = LeapSharedPref.getInstance().getConfigResponseHeaders();
    if (storedHeaders != null) {
      try {
        // A stored object that can't be parsed falls through to an empty map.
        return JsonUtils.toStringMap(storedHeaders);
      } catch (JSONException e) { }
    }
    return new HashMap<>();
  }

  public String getConfigUrl(String apiKey) {
    String configUrl = ProjectDispatcher.configUrl;
    // The routed URL is used only when the router is active and config routing is on; otherwise
    // the path goes through buildUrl, which may still apply base-URL routing.
    if (ProjectDispatcher.isActive && ProjectDispatcher.isConfigRouted) {
      Logger.logDebug("Router Active: Config Url: " + configUrl);
      return configUrl;
    }
    return buildUrl("odin/api/v1/config/fetch", apiKey);
  }

  public String getAnalyticsUrl(String apiKey) {
    return buildUrl("odin/api/v1/analytics", apiKey);
  }

  public String getAnalyticsV2Url(String apiKey) {
    return buildUrl("odin/api/v2/analytics", apiKey);
  }

  public String getExceptionUrl(String apiKey) {
    return buildUrl("odin/api/v1/exception", apiKey);
  }

  public String getProfileUrl(String apiKey) {
    return buildUrl("odin/api/v1/profile", apiKey);
  }

  public final Map<String, String> getCommonHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    // Reads the API key from the LeapCoreInternal singleton on every call.
    headers.put("x-jiny-client-id", LeapCoreInternal.getInstance().getApiKey());

    DeviceInfo info = LeapCoreCache.deviceInfo;
    if (info != null) {
      putIfNotEmpty(headers, "x-app-version-code", info.versionCode);
      putIfNotEmpty(headers, "x-app-version-name", info.versionName);
    }
    headers.put("x-jiny-sdk-version-name", "1.11.21");

    // The pilot config version, leap id and session id are each added only when set and non-empty.
    String pilotConfigVersion = LeapCoreCache.pilotConfigVersion;
    if (pilotConfigVersion != null && !pilotConfigVersion.isEmpty()) {
      headers.put("x-pilot-config-version", pilotConfigVersion);
    }

    String leapId = LeapCoreCache.leapUniqueId;
    if (leapId != null && !leapId.isEmpty()) {
      headers.put("x-leap-id", leapId);
    }

    String sessionId = LeapCoreCache.sessionId;
    if (sessionId != null && !sessionId.isEmpty()) {
      headers.put("x-session-id", sessionId);
    }

    return headers;
  }

  public final String buildUrl(String apiPath, String apiKey) {
    String baseUrl;
    if (ProjectDispatcher.isActive && ProjectDispatcher.isBaseUrlRouted) {
      baseUrl = ProjectDispatcher.baseUrl;
      Logger.logDebug("Router Active : BaseUrl: " + baseUrl + " :API: " + apiPath);
      return baseUrl + apiPath;
    } else if (AppUtils.isRegionSet(apiKey)) {
      baseUrl = "https://api-" + AppUtils.getRegion(apiKey) + ".service.example/";
    } else {
      baseUrl = LeapCoreCache.apiBaseUrl;
    }

    return baseUrl + apiPath;
  }
}
