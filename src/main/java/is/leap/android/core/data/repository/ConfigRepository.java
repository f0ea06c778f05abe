/*
 * Declares the contract for loading, downloading, caching and applying project configurations,
 * with results returned through the nested listener interfaces rather than return values. Config
 * fetches report to ConfigListener, per-project loads and fetches to ProjectListener, offline
 * content to OfflineConfigListener, and loads of downloaded or pending configs to RefreshListener.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.ProjectConfigRef;
import is.leap.android.core.ProjectsConfig;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.model.SoundInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ConfigRepository {
    void loadDownloadedConfigs(RefreshListener listener);
    void downloadPendingConfigs(RefreshListener listener, Map<String, String> notDownloadedProjectMap);
    void loadProject(ProjectListener listener, ProjectProps project, ProjectConfigRef ref);
    void loadOrDownloadProjectConfig(ProjectListener listener, ProjectProps project, boolean isProjectConfigUpdated, ProjectConfigRef ref);
    /**
     * dirtyProjects and priority are handed through as given. OfflineConfigListener receives
     * the sound map and the content URL maps.
     */
    void fetchOfflineConfig(OfflineConfigListener listener, List<String> dirtyProjects, int priority);
    /**
     * typeOfRequest is a free string here, so the implementation decides which values it accepts.
     */
    void fetchConfig(ConfigListener listener, String typeOfRequest, int priority);
    void fetchConfigForUserId(ConfigListener listener, int priority);
    void fetchProjectConfig(ProjectListener listener, ProjectProps project, int priority);
    void saveConfig(ProjectsConfig config);
    Map<String, String> getDownloadedConfigPaths();
    void applyConfig(ProjectsConfig config);
    void onLogout();

    interface ConfigListener {
        void onConfigLoaded(JSONObject loggerConfig);
        void onCacheLoaded(boolean hasEnabledProject);
        void onFailed();
    }

    interface RefreshListener {
        void onRefresh();
    }

    interface OfflineConfigListener {
        void onOfflineConfigFetched(Map<String, List<SoundInfo>> soundMap, Map<String, String> auiContentUrlMap, Map<String, String> prioritisedContentUrlMap);
    }

    /**
     * A project load can end in a cached result, a loaded result, a failure for one project id, or
     * the separate onNoProject case.
     */
    interface ProjectListener {
        void onProjectCached(ProjectProps project);
        void onProjectLoaded(ProjectProps project);
        /**
         * Receives only the project id, not the ProjectProps passed to the load call.
         */
        void onProjectFailed(String projectId);
        void onNoProject();
    }
}
