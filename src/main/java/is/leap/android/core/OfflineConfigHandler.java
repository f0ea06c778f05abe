/*
 * Turns an offline project config into the content maps the listener needs. handleOfflineConfig
 * starts from a LeapConfig that is already parsed. handleOfflineConfigOk first parses an HTTP
 * response, saves its headers and deployment params, and afterwards stores a per-project config in
 * shared preferences and fills the cache. Both build the AUI content map from the project contents
 * and map it to URLs using the base URL, assists and discoveries. They then pass the sounds,
 * contents and URLs to onOfflineConfigFetched.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.networking.http.Http;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineConfigHandler extends ConfigProcessor {

    public final ConfigRepository.OfflineConfigListener offlineConfigListener;

    public OfflineConfigHandler(ConfigRepository.OfflineConfigListener listener){
        this.offlineConfigListener = listener;
    }

    /**
     * Returns without notifying the listener when either the config or its built project config is
     * null.
     */
    public void handleOfflineConfig(LeapConfig sdkConfig) {
        if (sdkConfig == null) {
            return;
        }

        ProjectConfig projectConfig = sdkConfig.buildProjectConfig();
        if (projectConfig == null) {
            return;
        }


        Map<String, String> auiContentMap = LeapCoreCache.buildAuiContentMap(projectConfig.contents);
        Map<String, String> contentUrlMap = LeapCoreCache.mapContentUrls(auiContentMap, projectConfig.baseUrl, projectConfig.assists, projectConfig.discoveries);
        offlineConfigListener.onOfflineConfigFetched(projectConfig.soundsByLocale, auiContentMap, contentUrlMap);
    }

    /**
     * Order matters here: headers are saved and the compression flag is read before the body is
     * parsed. The listener is notified before the per-project configs are saved and the cache is
     * filled. Exceptions are only logged, so a failure partway leaves the earlier steps done; for
     * example, the listener may already have been called.
     */
    public void handleOfflineConfigOk(Http.Response httpResponse, List<String> projectIdList, String resourcesFolder) {
        try {
            saveOfflineProjectConfigResponseHeaders(httpResponse.respHeaders);
            boolean isConfigCompressed = isConfigCompressed(httpResponse.respHeaders);
            JSONObject jsonResponse = httpResponse.asJSONObject();
            // The compression flag comes from the headers and is written into the JSON, so
            // LeapConfig.fromJson sees it.
            jsonResponse.put("isCompressed", isConfigCompressed);
            LeapConfig sdkConfig = LeapConfig.fromJson(jsonResponse);

            ProjectConfig projectConfig = sdkConfig.buildProjectConfig();
            saveDeploymentProjectParams(projectConfig);

            Map<String, String> auiContentMap = LeapCoreCache.buildAuiContentMap(projectConfig.contents);
            Map<String, String> contentUrlMap = LeapCoreCache.mapContentUrls(auiContentMap, projectConfig.baseUrl, projectConfig.assists, projectConfig.discoveries);
            offlineConfigListener.onOfflineConfigFetched(projectConfig.soundsByLocale, auiContentMap, contentUrlMap);

            if(projectIdList != null && !projectIdList.isEmpty()) {
                for(String projectID : projectIdList) {
                    // Each per-project config keeps the shared params, feature, logger and meta
                    // config, but only the entries that match this project ID and resources
                    // folder.
                    LeapConfig singleConfig = new LeapConfig(sdkConfig.findMatchingConfigs(projectID, resourcesFolder), sdkConfig.params,
                            sdkConfig.feature, null,-1, sdkConfig.loggerConfig, sdkConfig.metaConfig);
                    singleConfig.setCompressed(sdkConfig.isCompressed());
                    JSONObject json = LeapConfig.toJson(singleConfig);
                    LeapCoreInternal.getSharedPref().saveLeapProjectConfiguration(projectID, json.toString());
                }
            }

            LeapCoreCache.extractConfig(projectConfig);
            // setProjectIds receives the list even when it is null or empty.
            LeapCoreCache.setProjectIds(projectIdList);
        } catch (JSONException ex) {
            Logger.warn("handleOfflineConfigOkResponse() : " + ex.getMessage());
        } catch (Exception e) {
            Logger.exception("handleOfflineConfigOkResponse() : Invalid config", e);
        }
    }
}
