/*
 * Assembles the HTTP headers and endpoint URLs that subclasses use for the config, analytics and
 * crash endpoints, and reads back the config response headers. Request headers are built from
 * static state in LeapCoreCache. They also include "x-jiny" response headers that
 * saveResponseHeaders stored in LeapSharedPref after an earlier config response, so a later
 * buildConfigHeaders call sends them again. URLs come from LeapRouterCache when its flags are on,
 * and otherwise from a fixed base joined with a relative API path. checkConfigCompressed and
 * hasAllFilesDownloaded let subclasses decide how to read a config body and whether the audio
 * files for a locale are already on disk.
 */
package is.leap.android.core.networking;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.analytics.DeviceInfo;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.LeapRouterCache;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JSONUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDownloadManager {

    /* HTTP STATUS CODES */
    protected static final int CODE_200 = 200; //success
    protected static final int CONTENT_NOT_MODIFIED = 304;
    protected static final int CODE_401 = 401; //unauthorized
    protected static final int CODE_404 = 404; //not found
    protected static final int CODE_500 = 500; //Internal Server error

    private static final String CONFIG_URL = "odin/api/v1/config/fetch";
    private static final String ANALYTICS_URL = "odin/api/v1/analytics";
    private static final String CRASH_URL = "odin/api/v1/exception";

    /*
     * Keys of HTTP headers
     */
    private static final String X_CLIENT_ID = "x-jiny-client-id";
    private static final String X_PILOT_CONFIG_VERSION = "x-pilot-config-version";
    private static final String X_LEAP_ID = "x-leap-id";
    private static final String X_SESSION_ID = "x-session-id";
    private static final String X_APP_VERSION_CODE = "x-app-version-code";
    private static final String X_APP_VERSION_NAME = "x-app-version-name";
    private static final String X_JINY_SDK_VERSION_NAME = "x-jiny-sdk-version-name";
    private static final String X_JINY_USER_LANGUAGE = "x-jiny-user-language";
    private static final String X_DEVICE = "x-device";
    private static final String X_API_LEVEL = "x-api-level";
    /**
     * Used both as a request header, always "true" on config calls, and as the response header
     * that checkConfigCompressed reads.
     */
    static final String X_CONFIG_COMPRESSED = "x-config-compressed";
    protected static final String X_JINY_DEPLOYMENT_IDS = "x-jiny-deployment-ids";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    private static final String VALUE_TRUE = "true";

    /**
     * Only response headers whose key starts with this prefix, compared case-sensitively, are
     * stored by saveResponseHeaders and sent again on the next config request.
     */
    private static final String HEADER_PREFIX_X_JINY = "x-jiny";


    /**
     * Later putAll calls overwrite earlier keys, so precedence from lowest to highest is:
     * compression and language, device info, caller-supplied response headers, saved response
     * headers, common headers. A non-null configResHeaders map passed in is itself modified when
     * saved headers are merged into it.
     */
    public Map<String, String> buildConfigHeaders(Map<String, String> configResHeaders, boolean ignoresSaveServerResHeaders) {

        Map<String, String> headersMap = new HashMap<>();
        //add x-config-compressed header
        headersMap.put(X_CONFIG_COMPRESSED, VALUE_TRUE);
        //add x-jiny-user-language
        List<LeapLanguage> leapLanguages = LeapCoreCache.leapLanguages;
        if(leapLanguages != null && !leapLanguages.isEmpty()) {
            // Only the first language in the cached list sets the language header.
            LeapLanguage leapLanguage = leapLanguages.get(0);
            String localeId = leapLanguage.locale;
            if(localeId != null && !localeId.isEmpty()) {
                headersMap.put(X_JINY_USER_LANGUAGE, localeId);
            }
        }

        //add device info headers; without them no further headers are added
        Map<String, String> deviceInfoHeader = getDeviceInfoHeader();
        if(deviceInfoHeader.isEmpty()) {
            return headersMap;
        }
        headersMap.putAll(deviceInfoHeader);

        // Lets the merge below run when the caller has no headers of its own.
        if(configResHeaders == null) {
            configResHeaders = new HashMap<>();
        }

        // When saved headers are used, they overwrite any caller-supplied value with the same key
        // before the combined set is copied into headersMap.
        if(!ignoresSaveServerResHeaders) {
            //get saved config-response-headers (new set of headers values will be saved when download config api response receives)
            Map<String, String> savedConfigResHeaders = getConfigResHeaders();
            //add saved response headers to headers map
            configResHeaders.putAll(savedConfigResHeaders);
        }
        headersMap.putAll(configResHeaders);
        //add common headers
        headersMap.putAll(getCommonHeaders());

        //return map
        return headersMap;
    }

    /**
     * Returns an empty map when deviceInfo is null or when both device and osVersion are null or
     * empty, which makes buildConfigHeaders return early.
     */
    private Map<String, String> getDeviceInfoHeader() {

        Map<String, String> headers = new HashMap<>();
        DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
        if(deviceInfo == null) {
            return headers;
        }

        //add x-device
        String device = deviceInfo.device;
        if(device != null && !device.isEmpty()) {
            headers.put(X_DEVICE, device);
        }

        //add x-api-level
        String osVersion = deviceInfo.osVersion;
        if(osVersion != null && !osVersion.isEmpty()) {
            headers.put(X_API_LEVEL, osVersion);
        }

        return headers;
    }

    /**
     * Unlike the config headers, this map holds just these three entries, with the key and id
     * passed in rather than read from LeapCoreCache; null arguments are stored as null values.
     */
    protected Map<String, String> getAnalyticsHeader(String apiKey, String leapUID) {

        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);
        headers.put(X_CLIENT_ID, apiKey);
        headers.put(X_LEAP_ID, leapUID);
        return headers;
    }

    /**
     * Added last in buildConfigHeaders, so these values win over any saved response header with
     * the same key. Content type, client id and SDK version name are always present; each
     * remaining entry appears only when its cached value is non-empty.
     */
    private Map<String, String> getCommonHeaders() {

        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);
        // Put even when LeapCoreCache.apiKey is null, since HashMap accepts null values.
        headers.put(X_CLIENT_ID, LeapCoreCache.apiKey);

        //add x-app-version-code,x-app-version-name
        DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
        if(deviceInfo != null) {
            String versionCode = deviceInfo.versionCode;
            if(versionCode != null && !versionCode.isEmpty()) {
                headers.put(X_APP_VERSION_CODE, versionCode);
            }

            //add app  version name
            String versionName = deviceInfo.versionName;
            if(versionName != null && !versionName.isEmpty()) {
                headers.put(X_APP_VERSION_NAME, versionName);
            }
        }

        //add x-jiny-sdk-version-name
        headers.put(X_JINY_SDK_VERSION_NAME, "unspecified");
        //add x-pilot-config-version
        String configVersion = LeapCoreCache.configVersion;
        if(configVersion != null && !configVersion.isEmpty()) {
            headers.put(X_PILOT_CONFIG_VERSION, configVersion);
        }

        //add x-leap-id
        String leapUID = LeapCoreCache.leapUID;
        if(leapUID != null && !leapUID.isEmpty()) {
            headers.put(X_LEAP_ID, leapUID);
        }
        //add x-session-id
        String sessionId = LeapCoreCache.sessionId;
        if(sessionId != null && !sessionId.isEmpty()) {
            headers.put(X_SESSION_ID, sessionId);
        }

        return headers;
    }

    /**
     * Falls back to an empty map when nothing is stored or when the stored JSON cannot be turned
     * into a string map, so the caller can merge the result without checks.
     */
    private Map<String, String> getConfigResHeaders() {

        JSONObject configResponseHeadersObj = LeapSharedPref.getInstance().getConfigResponseHeaders();
        if(configResponseHeadersObj != null) {
            try {
                return JSONUtil.getMapWithStringValue(configResponseHeadersObj);
            } catch (JSONException ignored) { }
        }
        return new HashMap<>();
    }

    /**
     * Only the directory's existence is checked here; each sound is then looked up by its own
     * fileUriPath. Null sounds and sounds with no path are skipped, so a list made only of such
     * entries counts as complete, while a null or empty list returns false. Example: for paths A
     * and B where B is absent on disk, the loop returns false at B.
     */
    private boolean hasAllFilesDownloaded(String audioFolderDir, List<SoundInfo> sounds) {

        File fileDirectory = new File(audioFolderDir);
        if(!fileDirectory.exists()) {
            return false;
        }
        //check files in directory
        if(sounds != null && !sounds.isEmpty()) {
            //compare files with downloaded files
            for(SoundInfo soundInfo : sounds) {
                if(soundInfo == null) {
                    continue;
                }
                String fileUriPath = soundInfo.fileUriPath;
                if(fileUriPath == null || fileUriPath.isEmpty()) {
                    continue;
                }
                File file = new File(fileUriPath);
                if(!file.exists()) {
                    //file not downloaded
                    return false;
                }
            }

            //return true if all files are downloaded
            return true;
        }

        return false;
    }

    /**
     * A locale with no entry in soundsMap yields a null list and so false. The directory checked
     * is the one FileUtils.getLeapFolder returns.
     */
    protected boolean hasAllFilesDownloaded(String audioLocale, Map<String, List<SoundInfo>> soundsMap) {
        //get sounds of supported context
        List<SoundInfo> ctxSounds = soundsMap.get(audioLocale);
        //get audio folder path
        String contextAudioFolderDir = FileUtils.getLeapFolder();
        return hasAllFilesDownloaded(contextAudioFolderDir, ctxSounds);
    }

    /**
     * A multi-valued header yields only its first value; an absent or empty list gives null.
     */
    private String getResponseValue(Map<String, List<String>> respHeaders, String resKey) {

        List<String> values = respHeaders.get(resKey);
        if(values != null && values.size() >= 1) {
            return values.get(0);
        }

        return null;
    }

    /**
     * Builds a fresh object from this response alone and passes it to LeapSharedPref. For a
     * non-empty map with no matching key, that object is empty. Nothing is passed for a null or
     * empty map.
     */
    protected void saveResponseHeaders(Map<String, List<String>> respHeaders) {

        if(respHeaders == null || respHeaders.isEmpty()) {
            return;
        }

        JSONObject configResponseHeaders = new JSONObject();
        Set<String> resKeySet = respHeaders.keySet();
        for(String resKey : resKeySet) {
            //the status line is stored under a null key
            if(resKey != null && resKey.startsWith(HEADER_PREFIX_X_JINY)) {
                String headerValue = getResponseValue(respHeaders, resKey);
                try {
                    configResponseHeaders.put(resKey, headerValue);
                } catch (JSONException ignored) { }
            }
        }

        //Save response header to SharedPref need to use when config Api call next time
        LeapSharedPref.getInstance().saveConfigResponseHeaders(configResponseHeaders);
    }

    /**
     * Returns true only when the header is present and its first value parses as true, ignoring
     * case: "TRUE" counts, but "1" or "yes" do not. Null, empty or missing headers give false.
     */
    protected boolean checkConfigCompressed(Map<String, List<String>> respHeaders) {

        if(respHeaders == null || respHeaders.isEmpty()) {
            return false;
        }

        //if headers does not contains GZIP header
        if(!respHeaders.containsKey(X_CONFIG_COMPRESSED)) {
            return false;
        }

        //get the value of x-config-compressed
        String xConfigCompressedStr = getResponseValue(respHeaders, X_CONFIG_COMPRESSED);
        if(xConfigCompressedStr == null || xConfigCompressedStr.isEmpty()) {
            return false;
        }

        return Boolean.parseBoolean(xConfigCompressedStr);
    }

    /**
     * When the router and its config-URL flag are both on, its configUrl is returned unchanged and
     * not joined with any base. Otherwise the path goes through getUrl, which may still use the
     * router base URL. Example: isEnabled true, isConfigUrlEnabled false and isBaseUrlEnabled true
     * give baseUrl + "odin/api/v1/config/fetch".
     */
    protected String getApiUrl() {
        //Here will fetch from LeapRouterCache
        String configUrl = LeapRouterCache.configUrl;
        if(!LeapRouterCache.isEnabled || !LeapRouterCache.isConfigUrlEnabled) {
            return getUrl(CONFIG_URL);
        } else {
            //Return routerConfigURL
            LeapCoreLogger.debugCore("Router Active: Config Url: "+configUrl);
            return configUrl;
        }
    }

    /**
     * The path is appended with no separator, so a router baseUrl must end with "/" for the joined
     * string to form a proper URL.
     */
    private String getUrl(String apiPath){

        if(!LeapRouterCache.isEnabled || !LeapRouterCache.isBaseUrlEnabled) {
            return "https://api-stage.example/"+apiPath;
        } else {
            String baseUrl = LeapRouterCache.baseUrl;
            LeapCoreLogger.debugCore("Router Active : BaseUrl: "+baseUrl+" :API: "+apiPath);
            return baseUrl+apiPath;
        }
    }
    protected String getAnalyticsUrl(){
        return getUrl(ANALYTICS_URL);
    }

    protected String getCrashAnalyticsUrl(){
        return getUrl(CRASH_URL);
    }
}
