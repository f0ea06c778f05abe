/*
 * Shared helpers for the SDK's HTTP requests: building header maps from values cached in
 * LeapCoreCache, choosing endpoint URLs between a router and a built-in default base, and checking
 * that the current locale's sound files are on disk. Config response headers go round in a loop:
 * storeConfigResponseHeaders keeps the x-jiny ones in shared preferences, and getConfigHeaders
 * reads them back into the next config request. Header and URL builders read static state from
 * LeapCoreCache and DataSync at call time, so each request reflects whatever those hold when it is
 * built.
 */
package is.leap.android.core.networking;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.CoreLogger;
import is.leap.android.core.device.DeviceInfo;
import is.leap.android.core.data.DataSync;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ConfigData;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHttpRequest {

    /**
     * Returns true only when the saved sound config parses and every listed file for the current
     * audio locale exists. A parse failure leaves configData null and yields false.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean soundsDownloaded() {
        String selectedLocale = LeapCoreCache.audioLocale;
        String leapFolderPath = FileUtils.getLeapFolder();
        JSONObject leapSoundConfigJson = LeapCoreInternal.getSharedPref().getLeapSoundConfig();
        ConfigData configData = null;

        try {
            configData = ConfigData.fromJson(leapSoundConfigJson);
        } catch (JSONException e) {
            // No need for handling
        }

        if (configData == null)
            return false;

        // The locale comes from LeapCoreCache.audioLocale. A null list from this lookup makes
        // soundFilesExist return false.
        List<SoundInfo> sounds = configData.getDiscoverySounds().sounds.get(selectedLocale);
        //noinspection RedundantIfStatement
        if (!soundFilesExist(leapFolderPath, sounds))
            return false;

        return true;
    }

    /**
     * Checks the folder first, then each entry in order, stopping at the first missing file. Null
     * entries and blank paths are skipped, so three entries where one path is empty and the other
     * two files exist give true. A list made only of blank paths also gives true.
     */
    private boolean soundFilesExist(String leapFolder, List<SoundInfo> sounds){
        File leapDirectory = new File(leapFolder);
        if (!leapDirectory.exists())
            return false;

        if (sounds == null || sounds.isEmpty())
            return false;

        for (SoundInfo soundInfo : sounds){
            if (soundInfo == null)
                continue;

            String fileUriPath = soundInfo.fileUriPath;

            if(fileUriPath == null || fileUriPath.isEmpty())
                continue;

            File soundFile = new File(fileUriPath);
            if (!soundFile.exists())
                return false;
        }
        return true;
    }

    /**
     * Keeps only headers whose name starts with the case-sensitive prefix x-jiny, taking the first
     * value of each, and hands them to shared preferences as one JSON object. A null or empty map
     * returns before saving, so whatever was stored earlier is left as is.
     */
    protected void storeConfigResponseHeaders(Map<String, List<String>> configResponseHeaders) {
        if (configResponseHeaders == null || configResponseHeaders.isEmpty())
            return;

        String xJinyHeaderPrefix = "x-jiny";
        JSONObject jinyResponseHeaders = new JSONObject();
        for (String key: configResponseHeaders.keySet()) {
            // The null check is needed because startsWith would throw on a null key.
            if (key != null && key.startsWith(xJinyHeaderPrefix)){
                String value = firstHeaderValue(configResponseHeaders, key);
                try {
                    jinyResponseHeaders.put(key, value);
                } catch (JSONException e) {
                    // Noting to handle
                }
            }
        }
        LeapSharedPref.getInstance().saveConfigResponseHeaders(jinyResponseHeaders);
    }

    /**
     * True only when the first value of x-config-compressed parses as true. Boolean.parseBoolean
     * ignores case, so "TRUE" counts but "1" or "yes" give false. The key lookup is exact and
     * case-sensitive.
     */
    @SuppressWarnings("RedundantIfStatement")
    protected boolean isConfigCompressed(Map<String, List<String>> configResponseHeaders) {
        if (configResponseHeaders == null || configResponseHeaders.isEmpty())
            return false;

        String xJinyConfigCompressedKey = "x-config-compressed";

        if (!configResponseHeaders.containsKey(xJinyConfigCompressedKey))
            return false;

        String xJinyConfigCompressedValue = firstHeaderValue(configResponseHeaders, xJinyConfigCompressedKey);
        if(xJinyConfigCompressedValue == null ||  xJinyConfigCompressedValue.isEmpty())
            return false;

        return  Boolean.parseBoolean(xJinyConfigCompressedValue);
    }

    /**
     * Returns null for a missing key or an empty value list, and both callers treat that as
     * absent.
     */
    private String firstHeaderValue(Map<String, List<String>> headers, String key){
        List<String> values = headers.get(key);
        if (values == null || values.size() < 1)
            return null;
        return values.get(0);
    }

    /**
     * Content-Type and the client id are always set, even when the cached client id is null. Every
     * other header is added only when its cached value is non-null and non-empty.
     */
    private Map<String,String> getBaseHeaders(){
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-jiny-client-id", LeapCoreCache.clientId);
        DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
        if (deviceInfo != null){
            String appVersionCode = deviceInfo.versionCode;
            String appVersionName = deviceInfo.versionName;
            if (appVersionCode !=null && !appVersionCode.isEmpty())
                headers.put("x-app-version-code", appVersionCode);

            if (appVersionName != null && !appVersionName.isEmpty())
                headers.put("x-app-version-name", appVersionName);
        }

        String leapSdkVersionName = "1.0.9";
        headers.put("x-jiny-sdk-version-name", leapSdkVersionName);


        String pilotConfigVersion = LeapCoreCache.pilotConfigVersion;

        if (pilotConfigVersion != null && !pilotConfigVersion.isEmpty())
            headers.put("x-pilot-config-version", pilotConfigVersion);

        String leapId = LeapCoreCache.leapId;
        if (leapId != null && !leapId.isEmpty())
            headers.put("x-leap-id", leapId);

        String sessionId = LeapCoreCache.sessionId;
        if (sessionId != null && !sessionId.isEmpty())
            headers.put("x-session-id", sessionId);

        return headers;
	}

    /**
     * Saved response headers go in after the base set, so a saved header with the same name
     * replaces the base value. The compression flag is put last, so no saved header can turn it
     * off.
     */
    protected Map<String, String> getConfigHeaders() {
        Map<String, String> headers = getBaseHeaders();
        Map<String, String> savedConfigHeaders = getSavedConfigHeaders();
        headers.putAll(savedConfigHeaders);
		headers.put("x-config-compressed", "true");
        return headers;
    }

    /**
     * Falls back to an empty map when nothing is stored or the JSON can't be converted, so callers
     * can putAll without a null check.
     */
    private Map<String, String> getSavedConfigHeaders(){
        JSONObject configResponseHeadersJson = LeapSharedPref.getInstance().getConfigResponseHeaders();
        try {
            if(configResponseHeadersJson != null)
                return JsonUtils.toMap(configResponseHeadersJson);
            return new HashMap<>();
        }
        catch (JSONException e) {
            return new HashMap<>();
        }
    }

    /**
     * Builds a minimal header set from the given ids alone, without reading LeapCoreCache.
     */
    protected Map<String, String> buildHeaders(String clientId, String leapId) {
        Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
        headers.put("x-jiny-client-id", clientId);
        headers.put("x-leap-id", leapId);
		return headers;
	}

    /**
     * Headers are layered in order: base, compression flag, user language, device headers, then
     * extraHeaders. A caller's entry therefore replaces any earlier one with the same name:
     * passing {x-leap-id: abc} sends abc instead of the cached id.
     */
    public Map<String, String> getHeaders(Map<String, String> extraHeaders) {
        Map<String, String> headers = getBaseHeaders();
        headers.put("x-config-compressed", "true");

        String usersPreferredLocale = null;
        List<LeapLanguage> leapLanguages = LeapCoreCache.leapLanguages;
        // Only the first cached language is used as the preferred locale.
        if(leapLanguages != null && !leapLanguages.isEmpty()) {
            LeapLanguage topLanguage = leapLanguages.get(0);
            usersPreferredLocale = topLanguage.locale;
        }
        if (usersPreferredLocale != null && !usersPreferredLocale.isEmpty())
            headers.put("x-jiny-user-language", usersPreferredLocale);

        Map<String, String> deviceHeaders = getDeviceHeaders();
        if (!deviceHeaders.isEmpty())
            headers.putAll(deviceHeaders);

        if (extraHeaders != null)
            headers.putAll(extraHeaders);
        return headers;
    }

    /**
     * Returns an empty map when no DeviceInfo is cached. Each field becomes a header only when it
     * is non-empty.
     */
    private Map<String, String> getDeviceHeaders() {
        Map<String, String> deviceHeaders = new HashMap<>();

        DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
        if(deviceInfo == null)
            return deviceHeaders;

        String modelName = deviceInfo.device;
        String apiLevel = deviceInfo.apiLevel;
        String appUpdatedAt = deviceInfo.lastUpdated;
        String appInstalledAt = deviceInfo.firstInstalled;

        if (modelName != null && !modelName.isEmpty())
            deviceHeaders.put("x-device", modelName);

        if (apiLevel != null && !apiLevel.isEmpty())
            deviceHeaders.put("x-api-level", apiLevel);

        if (appUpdatedAt != null && !appUpdatedAt.isEmpty())
            deviceHeaders.put("x-app-last-updated", appUpdatedAt);

        if (appInstalledAt != null && !appInstalledAt.isEmpty())
            deviceHeaders.put("x-app-first-installed", appInstalledAt);

        return deviceHeaders;
    }

    protected String getAnalyticsUrl() {
        String analyticsApi = "odin/api/v1/analytics";
        return buildUrl(analyticsApi);
    }

    protected String getExceptionUrl() {
        String exceptionApi = "odin/api/v1/exception";
        return buildUrl(exceptionApi);
    }

    /**
     * Returns the full router config URL as given when both the router and its config route are
     * enabled. This skips the routerReady check that buildUrl applies; otherwise the URL is built
     * from the fixed API path.
     */
    protected  String getConfigUrl(){
		String routerConfigUrl = DataSync.configUrl;
		if(isRouterActive(DataSync.configRouterEnabled))
		{
			CoreLogger.logCore("Router Active: Config Url: "+ routerConfigUrl);
			return routerConfigUrl;
		}
		return buildUrl("odin/api/v1/config/fetch");
	}

	/**
	 * Makes the same choice as getConfigUrl, using the sound route flag and the sound URL.
	 */
	protected  String getSoundConfigUrl(){
		String routerSoundConfigUrl = DataSync.soundConfigUrl;
		if(isRouterActive(DataSync.soundRouterEnabled))
		{
			CoreLogger.logCore("Router Active: Sound Config Url: "+ routerSoundConfigUrl);
			return routerSoundConfigUrl;
		}
		return buildUrl("odin/api/v1/sounds");
	}

    private boolean isRouterActive(boolean isConfigAvailable){
		return DataSync.routerEnabled && isConfigAvailable;
	}

	/**
	 * The path is appended directly, so the base must end with a slash: a router base ending in /
	 * plus odin/api/v1/analytics gives base/odin/api/v1/analytics. The router base is used only
	 * when the router is both enabled and ready; otherwise the built-in default base is used.
	 */
	private String buildUrl(String api) {
		boolean isRouterActive = DataSync.routerEnabled && DataSync.routerReady;
		if(isRouterActive)
		{
			String baseUrl = DataSync.routerBaseUrl;
			CoreLogger.logCore("Router Active : BaseUrl: "+baseUrl+" :API: "+api);
			return baseUrl + api;
		}
		String defaultBaseUrl = "https://backend.example/";
		return defaultBaseUrl + api;

	}
}
