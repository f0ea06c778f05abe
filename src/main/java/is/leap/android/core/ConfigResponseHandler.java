/*
 * Processes a config HTTP response. It first stores the response headers through the inherited
 * helpers, then saves the body, with the compression flag added, to shared preferences. It then
 * parses the body into a LeapConfig, loads its parts into LeapCoreCache and notifies the listener.
 * The configApplied flag is shared by onConfigResponse, applyConfig and applyConfigOnce. The first
 * two set it, and applyConfigOnce notifies the listener only while it is still false. Parse
 * failures are caught and logged, and the listener is not notified.
 */
package is.leap.android.core;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.networking.http.Http;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponseHandler extends ConfigProcessor{
    public final ConfigRepository.ConfigListener configListener;
    public boolean configApplied = false;

    public ConfigResponseHandler(ConfigRepository.ConfigListener configListener) {
        this.configListener = configListener;
    }
    public void onConfigResponse(Http.Response response){

        try {
            Map<String, List<String>> respHeaders = response.respHeaders;
            LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();

            saveConfigResponseHeaders(respHeaders);

            // The flag is set before any parsing, so a response whose body later fails to parse
            // still blocks a later applyConfigOnce from notifying.
            if(!configApplied) {
                configApplied = true;
            }

            boolean isCompressed = isConfigCompressed(respHeaders);
            JSONObject configJson = response.asJSONObject();

            // fromJson does not read isCompressed back, so the flag goes into the saved JSON for
            // later reads and is also set on the config explicitly below.
            configJson.put("isCompressed", isCompressed);

            // Without shared preferences, the config is still parsed and cached; it just isn't
            // persisted.
            if (sharedPref != null)
                sharedPref.saveLeapConfiguration(
                        configJson.toString());

            LeapConfig config = LeapConfig.fromJson(configJson);
            config.setCompressed(isCompressed);

            // cacheConfig and saveDeploymentProjectParams each call buildProjectConfig, so the data
            // is decoded and parsed twice.
            cacheConfig(config, configListener);
            saveDeploymentProjectParams(config.buildProjectConfig());

            // Runs after cacheConfig, so the listener sees onCacheLoaded (when a project config
            // was built) before onConfigLoaded.
            configListener.onConfigLoaded(config.loggerConfig);

        } catch (JSONException exception){
            Logger.warn("handleConfigOkResponse() : " + exception.getMessage());
        } catch (Exception e) {
            Logger.error("handleConfigOkResponse() : Invalid config", e);
        }
    }

    /**
     * Notifies at most once across the handler's life. A null config still notifies, with a null
     * logger config.
     */
    public void applyConfigOnce(LeapConfig config) {
        if(configApplied) return;
        configApplied = true;
        if (configListener != null)
            configListener.onConfigLoaded(config == null ? null : config.loggerConfig);
    }

    /**
     * Unlike the other methods, this does not check configListener for null.
     */
    public void reloadConfig(){
        configListener.onFailed();
    }

    /**
     * Unlike applyConfigOnce, this notifies on every call whatever the flag says.
     */
    public void applyConfig(LeapConfig config){
        if(!configApplied){
            configApplied = true;
        }
        if (configListener != null)
            configListener.onConfigLoaded(config == null ? null : config.loggerConfig);
    }

    /**
     * Returns before touching the cache when the config is null or builds no project config, for
     * example when its data is empty or no entry parses. The listener hears onCacheLoaded before
     * extractConfig fills the cache from the project config.
     */
    public final void cacheConfig(LeapConfig config, ConfigRepository.ConfigListener listener){
        if(config == null) return;

        ProjectConfig projectConfig = config.buildProjectConfig();
        if(projectConfig == null) return;

        LeapCoreCache.paramsConfig = config.getParams();
        LeapCoreCache.setAppConfigs(config.feature);
        LeapCoreCache.setFinderLoopConfig(config.metaConfig);

        boolean hasEnabledParam = hasEnabledParam(projectConfig);

        if(listener != null)
            listener.onCacheLoaded(hasEnabledParam);

        LeapCoreCache.extractConfig(projectConfig);
    }

    /**
     * Stops at the first non-null param with enabled set. projectConfig itself must be non-null.
     * For params {a: disabled, b: null, c: enabled}, the result is true once c is reached.
     */
    public final boolean hasEnabledParam(ProjectConfig projectConfig) {
        boolean hasEnabledParam = false;
        if (projectConfig.projectParams == null || projectConfig.projectParams.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, ProjectParam> entry : projectConfig.projectParams.entrySet()) {
            ProjectParam projectParam = entry.getValue();

            if (projectParam != null && projectParam.enabled) {
                hasEnabledParam = true;
                break;
            }
        }
        return hasEnabledParam;
    }
}
