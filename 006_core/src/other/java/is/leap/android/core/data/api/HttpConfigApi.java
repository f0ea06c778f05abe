/*
 * Fetches the app configuration with a PUT that carries the cached SDK, device, app and user
 * parameters, and fetches the discovery sound configuration with a GET; both requests run on the
 * given executor. A 200 response is parsed into ConfigData, applied to the static LeapCoreCache
 * and saved to shared preferences. A 304, or a failure to resolve the host, restores the last
 * saved copy instead. Config results go to ConfigCallback and sound results go to SoundCallback,
 * but restoring the sound config does not notify anyone.
 */
package is.leap.android.core.data.api;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppConfig;
import is.leap.android.core.data.model.ConfigData;
import is.leap.android.core.data.model.DeploymentInfo;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundConfig;
import is.leap.android.core.networking.BaseHttpRequest;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JsonUtils;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConfigApi extends BaseHttpRequest implements ConfigApi {

    /**
     * Passed to the execute call of every request.
     */
    private final ThreadExecutor executor;

    public HttpConfigApi(ThreadExecutor executor) {
        this.executor = executor;
    }

    /**
     * Returns null when the parameters cannot be converted to JSON; that null is then passed to
     * body().
     */
    private JSONObject buildRequestBody() {
        JSONObject body = null;
        try {
            Map<String, Object> cacheParams = collectCacheParams();
            body = JsonUtils.toJson(cacheParams);
        } catch (JSONException ignore) {

        }
        return body;
    }

    private Map<String, String> buildHeaders() {
        return getHeaders(null);
    }

    /**
     * Offline path: completes only if the stored config restores and canUseCachedConfig allows it.
     * Otherwise the callback hears nothing, not even onError.
     */
    private void notifyCachedConfig(ConfigCallback callback) {
        boolean cacheConfigError = restoreLeapConfig();
        if (cacheConfigError) return;
        boolean canUseCache = canUseCachedConfig();
        if (!canUseCache) return;
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * A 304 means the stored copy is current, so it is loaded without the freshness check; a
     * missing or unreadable copy leaves the callback silent.
     */
    private void notifyNotModified(ConfigCallback callback) {
        boolean cacheConfigError = restoreLeapConfig();
        if (cacheConfigError) return;
        if(callback != null) {
            callback.onComplete();
        }
    }

    /**
     * True means failure: nothing stored, a parse error, or no AppConfig. False comes only after
     * the restored app config has been set in LeapCoreCache.
     */
    private boolean restoreLeapConfig() {
        JSONObject leapConfigJson = LeapCoreInternal.getSharedPref().getLeapConfiguration();
        if (leapConfigJson == null) return true;
        ConfigData configData = null;
        try {
            configData = ConfigData.fromJson(leapConfigJson);
        } catch (JSONException ignore) {}

        if (configData == null) return true;
        AppConfig appConfig = configData.getConfig();
        if (appConfig == null) return true;
        LeapCoreCache.setAppConfig(appConfig);
        return false;
    }

    private void cacheLanguages(ConfigData configData) {
        // save languages only when response is compressed
        if (!configData.isCompressed()) return;
        List<LeapLanguage> languages = configData.getLeapLanguages();
        // A null or empty list leaves the languages cached earlier in place.
        if (languages != null && !languages.isEmpty()) LeapCoreCache.leapLanguages = languages;
    }

    /**
     * Set the compression flag before applyConfig, because cacheLanguages reads it. Persist the
     * config before onComplete so listeners find it stored. Any parse failure is only logged, and
     * the callback is not called.
     */
    private void handleConfigResponse(Http.Response response, ConfigCallback callback) {
        try {
            // Headers are processed before the body is parsed, so they take effect even if parsing
            // later fails.
            handleResponseHeaders(response.respHeaders);
            boolean isCompressed = isCompressedResponse(response.respHeaders);
            ConfigData configData = ConfigData.fromJson(response.asJSONObject());
            configData.setCompressed(isCompressed);
            // The boolean result is ignored, so a ConfigData without an AppConfig is still saved
            // and reported complete.
            applyConfig(configData, callback);
            LeapCoreInternal.getSharedPref().saveLeapConfiguration(ConfigData.toJson(configData).toString());
            callback.onComplete();
        } catch (JSONException e) {
            CoreLogger.logConfigError("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            CoreLogger.logConfigException("handleConfigOkResponse() : Invalid config", e);
        }
    }

    /**
     * Returns false and changes nothing when the data or its AppConfig is missing. Otherwise it
     * stores the params and languages, then reports the pending flag, and sets the app config
     * last, so onSoundFlagsChanged runs before the new AppConfig is in the cache.
     */
    private boolean applyConfig(ConfigData configData, ConfigCallback callback) {
        if (configData == null) return false;
        AppConfig appConfig = configData.getConfig();
        if (appConfig == null) return false;
        LeapCoreCache.configParams = configData.getParams();
        cacheLanguages(configData);
        boolean hasAnyFlagSet = hasAnyFlagSet(appConfig);
        if(callback != null) {
            callback.onSoundFlagsChanged(hasAnyFlagSet);
        }
        LeapCoreCache.setAppConfig(appConfig);
        return true;
    }

    /**
     * Stops at the first non-null entry with pending set. Example: {a: pending false, b: null, c:
     * pending true} is checked a, then b, then c, and returns true. A null or empty map gives
     * false.
     */
    private boolean hasAnyFlagSet(AppConfig appConfig) {
        Map<String, DeploymentInfo> flowInfoHashMap = appConfig.projectParams;
        boolean hasAnyFlagSet = false;
        if (flowInfoHashMap == null || flowInfoHashMap.isEmpty()) return false;
        for (Map.Entry<String, DeploymentInfo> entry : appConfig.projectParams.entrySet()) {
            DeploymentInfo flowInfo = entry.getValue();
            if (flowInfo != null && flowInfo.pending) {
                hasAnyFlagSet = true;
                break;
            }
        }
        return hasAnyFlagSet;
    }

    /**
     * Same steps as restoreLeapConfig, but silent: any missing or unparseable piece simply leaves
     * the cached sound config unchanged.
     */
    private void restoreSoundConfig() {
        JSONObject leapSoundConfigJson = LeapCoreInternal.getSharedPref().getLeapSoundConfig();
        if (leapSoundConfigJson == null) return;
        ConfigData configData = null;
        try {
            configData = ConfigData.fromJson(leapSoundConfigJson);
        } catch (JSONException ignore) {}

        if (configData == null) return;
        SoundConfig soundConfig = configData.getDiscoverySounds();
        if (soundConfig == null) return;
        LeapCoreCache.setSoundConfig(soundConfig);
    }

    private void handleSoundResponse(Http.Response response, SoundCallback callback) {
        try {
            // Unlike the config path, response headers are not handled here, and only
            // JSONException is caught.
            boolean isCompressed = isCompressedResponse(response.respHeaders);
            ConfigData configData = ConfigData.fromJson(response.asJSONObject());
            // handle compressed
            configData.setCompressed(isCompressed);
            // The boolean result is ignored, so the config is saved and success is reported even
            // when it has no discovery sounds.
            cacheSoundConfig(configData);
            LeapCoreInternal.getSharedPref().saveLeapSoundConfig(ConfigData.toJson(configData));
            callback.onSoundSuccess();
        } catch (JSONException e) {
            CoreLogger.logConfigError("handleContextSoundOk() : Error" + e.getMessage());
        }
    }

    private boolean cacheSoundConfig(ConfigData configData) {
        if (configData == null) return false;
        SoundConfig soundConfig = configData.getDiscoverySounds();
        if (soundConfig == null) return false;
        LeapCoreCache.setSoundConfig(soundConfig);
        return true;
    }

    /**
     * prepareRequestParams refreshes the four maps first. They are merged in the order sdk,
     * device, app, user, so for a key present in several maps the later map wins; a key in both
     * device and user params ends up with the user value.
     */
    public static Map<String, Object> collectCacheParams() {
        Map<String, Object> cacheParams = new HashMap<>();
        LeapCoreCache.prepareRequestParams();
        cacheParams.putAll(LeapCoreCache.sdkParams);
        cacheParams.putAll(LeapCoreCache.deviceParams);
        cacheParams.putAll(LeapCoreCache.appParams);
        cacheParams.putAll(LeapCoreCache.userParams);
        return cacheParams;
    }

    @Override
    public void updateConfig(ConfigCallback callback) {
        new Http.Request("PUT").url(getConfigUrl()).enableLog(LeapCoreCache.isLogEnabled)
                .header(buildHeaders()).body(buildRequestBody()).execute(executor, new Http.HttpCb() {
                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        // Only 200 and 304 are handled here; any other status that reaches
                        // onResponse produces no callback.
                        switch (response.status) {
                            case HttpURLConnection.HTTP_OK:
                                handleConfigResponse(response, callback);
                                break;
                            case HttpURLConnection.HTTP_NOT_MODIFIED:
                                notifyNotModified(callback);
                                break;
                        }
                    }
                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception e) {
                        // An unresolvable host falls back to the stored config rather than
                        // reporting an error.
                        if (e instanceof UnknownHostException) {
                            notifyCachedConfig(callback);
                        } else if (response == null) {
                            // With no response at all, 400 is reported as the error code.
                            callback.onError(HttpURLConnection.HTTP_BAD_REQUEST);
                        } else {
                            callback.onError(response.status);
                        }
                    }
                });
    }

    @Override
    public void fetchSoundConfig(SoundCallback callback) {
        // Uses the sound-specific headers, and this GET has no body.
        Http.Request request = new Http.Request("GET").url(getSoundConfigUrl()).enableLog(LeapCoreCache.isLogEnabled).header(getSoundConfigHeaders());
        request.execute(executor, new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request request, Http.Response response) {
                switch (response.status) {
                    case HttpURLConnection.HTTP_OK:
                        handleSoundResponse(response, callback);
                        break;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        // A 304 only reloads the stored sound config; the callback is not called.
                        restoreSoundConfig();
                        break;
                }
            }

            @Override
            public void onFailure(Http.Request request, Http.Response response, Exception e) {
                if (e instanceof UnknownHostException) {
                    restoreSoundConfig();
                } else if (response == null) {
                    if (callback != null) callback.onSoundError(HttpURLConnection.HTTP_BAD_REQUEST);
                } else {
                    // Only these five statuses are logged and reported; any other failing status
                    // is dropped silently.
                    switch (response.status) {
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            CoreLogger.logConfigError("Context Sound Error: " + response.status);
                            if (callback != null) callback.onSoundError(response.status);
                            break;
                    }
                }
            }
        });
    }
}
