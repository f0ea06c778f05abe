/*
 * Turns project configuration, given as an object, as raw JSON or as an HTTP response, into cache
 * state and listener callbacks. Each of these paths runs applyConfig, which writes params, app
 * configs and the finder loop config into LeapCoreCache, calls onNoProject, adds the project
 * config and prioritizes the project id; after that the embed state is recorded and
 * onProjectLoaded fires. handledProjects is a static map shared by all instances that records
 * which project ids have been seen, so resume and update can tell a first load from a repeat one.
 * The response path also persists the config JSON and the response headers through the shared
 * preferences.
 */
package is.leap.android.core;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectConfigHandler extends ConfigProcessor {

    /**
     * Static, so it is shared by every handler instance and keeps its entries until
     * clearHandledProjects runs.
     */
    public static final Map<String, Boolean> handledProjects = new HashMap<>();

    public final ConfigRepository.ProjectListener projectListener;

    public ProjectConfigHandler(ConfigRepository.ProjectListener projectListener) {
        this.projectListener = projectListener;
    }

    public static void clearHandledProjects() {
        handledProjects.clear();
    }

    /**
     * Order matters: the config is applied first, then the embed state is recorded, and the
     * listener is notified last, so the listener sees an updated cache. projectListener must be
     * non-null here. A null or empty project id skips the embed state.
     */
    public void handleConfig(LeapConfig leapConfig, ProjectProps projectProps) {

        String projectId = getProjectId(projectProps);

        applyConfig(leapConfig, projectId, projectListener);

        if(StringUtils.isNotNullAndNotEmpty(projectId)) {
            LeapCoreCache.setProjectEmbedState(isEmbedded(projectProps), projectId);
        }

        projectListener.onProjectLoaded(projectProps);
    }

    /**
     * Parse and apply errors are logged and swallowed. On failure onProjectLoaded is not
     * called, so the listener gets no callback at all.
     */
    public void handleConfigJson(JSONObject leapConfigJson, ProjectProps projectProps) {

        final String projectId = getProjectId(projectProps);

        try {

            final  LeapConfig leapConfig = LeapConfig.fromJson(leapConfigJson);

            applyConfig(leapConfig, projectId, projectListener);

            if(StringUtils.isNotNullAndNotEmpty(projectId)) {
                LeapCoreCache.setProjectEmbedState(isEmbedded(projectProps), projectId);
            }

            projectListener.onProjectLoaded(projectProps);

        } catch (JSONException e) {
            Logger.logConfigInfo("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            Logger.logConfigError("handleConfigOkResponse() : Invalid config", e);
        }
    }

    /**
     * Steps in order: record the headers, mark the project handled, flag compression, persist the
     * JSON, apply the config, save deployment params, record embed state, then notify. Any
     * exception stops the remaining steps, and the listener then gets no callback.
     */
    public void handleConfigResponse(Http.Response response, ProjectProps projectProps) {

        final String projectId = getProjectId(projectProps);

        try {

            Map<String, List<String>> respHeaders = response.respHeaders;
            LeapSharedPref prefManager = LeapCoreInternal.getSharedPref();

            boolean isConfigCompressed;
            if (StringUtils.isNotNullAndNotEmpty(projectId)) {
                // Projects in the offline-sync list go through mergeOfflineProjectLastUpdatedAt;
                // all others have their headers saved under their project id.
                List<String> offlineSyncedProjects = prefManager != null ? prefManager.getOfflineSyncList() : null;
                if(offlineSyncedProjects != null && offlineSyncedProjects.contains(projectId)) {
                    mergeOfflineProjectLastUpdatedAt(respHeaders);
                } else {
                    saveProjectConfigResponseHeaders(projectId, respHeaders);
                }
                // Marked handled before the body is parsed, so a project whose config later fails
                // still counts as handled, and handleProjectResume will report it with
                // onProjectCached.
                if(!isHandled(projectId)) {
                    handledProjects.put(projectId, true);
                }
            }
            isConfigCompressed = isConfigCompressed(respHeaders);

            JSONObject configJson = response.asJSONObject();
            // The compression flag is put into the JSON itself, so the persisted copy carries it
            // too.
            configJson.put("isCompressed", isConfigCompressed);

            // A null or empty id saves the config as the global Leap configuration; a real id
            // saves it per project and adds the id to verifiedProjectIds.
            if (StringUtils.isNullOrEmpty(projectId)) {

                if (prefManager != null) {
                    prefManager.saveLeapConfiguration(configJson.toString());
                }
            } else {
                if (prefManager != null) {
                    prefManager.saveLeapProjectConfiguration(projectId, configJson.toString());
                }
                LeapCoreCache.verifiedProjectIds.add(projectId);
            }

            final  LeapConfig leapConfig = LeapConfig.fromJson(configJson);

            applyConfig(leapConfig, projectId, projectListener);

            // Builds its own ProjectConfig for the deployment params; applyConfig builds one
            // separately.
            ProjectConfig deploymentProjectConfig = leapConfig.buildProjectConfig();
            saveDeploymentProjectParams(deploymentProjectConfig);

            if(StringUtils.isNotNullAndNotEmpty(projectId)) {
                LeapCoreCache.setProjectEmbedState(isEmbedded(projectProps), projectId);
            }

            projectListener.onProjectLoaded(projectProps);

        } catch (JSONException e) {
            Logger.logConfigInfo("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            Logger.logConfigError("handleConfigOkResponse() : Invalid config", e);
        }
    }

    /**
     * The first resume of a project marks it handled and reports it as loaded. Later resumes get
     * onProjectCached instead. A null or empty id always goes to onProjectLoaded.
     */
    public void handleProjectResume(ProjectProps projectProps) {

        final String projectId = getProjectId(projectProps);
        if(StringUtils.isNotNullAndNotEmpty(projectId)) {

            LeapCoreCache.setProjectEmbedState(isEmbedded(projectProps), projectId);
            LeapCoreCache.prioritizeProject(projectId);

            if(isHandled(projectId)) {
                if (projectListener != null) {
                    projectListener.onProjectCached(projectProps);
                }
                return;
            }

            handledProjects.put(projectId, true);
        }

        if (projectListener != null) {
            projectListener.onProjectLoaded(projectProps);
        }
    }

    /**
     * Reports the failure with the project id, which is null when projectProps is null.
     */
    public void removeProject(ProjectProps projectProps) {
        final String projectId = getProjectId(projectProps);
        projectListener.onProjectFailed(projectId);
    }

    /**
     * Unlike resume, this always calls onProjectLoaded, even for a project that was already
     * handled.
     */
    public void handleProjectUpdate(ProjectProps projectProps) {

        final String projectId = getProjectId(projectProps);
        if(StringUtils.isNotNullAndNotEmpty(projectId)) {

            LeapCoreCache.setProjectEmbedState(isEmbedded(projectProps), projectId);
            LeapCoreCache.prioritizeProject(projectId);

            if(!isHandled(projectId)) {
                handledProjects.put(projectId, true);
            }
        }

        if (projectListener != null) {
            projectListener.onProjectLoaded(projectProps);
        }
    }

    public String getProjectId(ProjectProps projectProps) {
        return projectProps == null ? null : projectProps.getProjectID();
    }

    public boolean isEmbedded(ProjectProps projectProps) {
        return projectProps != null && projectProps.isEmbed();
    }

    /**
     * A missing entry counts as not handled, and so does a null id.
     */
    public final boolean isHandled(String projectId) {
        Boolean handled = handledProjects.get(projectId);
        return handled != null && handled;
    }

    /**
     * Does nothing if the config or its page config is null. onNoProject runs before
     * addConfig, so the listener is called before the new project config is added.
     * prioritizeProject runs last so that the config just added gets priority.
     */
    public final void applyConfig(LeapConfig leapConfig, String projectId, ConfigRepository.ProjectListener listener) {

        if (leapConfig == null) return;

        ProjectConfig projectConfig = leapConfig.buildProjectConfig();
        if(projectConfig == null) return;

        // The cache params are replaced before onNoProject runs, so the listener already sees the
        // new params.
        LeapCoreCache.paramsConfig = leapConfig.getParams();

        LeapCoreCache.setAppConfigs(leapConfig.feature);
        LeapCoreCache.setFinderLoopConfig(leapConfig.metaConfig);
        if (listener != null) {
            listener.onNoProject();
        }

        LeapCoreCache.addConfig(projectConfig);
        LeapCoreCache.prioritizeProject(projectId);
    }
}
