/*
 * Fetches the SDK configuration with an HTTP PUT and loads it into LeapCoreCache. When the server
 * reports no change, fails with status 500 or hits an I/O error, configuration saved in shared
 * preferences is used instead. setProjectProps selects a project whose ID may hold a sub-flow ID
 * after "#"; the part before it decides both the deployment header that is sent and the preference
 * key the response is stored under. A 200 response is saved, parsed and applied through
 * processConfigWrapper before the listener's onConfigFetched. projectProps and the header flag are
 * per-instance state, and reset clears both.
 */
package is.leap.android.core.data.repository;

import android.content.res.Resources;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ConfigWrapper;
import is.leap.android.core.data.model.LeapConfig;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.networking.BaseDownloadManager;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JSONUtil;
import is.leap.android.core.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRepositoryImpl extends BaseDownloadManager implements ConfigRepository {

    public static final String FLOW_MENU_PROJECT_ID_SPLITTER = "#";
    private final Resources resources;
    private final ThreadExecutor threadExecutor;
    //Save headers to shared Preferences right after fetching config
    private boolean isSavingHeadersNotNeeded = false;
    private ProjectProps projectProps;

    public ConfigRepositoryImpl(Resources resources, ThreadExecutor threadExecutor) {
        this.resources = resources;
        this.threadExecutor = threadExecutor;
    }

    @Override
    public boolean isProjectExist() {
        return isProjectExist(getProjectID());
    }

    /**
     * An ID counts as existing only after markProjectVisited has added it, which happens on a 200
     * response for that project.
     */
    private boolean isProjectExist(String projectID) {
        if (StringUtils.isNullOrEmpty(projectID))
            return false;

        return LeapCoreCache.projectIDVisitedMap.contains(projectID);
    }

    @Override
    public void reset() {
        isSavingHeadersNotNeeded = false;
        projectProps = null;
    }

    @Override
    public boolean shouldResetPastUserExpForProject() {
        return projectProps != null && projectProps.isResetProject();
    }

    @Override
    public String getProjectID() {
        if (projectProps == null)
            return null;

        String projectID = projectProps.projectID;
        // Example: "abc#def" gives "abc"; an ID without "#" is returned unchanged.
        return (projectID != null && shouldStartSubFlowProject()) ? projectID.split(FLOW_MENU_PROJECT_ID_SPLITTER)[0] : projectID;
    }

    @Override
    public boolean shouldStartSubFlowProject() {
        if (projectProps == null)
            return false;

        String projectID = projectProps.projectID;
        return projectID != null && projectID.contains(FLOW_MENU_PROJECT_ID_SPLITTER);
    }

    @Override
    public String getSubFlowProjectID() {
        if (!shouldStartSubFlowProject())
            return null;

        // For "abc#def" this returns "def".
        return projectProps.projectID.split(FLOW_MENU_PROJECT_ID_SPLITTER)[1];
    }

    @Override
    public void setProjectProps(ProjectProps projectProps) {
        // A null argument is ignored and the current props stay; only reset clears them.
        if (projectProps == null)
            return;

        this.projectProps = projectProps;
        isSavingHeadersNotNeeded = true;
    }

    @Override
    public void fetchConfig(final ConfigFetchListener listener) {
        // The request carries the headers from getHeaders and the merged user properties as its
        // JSON body.
        final Http.Request req = new Http.Request("PUT")
                .withSSLPinning(resources)
                .url(getApiUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .header(getHeaders())
                .body(getProperties());

        req.execute(threadExecutor, new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response res) {
                LeapCoreLogger.debugConfig("Config URL HTTP Status: " + res.status);
                // Statuses not listed here reach no listener callback.
                switch (res.status) {
                    case CODE_200:
                        handleConfigOkResponse(res, listener);
                        break;
                    case CODE_401:
                    case CODE_404:
                        listener.onConfigError();
                        break;
                    case CONTENT_NOT_MODIFIED:
                        handleConfigNotModified(listener);
                        break;
                    case CODE_500:
                        handleConfigFailure(listener);
                        break;
                }
            }

            @Override
            public void onFailure(Http.Request req, Http.Response res, Exception e) {
                // A network failure (no internet, a refused connection, a timeout or an SSL error)
                // falls back to the cached config. Any other failure reaches no listener callback.
                if (e instanceof IOException) {
                    handleConfigFailure(listener);
                }
            }
        });
    }

    /**
     * If the map cannot be converted, the JSONException is swallowed and null is returned as the
     * body.
     */
    private JSONObject getProperties() {
        JSONObject properties = null;
        try {
            properties = JSONUtil.getJSONFromMap(getPropertiesPayload());
        } catch (JSONException ignored) {

        }
        return properties;
    }

    /**
     * With no project ID the headers are built with a false flag. With one, the flag is true and a
     * deployment-ID header is added: for "abc" its value is ["abc"], quotes included, since
     * Arrays.toString wraps the quoted ID in brackets.
     */
    private Map<String, String> getHeaders() {
        String projectID = getProjectID();
        if (StringUtils.isNullOrEmpty(projectID)) {
            return buildConfigHeaders(null, false);
        }

        Map<String, String> existingHeaders = buildConfigHeaders(null, true);
        String stringifyProjectID = "\"" + projectID + "\"";
        String[] deploymentIds = {stringifyProjectID};
        existingHeaders.put("x-jiny-deployment-ids", Arrays.toString(deploymentIds));

        return existingHeaders;
    }

    private void handleConfigFailure(ConfigFetchListener listener) {
        // extractConfigFromCache returns true when nothing usable was cached. In that case this
        // stops without notifying the listener; false means cached config was applied and handling
        // continues.
        if (extractConfigFromCache()) return;

        String projectID = getProjectID();
        if (StringUtils.isNotNullAndNotEmpty(projectID)) {
            LeapCoreCache.enableProject(isProjectEmbedType(), projectID);
            LeapCoreCache.setCurrentProjectDataOnPriority(projectID);
        }

        // The listener is not notified unless hasAllFilesDownloaded reports true for the cached
        // audio locale and sounds map.
        if (!hasAllFilesDownloaded(LeapCoreCache.audioLocale, LeapCoreCache.soundsMap)) {
            return;
        }

        if (listener != null)
            listener.onConfigFetched();
    }

    /**
     * Same as the failure path, except there is no download check before onConfigFetched.
     */
    private void handleConfigNotModified(ConfigFetchListener listener) {
        if (extractConfigFromCache()) return;

        String projectID = getProjectID();
        if (StringUtils.isNotNullAndNotEmpty(projectID)) {
            LeapCoreCache.enableProject(isProjectEmbedType(), projectID);
            LeapCoreCache.setCurrentProjectDataOnPriority(projectID);
        }

        if (listener != null)
            listener.onConfigFetched();

    }

    /**
     * Starts from the general saved configuration and appends each project's saved configuration
     * for the IDs in LeapCoreCache.projectIDsSet, skipping IDs with nothing stored. With no shared
     * preferences, the result is null.
     */
    private ConfigWrapper extractConfigFromPersistence() throws JSONException {
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        JSONObject configObj = null;
        if (sharedPref != null)
            configObj = sharedPref.getLeapConfiguration();

        ConfigWrapper normalConfigWrapper = null;
        if (configObj != null) {
            normalConfigWrapper = ConfigWrapper.build(configObj);
        }

        Set<String> projectIDsSet = LeapCoreCache.projectIDsSet;
        if (projectIDsSet != null) {
            for (String projectID : projectIDsSet) {
                JSONObject projectConfigObj = null;
                if (sharedPref != null)
                    projectConfigObj = sharedPref.getLeapProjectConfiguration(projectID);

                if (projectConfigObj == null)
                    continue;

                ConfigWrapper configWrapper = ConfigWrapper.build(projectConfigObj);
                normalConfigWrapper = ConfigWrapper.append(normalConfigWrapper, configWrapper);
            }
        }

        return normalConfigWrapper;
    }

    @Override
    public boolean extractConfigFromCache() {
        ConfigWrapper configWrapper = null;
        try {
            configWrapper = extractConfigFromPersistence();
        } catch (JSONException e) {
            LeapCoreLogger.debugCore("JSON Exception : Invalid Cache config");
        }
        if (configWrapper == null)
            return true;

        LeapConfig leapConfig = configWrapper.getLeapConfig();
        if (leapConfig == null)
            return true;

        LeapCoreCache.extractConfig(leapConfig);
        return false;
    }

    /**
     * Order matters: the compression flag is added to the JSON before it is persisted, so the
     * saved copy keeps it. The copy is stored under the project key when a project ID exists,
     * otherwise under the general key. Then it is applied, the project is enabled, and the
     * listener is told. Any exception is logged and no callback is made.
     */
    private void handleConfigOkResponse(Http.Response res, ConfigFetchListener listener) {
        try {
            Map<String, List<String>> respHeaders = res.respHeaders;
            if (!isSavingHeadersNotNeeded)
                saveResponseHeaders(respHeaders);

            boolean isConfigCompressed = checkConfigCompressed(respHeaders);
            JSONObject configWrapperJson = res.asJSONObject();
            configWrapperJson.put("isCompressed", isConfigCompressed);

            String projectID = getProjectID();
            LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();

            if (!StringUtils.isNullOrEmpty(projectID)) {
                if (sharedPref != null)
                    sharedPref.saveLeapProjectConfiguration(projectID, configWrapperJson.toString());
                // After this, isProjectExist returns true for the current project ID.
                markProjectVisited();
            } else {
                if (sharedPref != null)
                    sharedPref.saveLeapConfiguration(configWrapperJson.toString());
            }
            ConfigWrapper configWrapper = ConfigWrapper.build(configWrapperJson);
            processConfigWrapper(configWrapper, listener);

            if (StringUtils.isNotNullAndNotEmpty(projectID))
                LeapCoreCache.enableProject(isProjectEmbedType(), projectID);

            listener.onConfigFetched();
        } catch (JSONException e) {
            LeapCoreLogger.errorConfig("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            LeapCoreLogger.errorConfig("handleConfigOkResponse() : Invalid config", e);
        }
    }

    @Override
    public boolean isProjectEmbedType() {
        return projectProps != null && projectProps.isEmbed();
    }

    private void markProjectVisited() {
        String projectID = getProjectID();
        LeapCoreCache.projectIDVisitedMap.add(projectID);
    }

    //Side effects: Updates config data in LeapCoreCache
    private void processConfigWrapper(ConfigWrapper configWrapper, ConfigFetchListener listener) {
        // A null wrapper or config leaves LeapCoreCache untouched and sends no onConfigUpdated.
        if (configWrapper == null)
            return;

        LeapConfig leapConfig = configWrapper.getLeapConfig();
        if (leapConfig == null)
            return;

        LeapCoreCache.params = configWrapper.getUIInitParams();
        // Link deployments always report no active config with type LINK. They add the config
        // instead of extracting it, then give priority to the current project's data.
        if (leapConfig.isDeploymentTypeLink()) { // Check if config type is link
            if (listener != null)
                listener.onConfigUpdated(false, CONFIGURATION_LINK);
            LeapCoreCache.addConfig(leapConfig);

            String projectID = getProjectID();
            LeapCoreCache.setCurrentProjectDataOnPriority(projectID);
            return;
        }

        // For the default type, the active flag comes from the project parameters before the
        // config is extracted into the cache.
        boolean isActiveConfigPresent = isConfigSegmented(leapConfig);
        if (listener != null)
            listener.onConfigUpdated(isActiveConfigPresent, CONFIGURATION_DEFAULT);

        LeapCoreCache.extractConfig(leapConfig);

    }

    /**
     * Returns true at the first non-null active ProjectParam and false for a null or empty map.
     * Example: {p1: inactive, p2: active} gives true.
     */
    private boolean isConfigSegmented(LeapConfig leapConfig) {
        if (leapConfig.projectParamMap == null || leapConfig.projectParamMap.isEmpty())
            return false;

        boolean isActiveConfigPresent = false;
        for (Map.Entry<String, ProjectParam> mapItem : leapConfig.projectParamMap.entrySet()) {
            ProjectParam projectParamObj = mapItem.getValue();
            if (projectParamObj != null && projectParamObj.isProjectActive) {
                isActiveConfigPresent = true;
                break;
            }
        }
        return isActiveConfigPresent;
    }

    /**
     * Elapsed-time properties are refreshed first so the payload holds current values. The maps
     * are merged in order, so for a shared key the later map wins; custom long properties override
     * all others.
     */
    public static Map<String, Object> getPropertiesPayload() {
        Map<String, Object> propertiesPayload = new HashMap<>();
        LeapCoreCache.updateTimeElapsedProperties();
        propertiesPayload.putAll(LeapCoreCache.defaultUsrLongProperties);
        propertiesPayload.putAll(LeapCoreCache.defaultUsrStrProperties);
        propertiesPayload.putAll(LeapCoreCache.customUsrStrProperties);
        propertiesPayload.putAll(LeapCoreCache.customUsrLongProperties);
        return propertiesPayload;
    }
}
