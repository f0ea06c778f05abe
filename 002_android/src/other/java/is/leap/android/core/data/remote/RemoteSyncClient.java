/*
 * Fetches project configuration and sound configuration over HTTP on the given executor. Each
 * successful response is applied to LeapCoreCache and saved in shared preferences. A config
 * request is a PUT whose body holds the current session and custom properties. A 200 response is
 * parsed, applied, saved and reported, while a 304 restores the stored copy into the cache. Sounds
 * use a GET with the same 200/304 split, but their fallbacks report nothing. When the host cannot
 * be resolved, both requests fall back to stored data; config also requires that sounds are
 * already cached before it reports success.
 */
package is.leap.android.core.data.remote;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLog;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DiscoverySounds;
import is.leap.android.core.data.model.ProjectConfig;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.data.model.SoundConfig;
import is.leap.android.core.networking.BaseApiClient;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JsonUtils;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSyncClient extends BaseApiClient implements ListenerRegistry {

    /**
     * Passed to every request's execute call.
     */
    private final ThreadExecutor executor;


    public RemoteSyncClient(ThreadExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void fetchConfig(final ConfigCallback callback) {
        // Headers come from buildHeaders(null); the body is buildRequestParams converted to JSON,
        // or null when that conversion fails.
        new Http.Request("PUT")
                .url(configUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .header(deviceHeaders())
                .body(buildConfigBody())
                .execute(executor, new Http.HttpCb() {
                    @Override
                    public void onResponse(Http.Request req, Http.Response res) {
                        // Only 200 and 304 are acted on; any other status delivered to onResponse
                        // calls no callback.
                        switch (res.status) {
                            case 200:
                                handleConfigOkResponse(res, callback);
                                break;
                            case 304:
                                notifyNotModified(callback);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Http.Request req, Http.Response res, Exception e) {
                        // An unresolvable host is handled as offline: stored config is used
                        // instead of reporting an error.
                        if (e instanceof UnknownHostException) {
                            notifyCachedConfig(callback);
                            return;
                        }
                        // With no response object at all, 400 is reported as the error code.
                        if (res == null) {
                            callback.onConfigError(400);
                            return;
                        }
                        callback.onConfigError(res.status);
                    }
                });
    }

    private JSONObject buildConfigBody() {
        try {
            return JsonUtils.toJsonObject(buildRequestParams());
        } catch (JSONException ignored) {
            return null;
        }
    }

    private Map<String, String> deviceHeaders() {
        return buildHeaders(null);
    }

    /**
     * Response headers are saved before parsing, and the compression flag is read from them.
     * applyConfig fires onConfigLoaded before the config is serialized and saved, and onConfigOk
     * comes last. A JSONException reports onConfigError with the response status, which is 200 on
     * this path; any other exception is only logged.
     */
    private void handleConfigOkResponse(Http.Response res, ConfigCallback callback) {
        try {
            Map<String, List<String>> headers = res.respHeaders;
            saveConfigHeaders(headers);

            boolean isCompressed = isConfigCompressed(headers);
            JSONObject resp = res.asJSONObject();
            SoundConfig config = SoundConfig.fromJson(resp);
            config.setCompressed(isCompressed);

            applyConfig(config, callback);

            JSONObject json = SoundConfig.toJson(config);
            LeapCoreInternal.getSharedPref().saveLeapConfiguration(json.toString());

            callback.onConfigOk();
        } catch (JSONException e) {
            LeapLog.error("handleConfigOkResponse() : " + e.getMessage());
            callback.onConfigError(res.status);
        } catch (Exception e) {
            LeapLog.exception("handleConfigOkResponse() : Invalid config", e);
        }
    }

    /**
     * On 304 the stored config is put back into the cache; when that fails, no callback is called.
     */
    private void notifyNotModified(ConfigCallback callback) {
        if (restoreStoredConfigFailed()) return;
        if (callback != null) callback.onConfigOk();
    }

    /**
     * Returns true on failure: nothing stored, stored JSON that does not parse, or
     * buildProjectConfig giving null. Only on success is the cache updated.
     */
    private boolean restoreStoredConfigFailed() {
        JSONObject json = LeapCoreInternal.getSharedPref().getLeapConfiguration();
        if (json == null) return true;

        SoundConfig config = null;
        try {
            config = SoundConfig.fromJson(json);
        } catch (JSONException ignore) {
        }

        if (config == null) return true;

        ProjectConfig projectConfig = config.buildProjectConfig();
        if (projectConfig == null) return true;

        LeapCoreCache.setConfig(projectConfig);
        return false;
    }

    /**
     * The offline path reports success only when a stored config could be restored and
     * areSoundsCached reports true; otherwise the callback stays silent.
     */
    private void notifyCachedConfig(ConfigCallback callback) {
        if (restoreStoredConfigFailed()) return;
        if (!areSoundsCached()) return;
        if (callback != null) callback.onConfigOk();
    }

    /**
     * defaultLanguage and supported locales are set before onConfigLoaded, but setConfig runs
     * after it. A listener that reads the cached config inside onConfigLoaded therefore still sees
     * the previous config.
     */
    private boolean applyConfig(SoundConfig soundConfig, ConfigCallback callback) {
        if (soundConfig == null) return false;

        ProjectConfig config = soundConfig.buildProjectConfig();
        if (config == null) return false;

        LeapCoreCache.defaultLanguage = soundConfig.getParams();
        applySupportedLocales(soundConfig);

        boolean configLoaded = hasEnabledParams(config);

        if (callback != null) callback.onConfigLoaded(configLoaded);

        LeapCoreCache.setConfig(config);

        return true;
    }


    private void applySupportedLocales(SoundConfig soundConfig) {
        // Locales are replaced only for compressed configs with a non-empty list; otherwise the
        // previous supportedLocales stay.
        if (!soundConfig.isCompressed()) return;
        List<String> localeCodes = soundConfig.getLeapLanguages();
        if (localeCodes != null && !localeCodes.isEmpty()) {
            LeapCoreCache.supportedLocales = localeCodes;
        }
    }

    /**
     * True as soon as any parameter is enabled. Example: {a: disabled, b: enabled} gives true,
     * while an empty or null map gives false.
     */
    private boolean hasEnabledParams(ProjectConfig config) {
        Map<String, ProjectParameters> params = config.projectParameters;
        boolean enable = false;
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, ProjectParameters> entry : config.projectParameters.entrySet()) {
                ProjectParameters param = entry.getValue();
                if (param != null && param.enabled) {
                    enable = true;
                    break;
                }
            }
        }
        return enable;
    }


    /**
     * Each failure step returns quietly and leaves the sound cache unchanged.
     */
    private void restoreStoredSounds() {
        JSONObject json = LeapCoreInternal.getSharedPref().getLeapSoundConfig();
        if (json == null) return;

        SoundConfig soundConfig = null;
        try {
            soundConfig = SoundConfig.fromJson(json);
        } catch (JSONException ignore) {
        }

        if (soundConfig == null) return;

        DiscoverySounds sounds = soundConfig.buildSoundConfig();
        if (sounds == null) return;
        LeapCoreCache.cacheSounds(sounds);
    }

    @Override
    public void fetchSound(final SoundCallback callback) {
        // Unlike fetchConfig, this is a GET with no body, and it uses configRequestHeaders.
        new Http.Request("GET").url(soundConfigUrl()).enableLog(LeapCoreCache.isLogEnabled)
                .header(configRequestHeaders()).execute(executor, new Http.HttpCb() {
                    @Override
                    public void onResponse(Http.Request req, Http.Response res) {
                        switch (res.status) {
                            case 200:
                                handleContextSoundOk(res, callback);
                                break;
                            case 304:
                                // On 304 the stored sounds are restored, and no SoundCallback
                                // method is called.
                                restoreStoredSounds();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Http.Request req, Http.Response res, Exception e) {
                        if (e instanceof UnknownHostException) {
                            restoreStoredSounds();
                            return;
                        }
                        if (res == null) {
                            return;
                        }
                        // Only 400, 401, 403, 404 and 500 are reported through onSoundError; other
                        // failure statuses are dropped.
                        switch (res.status) {
                            case 400:
                            case 401:
                            case 403:
                            case 404:
                            case 500:
                                LeapLog.error("Context Sound Error: " + res.status);
                                if (callback != null) callback.onSoundError(res.status);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Same sequence as the config handler, minus header saving: parse, mark compression, cache the
     * sounds, save, then report.
     */
    private void handleContextSoundOk(Http.Response res, SoundCallback callback) {
        try {
            Map<String, List<String>> headers = res.respHeaders;
            boolean isCompressed = isConfigCompressed(headers);
            JSONObject resp = res.asJSONObject();
            SoundConfig config = SoundConfig.fromJson(resp);
            config.setCompressed(isCompressed);

            applySoundConfig(config);

            JSONObject json = SoundConfig.toJson(config);
            LeapCoreInternal.getSharedPref().saveLeapSoundConfig(json);

            callback.onSoundOk();
        } catch (JSONException e) {
            LeapLog.error("handleContextSoundOk() : Error" + e.getMessage());
            if (callback != null) callback.onSoundError(res.status);
        }
    }

    private boolean applySoundConfig(SoundConfig soundConfig) {
        if (soundConfig == null) return false;
        DiscoverySounds sounds = soundConfig.buildSoundConfig();
        if (sounds == null) return false;

        LeapCoreCache.cacheSounds(sounds);
        return true;
    }


    /**
     * Session times are refreshed before copying, so the session values are current. Later putAll
     * calls overwrite earlier ones: if key "x" is in both sessionStringProperties and
     * customLongProperties, the custom long value wins.
     */
    public static Map<String, Object> buildRequestParams() {
        Map<String, Object> params = new HashMap<>();
        LeapCoreCache.refreshSessionTimes();
        params.putAll(LeapCoreCache.sessionLongProperties);
        params.putAll(LeapCoreCache.sessionStringProperties);
        params.putAll(LeapCoreCache.customStringProperties);
        params.putAll(LeapCoreCache.customLongProperties);
        return params;
    }

}
