package is.leap.android.core.networking;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLog;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.LeapRouterCache;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundConfig;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This base Api client holds all the common methods of Api networking
 */
public abstract class BaseApiClient {

    /**
     * Each device header is added only when its value is non-empty. The map is empty when
     * deviceInfo is null, which changes what buildHeaders adds.
     */
    private Map<String, String> deviceHeaders() {
        final Map<String, String> deviceHeaderMap = new HashMap<>();
        if (LeapCoreCache.deviceInfo != null) {
            final String device = LeapCoreCache.deviceInfo.device;
            if (null != device && !device.isEmpty()) {
                deviceHeaderMap.put("x-device", device);
            }

            final String apiLevel = LeapCoreCache.deviceInfo.apiLevel;
            if (null != apiLevel && !apiLevel.isEmpty()) {
                deviceHeaderMap.put("x-api-level", apiLevel);
            }

            final String lastUpdateTime = LeapCoreCache.deviceInfo.lastUpdateTime;
            if (null != lastUpdateTime && !lastUpdateTime.isEmpty()) {
                deviceHeaderMap.put("x-app-last-updated", lastUpdateTime);
            }

            final String firstInstalledTime = LeapCoreCache.deviceInfo.firstInstallTime;
            if (null != firstInstalledTime && !firstInstalledTime.isEmpty()) {
                deviceHeaderMap.put("x-app-first-installed", firstInstalledTime);
            }
        }
        return deviceHeaderMap;
    }

    /**
     * Optional values are left out when null or empty rather than sent blank. x-jiny-client-id is
     * always put, even when appKey is null, since HashMap accepts null values.
     */
    private Map<String, String> baseHeaders() {
        final Map<String, String> baseHeaderMap = new HashMap<>();
        baseHeaderMap.put("Content-Type", "application/json");
        baseHeaderMap.put("x-jiny-client-id", LeapCoreCache.appKey);

        if (LeapCoreCache.deviceInfo != null) {
            String appVersionCode = LeapCoreCache.deviceInfo.appVersionCode;
            if (null != appVersionCode && !appVersionCode.isEmpty()) {
                baseHeaderMap.put("x-app-version-code", appVersionCode);
            }

            String appVersionName = LeapCoreCache.deviceInfo.appVersionName;
            if (null != appVersionName && !appVersionName.isEmpty()) {
                baseHeaderMap.put("x-app-version-name", appVersionName);
            }
        }

        baseHeaderMap
                .put("x-jiny-sdk-version-name", "1.0.0");

        final String pilotConfigversion = LeapCoreCache.configVersion;
        if (null != pilotConfigversion && !pilotConfigversion.isEmpty()) {
            baseHeaderMap.put("x-pilot-config-version", pilotConfigversion);
        }

        final String leapUid = LeapCoreCache.leapUid;
        if (null != leapUid && !leapUid.isEmpty()) {
            baseHeaderMap.put("x-leap-id", leapUid);
        }

        final String sessionId = LeapCoreCache.sessionUuid;
        if (null != sessionId && !sessionId.isEmpty()) {
            baseHeaderMap.put("x-session-id", sessionId);
        }

        return baseHeaderMap;
    }

    /**
     * Returns an empty map when nothing is saved or the saved JSON cannot be converted, so callers
     * can putAll without checking.
     */
    private Map<String, String> savedConfigHeaders() {
        final JSONObject savedConfigHeaders = LeapSharedPref.getInstance().getConfigResponseHeaders();
        if (null != savedConfigHeaders) {
            try {
                return JsonUtils.toStringMap(savedConfigHeaders);
            } catch (JSONException ignore) {
                // Set empty header
            }
        }
        return new HashMap<>();
    }

    /**
     * Checks if sound files are already present in the given path
     * @param filePath to check if files exists
     * @param soundInfo to get audio files in list format
     * @return boolean for file present
     */
    private boolean areSoundFilesPresent(String filePath, List<SoundInfo> soundInfo) {
        // Check if sound files are present in the directory
        File audioDir = new File(filePath);
        if (!audioDir.exists()) {
            return false;
        } else {
            // A null or empty list counts as not cached, even when the directory exists.
            if (soundInfo == null || soundInfo.isEmpty()) {
                return false;
            }
            // check for all files present and return false if anyone is missing
            File file;
            for (SoundInfo audioFile : soundInfo) {
                // Entries without a path are skipped, so a list holding only such entries returns
                // true.
                if (audioFile == null || audioFile.fileUriPath == null || audioFile.fileUriPath.isEmpty()) {
                    continue;
                }
                file = new File(audioFile.fileUriPath);
                if (!file.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * headers must be non-null. Returns null when the key is missing or has no values.
     */
    private String firstHeaderValue(Map<String, List<String>> headers, String key) {
        final List<String> values = headers.get(key);
        if (values != null && values.size() >= 1) {
            return values.get(0);
        } else {
            return null;
        }
    }

    /**
     * Builds the API url from the router base url if routing is active
     * and from the default base url if inactive
     * @param apiPath     The API path
     * @return                  The formatted url
     */
    private String buildUrl(String apiPath) {
        // Routing needs both flags. The router base URL is joined directly to a path that has no
        // leading slash, so the base URL must end with one.
        final boolean isRoutingActive = LeapRouterCache.isEnabled && LeapRouterCache.isBaseUrlActive;

        if (isRoutingActive) {
            String baseUrlFromDna = LeapRouterCache.baseUrl;
            LeapLog.debug("Router Active : BaseUrl: "+baseUrlFromDna+ " :API: "+apiPath);
            return baseUrlFromDna + apiPath;
        }

        return "https://config.example/" + apiPath;
    }

    /**
     * Builds headers for the request. The given extra headers are added
     * only when device headers are present; pass null if none are needed
     * @param extraHeaders The extra headers
     * @return Map containing headers
     */
    public Map<String, String> buildHeaders(Map<String, String> extraHeaders) {
        Map<String, String> headers = baseHeaders();
        // Set on every request built here. The user language header comes from the first cached
        // language.
        headers.put("x-config-compressed", "true");

        final List<LeapLanguage> languages = LeapCoreCache.languages;
        if (languages != null && !languages.isEmpty()) {
            String currentLocale = languages.get(0).locale;
            if (currentLocale != null && !currentLocale.isEmpty()) {
                headers.put("x-jiny-user-language", currentLocale);
            }
        }

        final Map<String, String> deviceHeaders = deviceHeaders();
        if (deviceHeaders.isEmpty()) {
            return headers;
        } else {
            headers.putAll(deviceHeaders);
            if (extraHeaders == null) {
                return headers;
            }

            // Extra headers are applied last, so they overwrite any base or device header with the
            // same name.
            headers.putAll(extraHeaders);
        }
        return headers;
    }

    /**
     * This method can be called by any Fetcher which needs only Identity headers
     *
     * @param clientId The client key of the developer
     * @param leapId   The leap Id of the current user
     * @return The map of identity headers
     */
    protected Map<String, String> identityHeaders(String clientId, String leapId) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-jiny-client-id", clientId);
        headers.put("x-leap-id", leapId);
        return headers;
    }

    protected Map<String, String> configRequestHeaders() {
        Map<String, String> headers = baseHeaders();
        final Map<String, String> savedConfigResponseHeaders = savedConfigHeaders();
        // Saved x-jiny headers are applied after the base headers, so they can replace the client
        // id or SDK version sent. x-config-compressed is set afterwards and always ends as "true".
        headers.putAll(savedConfigResponseHeaders);
        headers.put("x-config-compressed", "true");
        return headers;
    }

    /**
     * Checks whether the sound files of the current audio locale are present.
     * @return boolean for sound files cached or not.
     */
    protected boolean areSoundsCached() {
        // Returns false when no sound config is stored or it fails to parse.
        String audioLocale = LeapCoreCache.audioLocale;
        String filePath = FileUtils.getLeapFolder();
        JSONObject soundConfigJson =LeapCoreInternal.getSharedPref().getLeapSoundConfig();
        SoundConfig soundConfig = null;
        try {
            soundConfig = SoundConfig.fromJson(soundConfigJson);
        }catch (JSONException ignore) {

        }

        if (soundConfig == null) {
            return false;
        }

        List<SoundInfo> soundFilesInfo = soundConfig.getSounds().localeSounds.get(audioLocale);

        return areSoundFilesPresent(filePath, soundFilesInfo);
    }

    protected void saveConfigHeaders(Map<String, List<String>> headers) {
        // A null or empty map leaves the saved headers untouched. The prefix match is
        // case-sensitive, and only the first value of each matching header is stored.
        if (headers != null && !headers.isEmpty()) {
            final JSONObject configResponseHeaders = new JSONObject();
            for (String key : headers.keySet()) {
                if (key != null && key.startsWith("x-jiny")) {
                    String headerValue = firstHeaderValue(headers, key);
                    try {
                        configResponseHeaders.put(key, headerValue);
                    } catch (JSONException ignore) {
                        // no handling required
                    }
                }
            }

            LeapSharedPref.getInstance().saveConfigResponseHeaders(configResponseHeaders);
        }
    }

    protected boolean isConfigCompressed(Map<String, List<String>> headers) {
        if (headers==null || headers.isEmpty()) {
            return false;
        }

        if (!headers.containsKey("x-config-compressed")) {
            return false;
        }

        final String compressed = firstHeaderValue(headers, "x-config-compressed");
        if (compressed == null || compressed.isEmpty()) {
            return false;
        }

        // Boolean.parseBoolean ignores case. Only "true" gives true; "1" or "yes" give false.
        return Boolean.parseBoolean(compressed);
    }

    /**
     * Provides the Sound Config Url from the router if routing is active, else the default one
     * @return the final Sound Config Url
     */
    protected String soundConfigUrl() {
        // A routed sound URL is used as-is, without buildUrl.
        String soundConfigUrlFromDna = LeapRouterCache.soundConfigUrl;
        final boolean isRoutingActive = LeapRouterCache.isEnabled && LeapRouterCache.isSoundConfigUrlActive;
        if (isRoutingActive) {
            LeapLog.debug("Router Active: Sound Config Url: "+soundConfigUrlFromDna);
            return soundConfigUrlFromDna;
        }
        return buildUrl("odin/api/v1/sounds");
    }

    /**
     * Provides the Config Url from the router if routing is active, else the default one
     * @return the final Config Url
     */
    protected String configUrl() {
        // A routed config URL is used as-is, without buildUrl.
        String configUrlFromDna = LeapRouterCache.configUrl;
        final boolean isRoutingActive = LeapRouterCache.isEnabled && LeapRouterCache.isConfigUrlActive;
        if (isRoutingActive) {
            LeapLog.debug("Router Active: Config Url: "+configUrlFromDna);
            return configUrlFromDna;
        }
        return  buildUrl("odin/api/v1/config/fetch");
    }

    /**
     * Analytics and exception URLs have no dedicated router URL. They follow only the router base
     * URL.
     */
    protected String analyticsUrl() {
        return buildUrl("odin/api/v1/analytics");
    }

    protected String exceptionUrl() {
        return buildUrl("odin/api/v1/exception");
    }
}
