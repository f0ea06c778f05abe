/*
 * Keeps the on-disk config files in step with the server and turns server replies and cached data
 * into the SDK's live config. Two maps from config path to last-updated value are loaded from
 * LeapSharedPref in the constructor and saved back after each change. They record which config
 * files are on disk. applyConfig and saveConfig prune them against a fresh ProjectsConfig, and the
 * load methods read files only for paths the maps hold. Config fetches build a PUT request with
 * event properties and device fields, queue it on the public API executor and pass the reply to
 * HttpCb objects, whose queued handlers call back into handleUserIdConfigResponse,
 * handleProjectConfigResponse or loadConfigFromCache.
 */
package is.leap.android.core.data.repository;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.ApiHelper;
import is.leap.android.core.ConfigLoader;
import is.leap.android.core.ConfigResponseHandler;
import is.leap.android.core.DeviceInfo;
import is.leap.android.core.DiscoveryStateStore;
import is.leap.android.core.FeatureConfig;
import is.leap.android.core.HeaderUtils;
import is.leap.android.core.JsonUtils;
import is.leap.android.core.LeapConfig;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.MetaConfig;
import is.leap.android.core.OfflineConfigHandler;
import is.leap.android.core.ProjectConfig;
import is.leap.android.core.ProjectConfigHandler;
import is.leap.android.core.ProjectConfigRef;
import is.leap.android.core.ProjectsConfig;
import is.leap.android.core.StateMonitor;
import is.leap.android.core.WfxProfile;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.RequestDispatcher;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRepositoryImpl extends ApiHelper implements ConfigRepository {
    public final FileRepository fileRepository;
    public final DiscoveryStateStore userProfileRepository;
    /**
     * Maps each config path to the lastUpdated value it was downloaded with. A path stays here
     * only while its file is taken as current. Download callbacks and prune passes change it, and
     * the whole map is persisted after each change.
     */
    public final Map<String, String> downloadedConfigPaths = new HashMap<>();
    /**
     * Same bookkeeping as downloadedConfigPaths, for per-project config files.
     * loadOrDownloadProjectConfig and loadProject read the cache only for paths found here.
     */
    public final Map<String, String> downloadedProjectConfigPaths = new HashMap<>();
    /**
     * Ids of NetworkChange fetches that may still be retried. ProjectIdConfigCallable removes an
     * id on any response, and ProjectIdConfigHttpCb.onFailure removes it before its single retry.
     */
    public final List<String> pendingNetworkRequestIds = new ArrayList<>();

    /**
     * Restores both path maps from shared preferences so that files downloaded in an earlier run
     * are still found. A null stored map leaves that map empty.
     */
    public ConfigRepositoryImpl(FileRepository fileRepository, DiscoveryStateStore userProfileRepository) {
        this.fileRepository = fileRepository;
        this.userProfileRepository = userProfileRepository;
        Map<String, String> savedRoutes = LeapSharedPref.getInstance().getConfigPathMap();
        if (savedRoutes != null) {
            downloadedConfigPaths.putAll(savedRoutes);
        }
        Map<String, String> savedProjects = LeapSharedPref.getInstance().getProjectConfigPathMap();
        if (savedProjects != null) {
            downloadedProjectConfigPaths.putAll(savedProjects);
        }
    }

    /**
     * Records one project config download and rewrites the whole stored map, so the prefs copy
     * matches memory after every call. Downloading the same path again replaces its lastUpdated
     * value.
     */
    public final void recordDownloadedProjectConfig(String configPath, String lastUpdatedAt) {
        downloadedProjectConfigPaths.put(configPath, lastUpdatedAt);
        LeapSharedPref.getInstance().saveDownloadedProjectConfigPathMap(downloadedProjectConfigPaths);
    }

    /**
     * Same as recordDownloadedProjectConfig but for downloadedConfigPaths, the map that
     * collectDownloadedConfigs and applyConfig read.
     */
    public final void recordDownloadedConfig(String configPath, String lastUpdatedAt) {
        downloadedConfigPaths.put(configPath, lastUpdatedAt);
        LeapSharedPref.getInstance().saveDownloadedConfigPathMap(downloadedConfigPaths);
    }

    /**
     * 
     * @param configPath relative config path used as cache key (matches downloadedProjectConfigPaths keys)
     * @return parsed JSONObject from cache, or null if no valid cache exists
     */
    public final JSONObject loadCachedConfigFile(String configPath) {
        // Reads the file named by the path's last segment from the config folder. A missing file
        // gives null, and so does content that is not a JSON object, so callers either download
        // again or give no result.
        String fileContent = fileRepository.getFileContentDetail(
                FileUtils.getConfigFolder(), getConfigFileName(configPath));
        if (fileContent == null) {
            return null;
        }
        try {
            return new JSONObject(fileContent);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Loads the cached config file of every path in the given map.
     * Returns: list containing [0] List<ProjectConfig> projectConfigs,
     *                           [1] the first FeatureConfig found,
     *                           [2] the first MetaConfig found
     */
    public final List<Object> collectDownloadedConfigs(Map<String, String> pathMap) {
        // The result is positional, so callers cast by index. Index 0 always holds a list,
        // possibly empty. Indexes 1 and 2 stay null when no parsed config carried a feature or
        // meta config. Only the first non-null of each is kept, so the map's key order decides
        // which config supplies them.
        List<ProjectConfig> projectConfigs = new ArrayList<>();
        FeatureConfig feature = null;
        MetaConfig metaConfig = null;

        if (!pathMap.isEmpty()) {
            for (String configPath : pathMap.keySet()) {
                String fileName = getConfigFileName(configPath);
                String json = fileRepository.getFileContentDetail(
                        FileUtils.getConfigFolder(), fileName);
                LeapConfig config = LeapConfig.fromJsonString(json);
                if (config != null) {
                    config.projectKey = ConfigLoader.extractFileName(configPath);
                    ProjectConfig projectConfig = config.buildProjectConfig();
                    if (feature == null) {
                        feature = config.feature;
                    }
                    if (metaConfig == null) {
                        metaConfig = config.metaConfig;
                    }
                    if (projectConfig != null) {
                        projectConfigs.add(projectConfig);
                    }
                }
            }
        }

        List<Object> result = new ArrayList<>();
        result.add(0, projectConfigs);
        result.add(1, feature);
        result.add(2, metaConfig);
        return result;
    }

    /**
     * Returns the path from its last '/' onward, slash included: "configs/v2/home.json" gives
     * "/home.json". The path must contain a '/', because with none lastIndexOf gives -1 and
     * substring(-1) throws StringIndexOutOfBoundsException. Every cache read, download target and
     * delete in this class uses this name.
     */
    public String getConfigFileName(String configPath) {
        int lastSlashIndex = configPath.lastIndexOf("/");
        return configPath.substring(lastSlashIndex);
    }

    /**
     * A project counts as downloaded only if its id is in LeapCoreCache.verifiedProjectIds. A null
     * or empty id never counts, so fetchProjectConfig sends a request for it.
     */
    public boolean isProjectDownloaded(String projectId) {
        if (StringUtils.isNullOrEmpty(projectId)) {
            return false;
        } else {
            return LeapCoreCache.verifiedProjectIds.contains(projectId);
        }
    }

    /**
     * Prunes downloadedConfigPaths against the server's segmentLastUpdated. A path the server no
     * longer lists, or whose value differs from the recorded one, loses both its entry and its
     * file. Example: local {a:"1", b:"2"} with server {a:"1", b:"3", c:"4"} keeps only a. The new
     * path c is not added here and is left for a later download.
     */
    @Override
    public void applyConfig(ProjectsConfig projectsConfig) {
        try {
            Map<String, String> currentRoutes = projectsConfig.segmentLastUpdated;
            // Iterates over a copy because entries are removed from the live map inside the loop.
            // Removing while iterating the map itself would throw ConcurrentModificationException.
            for (Iterator<Map.Entry<String, String>> iterator =
                 new HashMap<>(downloadedConfigPaths).entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> localRoute = iterator.next();
                String key = localRoute.getKey();
                if (!currentRoutes.containsKey(key)) {
                    downloadedConfigPaths.remove(key);
                    FileUtils.deleteConfigFile(getConfigFileName(key));
                } else {
                    String localConfigLastUpdated = downloadedConfigPaths.get(key);
                    String currentRouteLastUpdated = currentRoutes.get(key);
                    if (!currentRouteLastUpdated.equals(localConfigLastUpdated)) {
                        downloadedConfigPaths.remove(key);
                        FileUtils.deleteConfigFile(getConfigFileName(key));
                    }
                }
            }
            LeapSharedPref.getInstance().saveDownloadedConfigPathMap(downloadedConfigPaths);
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e,"Error in ConfigRepositoryImpl:updateDownloadedConfigPathSet");
        }
    }

    @Override
    public void onLogout() {
        ProjectConfigHandler.clearHandledProjects();
    }

    /**
     * Same pruning as applyConfig, applied to downloadedProjectConfigPaths against projectLookup.
     * A changed project value removes the entry, so the next loadOrDownloadProjectConfig call for
     * that path downloads again.
     */
    @Override
    public void saveConfig(ProjectsConfig projectsConfig) {
        try {
            Map<String, String> currentProjects = projectsConfig.projectLookup;
            for (Iterator<Map.Entry<String, String>> iterator =
                 new HashMap<>(downloadedProjectConfigPaths).entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> localRoute = iterator.next();
                String key = localRoute.getKey();
                if (!currentProjects.containsKey(key)) {
                    downloadedProjectConfigPaths.remove(key);
                    FileUtils.deleteConfigFile(getConfigFileName(key));
                } else {
                    String localConfigLastUpdated = downloadedProjectConfigPaths.get(key);
                    String currentProjectLastUpdated = currentProjects.get(key);
                    if (!currentProjectLastUpdated.equals(localConfigLastUpdated)) {
                        downloadedProjectConfigPaths.remove(key);
                        FileUtils.deleteConfigFile(getConfigFileName(key));
                    }
                }
            }
            LeapSharedPref.getInstance().saveDownloadedProjectConfigPathMap(downloadedProjectConfigPaths);
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e,"Error in ConfigRepositoryImpl:updateDownloadedProjectConfigPathSet");
        }
    }

    /**
     * Returns a copy, so callers can iterate or change it without touching the repository's map.
     */
    @Override
    public Map<String, String> getDownloadedConfigPaths() {
        return new HashMap<>(downloadedConfigPaths);
    }

    // Config Download helper methods
    /**
     * @param listener Project callback
     * @param projectProps Project properties details
     * @param projectRef Metadata about the project
     */
    @Override
    public void loadOrDownloadProjectConfig(
            final ProjectListener listener, final ProjectProps projectProps, boolean isProjectConfigUpdated, ProjectConfigRef projectRef) {
        // The cache is used only when isProjectConfigUpdated is false, the path has a recorded download
        // and the file parses. In every other case the config is downloaded again. A failed
        // download is ignored, so the listener then gets no call.
        final ProjectConfigHandler projectConfigHandler = new ProjectConfigHandler(listener);
        final String configPath = projectRef.configPath;

        // Try cache first — file exists and we have a recorded download path
        JSONObject cachedJson = !isProjectConfigUpdated && downloadedProjectConfigPaths.containsKey(configPath) ? loadCachedConfigFile(configPath) : null;
        if (cachedJson != null) {
            Logger.logConfigDebug("ConfigRepository: Using project config from cache");
            LogManager.logConfig("ConfigRepository: Using project config from cache");
            projectConfigHandler.handleConfigJson(cachedJson, projectProps);
        } else {
            // Download fresh config
            fileRepository.download(FileUtils.getConfigFolder(), getConfigFileName(configPath),
                    LeapCoreCache.baseUrl + configPath, new FileRepository.ResponseListener() {
                        // The path is recorded before parsing. A body that fails asJSONObject
                        // therefore still leaves the path marked as downloaded, and the
                        // JSONException is dropped with no listener call.
                        public synchronized void onSuccess(Http.Response response) {
                            recordDownloadedProjectConfig(configPath, projectRef.lastUpdatedAt);
                            try {
                                projectConfigHandler.handleConfigJson(
                                        response.asJSONObject(), projectProps);
                            } catch (JSONException ignored) {}
                        }

                        @Override
                        public void onFailure() {
                            // For now this doesn't handle any failure
                        }
                    }, Priority.LOW, true);
        }
    }

    @Override
    public void loadProject(final ProjectListener callback,
                            final ProjectProps projectProps,
                            ProjectConfigRef projectRef) {
        // Reads the cache only and never downloads. With no recorded path or no readable file, no
        // handler method is called. A cached file that LeapConfig cannot read is treated as missing.
        final ProjectConfigHandler projectConfigHandler = new ProjectConfigHandler(callback);
        final String configPath = projectRef.configPath;

        JSONObject cachedJson = downloadedProjectConfigPaths.containsKey(configPath) ? loadCachedConfigFile(configPath) : null;

        if (cachedJson != null) {
            Logger.logConfigDebug("ConfigRepository: Using project config from cache");
            LogManager.logConfig("ConfigRepository: Using project config from cache");
            try {
                LeapConfig config = LeapConfig.fromJson(cachedJson);
                if (isWrapperValid(config)) {
                    projectConfigHandler.handleConfig(config, projectProps);
                } else {
                    // No config for self-hosted mode
                    Logger.logConfigDebug("Self hosted offline support: All contents not downloaded, can't start Leap");
                    LogManager.logConfig("Self hosted offline support: All contents not downloaded, can't start Leap");
                }
            } catch (JSONException e) {
                Logger.logCoreDebug("JSON Exception : Invalid Cache config");
                LogManager.logConfig("JSON Exception : Invalid Cache config");
            }
        }
    }

    @Override
    public void loadDownloadedConfigs(final RefreshListener callback) {
        // Feature and meta configs are applied even when the project configs below turn out
        // invalid. onRefresh fires when there are no cached project configs, but not when the
        // merged ones fail isConfigValid.
        List<Object> downloadedConfigs = collectDownloadedConfigs(downloadedConfigPaths);
        if (downloadedConfigs.get(1) != null) {
            LeapCoreCache.setAppConfigs((FeatureConfig) downloadedConfigs.get(1));
        }
        if (downloadedConfigs.get(2) != null) {
            LeapCoreCache.setFinderLoopConfig((MetaConfig) downloadedConfigs.get(2));
        }
        if (downloadedConfigs.get(0) != null) {
            List<ProjectConfig> projectConfigs = (List<ProjectConfig>) downloadedConfigs.get(0);
            if (!projectConfigs.isEmpty()) {
                ProjectConfig projectConfig = ProjectConfig.merge(projectConfigs);
                // extractConfig runs before the validity check, so LeapCoreCache holds the merged
                // config even when the early return below skips onRefresh.
                LeapCoreCache.extractConfig(projectConfig);
                if (!isConfigValid(projectConfig)) {
                    // No config for self-hosted mode
                    Logger.logConfigDebug("Self hosted offline support: All contents not downloaded, can't start Leap");
                    LogManager.logConfig("Self hosted offline support: All contents not downloaded, can't start Leap");
                    return;
                }
            }
        }
        callback.onRefresh();
    }

    @Override
    public void downloadPendingConfigs(final RefreshListener callback, final Map<String, String> notDownloadedProjectMap) {
        // Starts from the configs already on disk and gives them to the ConfigLoader together with
        // the number of pending paths.
        List<Object> downloadedProjectsData = collectDownloadedConfigs(downloadedConfigPaths);

        List<ProjectConfig> projectConfigs = (List<ProjectConfig>) downloadedProjectsData.get(0);
        if (projectConfigs == null) {
            projectConfigs = new ArrayList<>();
        }
        final ConfigLoader configLoader = new ConfigLoader(callback, notDownloadedProjectMap.size(), projectConfigs);

        FeatureConfig feature = downloadedProjectsData.get(1) != null
                ? (FeatureConfig) downloadedProjectsData.get(1)
                : null;
        MetaConfig metaConfig = downloadedProjectsData.get(2) != null
                ? (MetaConfig) downloadedProjectsData.get(2)
                : null;

        // With nothing pending and at least one cached config, the merged config is saved at once.
        // Otherwise one low-priority download starts for each pending path. When both the pending
        // map and the cache are empty, no download starts and no ConfigLoader method is called
        // here.
        if (notDownloadedProjectMap.isEmpty() && !projectConfigs.isEmpty()) {
            ProjectConfig projectConfig = ProjectConfig.merge(projectConfigs);
            configLoader.saveConfigs(projectConfig, feature, metaConfig);
        } else {
            for (final Map.Entry<String, String> projectEntry : notDownloadedProjectMap.entrySet()) {
                String configPath = projectEntry.getKey();
                fileRepository.download(
                    FileUtils.getConfigFolder(),
                    getConfigFileName(configPath),
                    LeapCoreCache.baseUrl + configPath,
                    new FileRepository.ResponseListener() {
                        public synchronized void onSuccess(Http.Response response) {
                            // Each success records the path with the lastUpdated value from the
                            // pending map before the loader sees the response. applyConfig later
                            // compares the server's value against this one.
                            recordDownloadedConfig(configPath, projectEntry.getValue());
                            configLoader.onConfigDownloaded(response, configPath);
                        }

                        @Override
                        public void onFailure() {
                            // Nothing is recorded on failure, so downloadedConfigPaths gets no
                            // entry for this path.
                            configLoader.onConfigFailed(configPath);
                        }
                    },
                    Priority.LOW,
                    true);
            }
        }
    }

    /**
     * Fetch Offline Config Communication.
     * @param listener The callback by SDK
     */
    @Override
    public void fetchOfflineConfig(final OfflineConfigListener listener, final List<String> dirtyProjects, final int priority) {
        // The dirty list is stored first because getRequestHeadersForProject and loadConfigFromCache
        // read it later to pick headers and disable projects. Errors are reported, not thrown.
        try {
            Logger.logConfigDebug("Fetching Offline Config: ");
            LogManager.logConfig("Fetching Offline Config: ");
            String resourcesFolder = FileUtils.getResourcesFolder();
            LeapSharedPref sharedPref = LeapSharedPref.getInstance();
            sharedPref.saveOfflineSyncList(dirtyProjects);
            JSONObject httpResponseHeaders = sharedPref.getOfflineProjectConfigResponseHeaders();
            Map<String, String> requestHeaders = buildRequestHeaders(HeaderUtils.buildDeploymentHeaders(dirtyProjects, httpResponseHeaders));

            Http.HttpCb fetchConfigHttpCb = createOfflineSyncCallback(dirtyProjects, resourcesFolder, new OfflineConfigHandler(listener), priority);
            // false leaves wfxProfile out of the body. Only fetchConfigForUserId and fetchConfig
            // pass true.
            Http.Request configRequest = createConfigRequest(requestHeaders, fetchConfigHttpCb, false);
            sendConfigRequest(configRequest, "FETCH_CONFIG_OFFLINE_SYNC", priority);
        } catch(Exception e){
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e,"Error in ConfigRepositoryImpl:fetchOfflineProjectConfigs");
        }
    }

    @Override
    public void fetchConfigForUserId(final ConfigListener listener, final int priority) {
        String uniqueId = LeapCoreCache.leapUniqueId;

        String messageUserIdConfigLoading = "Fetching Config for User Id: " + uniqueId;
        Logger.logConfigDebug(messageUserIdConfigLoading);
        LogManager.logConfig(messageUserIdConfigLoading);

        // uniqueId above is used only for the log line. The request headers come from the stored
        // config headers.
        Map<String, String> requestHeaders = buildRequestHeaders(getStoredConfigHeaders());

        Http.HttpCb fetchConfigHttpCb = createUserIdConfigCallback(new ConfigResponseHandler(listener), priority);
        // true lets buildRequestBody add the wfxProfile object, but only when the unique id was
        // set by the client. Failures of this request are only logged by UserIdConfigHttpCb.
        Http.Request configRequest = createConfigRequest(requestHeaders, fetchConfigHttpCb, true);
        sendConfigRequest(configRequest, "FETCH_CONFIG_WITH_USER_ID", priority);
    }

    // NetworkChange requests are retried once when they fail.
    @Override
    public void fetchConfig(final ConfigListener listener, final String typeOfRequest, final int priority) {
        String fetchingConfig = typeOfRequest + ": fetching Config";
        Logger.logConfigDebug(fetchingConfig);
        LogManager.logConfig(fetchingConfig);
        // Only NetworkChange requests get an id in pendingNetworkRequestIds. Other types keep the
        // empty id, which is never added, so ProjectIdConfigHttpCb.onFailure finds no match and
        // does not retry them.
        String requestId = "";
        if ("NetworkChange".equals(typeOfRequest)) {
            requestId = StringUtils.getRandomUUID();
            pendingNetworkRequestIds.add(requestId);
        }
        Map<String, String> requestHeaders = buildRequestHeaders(getStoredConfigHeaders());

        // The callback keeps the headers so that a retry reuses them unchanged.
        Http.HttpCb fetchConfigHttpCb = createProjectIdConfigCallback(typeOfRequest, requestId, requestHeaders, new ConfigResponseHandler(listener), priority);

        Http.Request configRequest = createConfigRequest(requestHeaders, fetchConfigHttpCb, true);

        sendConfigRequest(configRequest, typeOfRequest, priority);
    }

    /**
     * Fetches the config of the project in projectProps, unless that project is already downloaded.
     * @param projectConfigFetchListener Project config Fetch callback by SDK
     */
    @Override
    public void fetchProjectConfig(final ProjectListener projectConfigFetchListener,
                                   final ProjectProps projectProps,
                                   final int priority) {
        // A project already in verifiedProjectIds is served from cache with no request. The
        // listener gets onNoProject first, then onProjectLoaded once the cache and embed state
        // are updated.
        String fetchingProject = "Fetching Project Config: " + projectProps;
        Logger.logConfigDebug(fetchingProject);
        LogManager.logConfig(fetchingProject);

        ProjectConfigHandler configHandleCallback = new ProjectConfigHandler(projectConfigFetchListener);
        String projectId = configHandleCallback.getProjectId(projectProps);
        if (isProjectDownloaded(projectId)) {
            // Project already exist
            Logger.logCoreDebug("ProjectExist");
            LogManager.logConfig("ProjectExist");
            projectConfigFetchListener.onNoProject();

            StateMonitor stateMonitor = LeapCoreInternal.getNetworkMonitor();
            // While the network monitor reports inactive, the cache load keeps only the configs that pass
            // isWrapperValid.
            boolean isRouterInactive = stateMonitor != null && stateMonitor.isInactive();

            loadConfigFromCache(isRouterInactive);
            LeapCoreCache.setProjectEmbedState(projectProps.isEmbed(), projectId);
            LeapCoreCache.prioritizeProject(projectId);
            projectConfigFetchListener.onProjectLoaded(projectProps);
            return;
        }
        // The headers depend on whether the project is in the offline sync list, as chosen by
        // getRequestHeadersForProject.
        Map<String, String> requestHeaders = getRequestHeadersForProject(projectId);

        Http.HttpCb fetchConfigHttpCb = createProjectConfigCallback(requestHeaders, projectProps, configHandleCallback, priority);
        Http.Request configRequest = createConfigRequest(requestHeaders, fetchConfigHttpCb, false);
        sendConfigRequest(configRequest, "FETCH_CONFIG_PROJECT_ID", priority);
    }

    /**
     * The priority is passed on as the queue priority for handling the response.
     */
    public final Http.HttpCb createOfflineSyncCallback(final List<String> dirtyProjects, final String resourcesFolder, final OfflineConfigHandler offlineConfigHandler, final int priority) {
        return new OfflineSyncHttpCb(this, priority, offlineConfigHandler, dirtyProjects, resourcesFolder);
    }

    public final Http.HttpCb createUserIdConfigCallback(final ConfigResponseHandler configHandlerResponseCallback, final int priority) {
        return new UserIdConfigHttpCb(this, priority, configHandlerResponseCallback);
    }

    /**
     * The started event is sent after the request is handed to the queue. The event map is an
     * anonymous HashMap subclass filled in its initializer.
     */
    public final void sendConfigRequest(Http.Request configRequest, String typeOfRequest, int priority) {
        new RequestDispatcher().setRequest(configRequest)
                .sendInQueue(QueueExecutor.getPublicAPIQueueExecutorInstance(), typeOfRequest, priority);
        final Http.Request finalConfigRequest = configRequest;
        LeapObserverGateway.sendEvent(new HashMap<String, Object>() {{
            put("string.category", "network");
            put("string.event_name", "on_config_download_started");
            put("string.sdk_name", "leap_sdk");
            put("string.url", finalConfigRequest.uri);
            put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
            put("long.timestamp", System.currentTimeMillis());
        }});
    }

    /**
     * Elapsed-time stats are refreshed first so the copied session values are current. The maps
     * are merged as session longs, then session strings, then the custom properties. On a shared
     * key the later map overwrites the earlier one.
     */
    public static Map<String, Object> buildEventProperties() {
        Map<String, Object> propertiesPayload = new HashMap<>();
        LeapCoreCache.updateTimeElapsedStats();
        propertiesPayload.putAll(LeapCoreCache.sessionPropsMapLong);
        propertiesPayload.putAll(LeapCoreCache.sessionPropsMapString);
        addCustomProperties(propertiesPayload);
        return propertiesPayload;
    }

    public final Http.HttpCb createProjectIdConfigCallback(final String typeOfRequest,final String requestId, final Map<String, String> requestHeaders, final ConfigResponseHandler configResponseHandler, final int priority) {
        return new ProjectIdConfigHttpCb(this, typeOfRequest, priority, requestId, configResponseHandler, requestHeaders);
    }

    /**
     * Branches on the status that getConfigStatus reads from the response. -1 ends handling. 0
     * passes the whole response on without touching the profile. Any other value first applies the
     * embedded WfxProfile and then branches below. Statuses other than 200, 304, 404 and 500 do
     * nothing more.
     */
    public final void handleUserIdConfigResponse(Http.Response response, ConfigResponseHandler configResponseHandler) {

        int status = configResponseHandler.getConfigStatus(response);

        String configStatusMessage = "Config URL HTTP Status configStatus(): " + status;
        Logger.logConfigDebug(configStatusMessage);
        LogManager.logConfig(configStatusMessage);

        if (status == -1) {
            return;
        }
        if (status == 0) {
            configResponseHandler.onConfigResponse(response);
            return;
        }

        WfxProfile userProfile = configResponseHandler.getProfile(response);
        handleUserProfileResponse(userProfile);

        switch (status) {
            case HttpURLConnection.HTTP_OK:
                configResponseHandler.onConfigResponse(response);
                break;
            // 304 reuses the unfiltered cache, and handling stops if nothing is there. This case
            // has no break and runs into the 500 case, which only breaks, so applyConfigOnce is
            // the last step.
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                LeapConfig config = loadConfigFromCache(false);
                if (config == null) {
                    return;
                }
                configResponseHandler.applyConfigOnce(config);
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                configResponseHandler.reloadConfig();
                break;
        }
    }

    /**
     * Custom string properties go in first and custom longs after them. Dev-mode properties come
     * last and win on a key clash. An empty or null dev-mode map adds nothing.
     */
    public static void addCustomProperties(Map<String, Object> propertiesPayload) {
        propertiesPayload.putAll(LeapCoreCache.customUsrStrProperties);
        propertiesPayload.putAll(LeapCoreCache.customUsrLongProperties);

        // Dev Mode Enabled? load from cache
        if (LeapCoreCache.isDevModeEnabled()) {
            Map<String, String> devModeCustomProperties = LeapCoreCache.getDevModeCustomProp();
            if (devModeCustomProperties == null || devModeCustomProperties.isEmpty()) {
                return;
            }
            propertiesPayload.putAll(devModeCustomProperties);
        }
    }

    /**
     * Same status rules as handleUserIdConfigResponse, for one project. Statuses 0 and 200 pass
     * the response to the project handler. 304 resumes the project if the unfiltered cache builds.
     * 404 removes the project.
     */
    public final void handleProjectConfigResponse(Http.Response response, ProjectProps projectProps, ProjectConfigHandler projectConfigHandler) {

        int status = projectConfigHandler.getConfigStatus(response);

        String configStatusMessage = "Project Config URL HTTP Status configStatus(): " + status;
        Logger.logConfigDebug(configStatusMessage);
        LogManager.logConfig(configStatusMessage);

        if (status == -1) {
            return;
        }
        if (status == 0) {
            projectConfigHandler.handleConfigResponse(response, projectProps);
            return;
        }

        WfxProfile userProfile = projectConfigHandler.getProfile(response);
        handleUserProfileResponse(userProfile);

        switch (status) {
            case HttpURLConnection.HTTP_OK:
                projectConfigHandler.handleConfigResponse(response, projectProps);
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                LeapConfig config = loadConfigFromCache(false);
                if (config == null) {
                    return;
                }
                // Runs into the 500 case, which only breaks.
                projectConfigHandler.handleProjectResume(projectProps);
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                // For now there is not error handling for internal error.
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                projectConfigHandler.removeProject(projectProps);
                break;
        }
    }

    public final Http.HttpCb createProjectConfigCallback(final Map<String, String> requestHeaders, final ProjectProps projectProps, final ProjectConfigHandler projectConfigHandler, final int priority) {
        return new ProjectConfigHttpCb(this, priority, projectProps, projectConfigHandler);
    }

    /**
     * An empty id falls back to the stored general headers. For a project in the offline sync
     * list, the shared offline response headers are used. Otherwise that project's own stored
     * response headers are used. Either way, deployment headers are built for this one id.
     * Example: id "p1" with sync list ["p1"] reads getOfflineProjectConfigResponseHeaders.
     */
    public final Map<String,String> getRequestHeadersForProject(String projectId) {
        if (StringUtils.isNullOrEmpty(projectId)) {
            return buildRequestHeaders(getStoredConfigHeaders());
        }

        List<String> projectIds = new ArrayList<>();
        projectIds.add(projectId);

        LeapSharedPref sharedPref = LeapSharedPref.getInstance();
        JSONObject httpResponseHeaders;
        List<String> dirtyProjects = sharedPref.getOfflineSyncList();
        if (dirtyProjects != null && dirtyProjects.contains(projectId)) {
            httpResponseHeaders = sharedPref.getOfflineProjectConfigResponseHeaders();
        } else {
            httpResponseHeaders = sharedPref.getProjectConfigResponseHeaders(projectId);
        }
        Map<String, String> headerResponse = HeaderUtils.buildDeploymentHeaders(projectIds, httpResponseHeaders);
        return buildRequestHeaders(headerResponse);
    }
    // Ends Config Download Helper functions

    public final LeapConfig buildConfigFromCache(
            boolean validOnly) throws JSONException {
        // With validOnly false every stored config is used, and with true only those passing
        // isWrapperValid. The main wrapper is read first, then each offline project's config is
        // merged into it. Returns null when nothing qualifies.
        LeapConfig cachedConfig = null;
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        // With no shared prefs, neither the wrapper nor any project config is read, so the result
        // is null.
        JSONObject wrapperJson = (sharedPref != null) ? sharedPref.getLeapConfiguration() : null;
        if (wrapperJson != null) {
            LeapConfig config = LeapConfig.fromJson(wrapperJson);
            if (!validOnly || isWrapperValid(config)) {
                cachedConfig = config;
            }
        }
        Set<String> pendingEmbeddedProjects = getOfflineProjectIds();
        // Merge in the stored configs of the offline projects
        for (String offlineProject : pendingEmbeddedProjects) {
            JSONObject projectJson = (sharedPref != null) ? sharedPref.getLeapProjectConfiguration(offlineProject) : null;
            if (projectJson == null) {
                continue;
            }
            LeapConfig config = LeapConfig.fromJson(projectJson);
            if (!validOnly || isWrapperValid(config)) {
                // Each qualifying project config is merged into the running result. The wrapper,
                // when kept, is the starting point.
                cachedConfig = LeapConfig.mergeConfigs(cachedConfig, config);
            }
        }
        return cachedConfig;
    }

    /**
     * Adds the offline sync list into the LeapCoreCache.pendingEmbeddedProjectIds set itself, so
     * those ids remain in that shared set after this returns. Only when that set is null is a new
     * set built, and the new set is not stored back. With no prefs an empty list is used, which
     * adds nothing.
     */
    public final Set<String> getOfflineProjectIds() {
        Set<String> pendingEmbeddedProjects = LeapCoreCache.pendingEmbeddedProjectIds;
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        List<String> unavailableProjects = (sharedPref != null) ? sharedPref.getOfflineSyncList() : new ArrayList<String>();
        if (unavailableProjects != null && !unavailableProjects.isEmpty()) {
            if (pendingEmbeddedProjects == null) {
                pendingEmbeddedProjects = new HashSet<>();
            }
            pendingEmbeddedProjects.addAll(unavailableProjects);
        }
        return pendingEmbeddedProjects;
    }

    /**
     * A null profile is ignored. Status 200 stores the properties and updatedAt before
     * reloadAllData runs, so the reload sees the new profile. The stored updatedAt is what
     * buildRequestBody sends next time. 404 resets the profile, and any other status changes
     * nothing.
     */
    public final void handleUserProfileResponse(final WfxProfile wfxProfile) {
        if (wfxProfile == null) {
            return;
        }
        int userProfileStatus = wfxProfile.status;
        String configUrlMessage = "Config URL userProfileStatus: " + userProfileStatus;
        Logger.logConfigDebug(configUrlMessage);
        LogManager.logConfig(configUrlMessage);

        switch (userProfileStatus) {
            case HttpURLConnection.HTTP_OK:
                userProfileRepository.setUserProfile(wfxProfile.properties);
                userProfileRepository.setLastUpdatedAt(wfxProfile.updatedAt);
                LeapCoreCache.reloadAllData();
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                userProfileRepository.reset();
                break;
        }
    }

    /**
     * Every config fetch is a PUT to the URL that getConfigUrl builds from the API key, with
     * addLogsInDb set. The body comes from buildRequestBody.
     */
    public final Http.Request createConfigRequest(final Map<String, String> headers, Http.HttpCb httpCb, boolean addUserProfile) {
        String uniqueId = LeapCoreInternal.getInstance().getApiKey();
        final String configUrl = getConfigUrl(uniqueId);
        JSONObject bodyJson = buildRequestBody(addUserProfile);

        return new Http.Request("PUT").url(configUrl)
                .addLogsInDb(true)
                .header(headers)
                .body(bodyJson)
                .setHttpCb(httpCb);
    }

    /**
     * Builds the cached config, applies it to LeapCoreCache and returns it. Null means nothing
     * qualified: no config was built, the JSON was bad, or no ProjectConfig came out of it. In
     * those cases LeapCoreCache is left untouched.
     */
    public LeapConfig loadConfigFromCache(boolean validOnly) {
        LogManager.logConfig("Loading from cache");
        LeapConfig config = null;
        try {
            config = buildConfigFromCache(validOnly);
        } catch (JSONException e) {
            Logger.logCoreDebug("JSON Exception : Invalid Cache config");
            LogManager.logConfig("JSON Exception : Invalid Cache config");
        }
        if (config == null) {
            LogManager.logConfig("Nothing in cache");
            return null;
        }
        ProjectConfig projectConfig = config.buildProjectConfig();
        if (projectConfig == null) {
            LogManager.logConfig("Nothing in cache");
            return null;
        }
        LeapCoreCache.extractConfig(projectConfig);
        LeapCoreCache.setAppConfigs(config.feature);
        LeapCoreCache.setFinderLoopConfig(config.metaConfig);
        // Disabling comes after extractConfig so that it acts on the config just loaded. A project
        // such as "p1" in the sync list has its stored config merged in by buildConfigFromCache
        // and is then disabled here.
        List<String> disabledProjects = LeapSharedPref.getInstance().getOfflineSyncList();
        if (disabledProjects != null && !disabledProjects.isEmpty()) {
            LeapCoreCache.disableProjects(disabledProjects);
        }
        return config;
    }

    public final JSONObject buildRequestBody(boolean addUserProfile) {
        // If the properties cannot be converted, the body starts empty and still gets the device
        // fields and SDK version. putOpt skips null values, so a missing device field is left out
        // instead of being sent as null.
        JSONObject bodyJson = null;
        try {
            bodyJson = JsonUtils.toJsonObject(buildEventProperties());
        } catch (JSONException e) {
            // ignore
        }
        try {
            if (bodyJson == null) {
                bodyJson = new JSONObject();
            }
            DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
            if (deviceInfo != null) {
                bodyJson.putOpt("wfx_appVersionCode", deviceInfo.versionCode);
                bodyJson.putOpt("wfx_appVersionName", deviceInfo.versionName);
                bodyJson.putOpt("wfx_deviceName", deviceInfo.device);
                bodyJson.putOpt("wfx_manufacturerName", deviceInfo.manufacturer);
                bodyJson.putOpt("wfx_osVersion", deviceInfo.osVersion);
                 bodyJson.putOpt("wfx_device_model", deviceInfo.model);
            }
            bodyJson.put("wfx_sdkVersion", "1.11.21");
            bodyJson.put("wfx_sdkVersionCode", 22);
        } catch (JSONException e) {
            // ignore
        }

        if (!addUserProfile) {
            return bodyJson;
        }

        // wfxProfile is added only when addUserProfile is true and the client set the id. It
        // carries the id and the last updatedAt stored by handleUserProfileResponse.
        String uniqueId = LeapCoreCache.leapUniqueId;
        boolean isSetByClient = LeapSharedPref.getInstance().isUniqueIdSetByClient();
        if (isSetByClient) {
            JSONObject wfxProfile = new JSONObject();
            try {
                wfxProfile.put("id", uniqueId);
                wfxProfile.put("updatedAt", userProfileRepository.getLastUpdatedAt());
                bodyJson.put("wfxProfile", wfxProfile);
            } catch (JSONException e) {
                // ignore
            }
        }
        return bodyJson;
    }
}
