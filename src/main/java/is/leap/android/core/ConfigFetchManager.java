package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.data.repository.SegmentationRepository;
import is.leap.android.core.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ConfigFetcher}.
 * <p>Supports both:
 * <ul>
 *     <li>Segment config fetch flow (if self-hosted offline mode is enabled)</li>
 *     <li>Direct project config fetch flow (if not in offline mode)</li>
 * </ul>
 *
 * It routes the flow based on the value of {@code LeapCoreCache.isSelfHosted}.
 */
public class ConfigFetchManager implements ConfigFetcher {

    public final ConfigRepository configRepository;
    public final SegmentationRepository segmentConfigRepository;

    /**
     * The segment repository comes first here, unlike the field order.
     */
    public ConfigFetchManager(SegmentationRepository segmentConfigRepository, ConfigRepository configRepository) {
        this.configRepository = configRepository;
        this.segmentConfigRepository = segmentConfigRepository;
    }

    /**
     * This method fetches config for a given project.
     * Depending on whether self-hosted offline support is enabled, it either:
     * <ul>
     *     <li>Fetches the segment config and then fetches project config, or</li>
     *     <li>Fetches project config directly</li>
     * </ul>
     *
     * @param sdkBaseUrl                Resolved baseUrl
     * @param projectCurrentProps          The current ProjectProps object
     * @param configFetchListener          Listener to be notified when project config fetch completes.
     * @param selfHostedConfigFetchListener Not used by this overload.
     * @param typeOfRequest                Not used by this overload.
     * @param priority                     Request priority.
     */
    @Override
    public void fetchConfig(String sdkBaseUrl,
                            ProjectProps projectCurrentProps,
                            ConfigRepository.ProjectListener configFetchListener,
                            ConfigRepository.RefreshListener selfHostedConfigFetchListener,
                            String typeOfRequest, int priority) {

        // The flag is read on every call. In offline mode, priority and typeOfRequest are ignored.
        // The listener is reached only through the segment callbacks, and never when the segment
        // fetch fails.
        if (LeapCoreCache.isSelfHosted) {
            // Self-hosted offline mode
            segmentConfigRepository.fetchSegmentation(sdkBaseUrl, new SegmentationRepository.SegmentationListener() {
                @Override
                public void onSegmentationLoaded(ProjectsConfig oldConfig, ProjectsConfig newConfig) {
                    updateProjectConfig(oldConfig, newConfig, projectCurrentProps, configFetchListener);
                }

                @Override
                public void onSegmentationFailed() {
                }

                @Override
                public void onCachedSegmentationLoaded(ProjectsConfig newConfig) {
                    // Qualified call to the outer instance's method from inside the anonymous
                    // listener.
                    ConfigFetchManager.this.fetchProjectConfig(projectCurrentProps, newConfig, configFetchListener);
                }
            });
        } else {
            // Normal flow
            configRepository.fetchProjectConfig(configFetchListener, projectCurrentProps, priority);
        }
    }

    /**
     * Fetches config for a request type.
     * In self-hosted offline mode it loads the segment config instead.
     *
     * @param sdkBaseUrl                Resolved baseUrl
     * @param configFetchListener          Listener for config fetch response.
     * @param selfHostedConfigFetchListener Listener for segment config offline handling.
     * @param typeOfRequest                Type of the request.
     * @param priority                     Request priority.
     */
    @Override
    synchronized public void fetchConfig(String sdkBaseUrl,
                                         ConfigRepository.ConfigListener configFetchListener,
                                         ConfigRepository.RefreshListener selfHostedConfigFetchListener,
                                         String typeOfRequest, int priority) {

        if (LeapCoreCache.isSelfHosted) {
            segmentConfigRepository.fetchSegmentation(sdkBaseUrl, new SegmentationRepository.SegmentationListener() {
                @Override
                public void onSegmentationLoaded(ProjectsConfig oldConfig, ProjectsConfig newConfig) {
                    // Segments are saved and downloaded before unused folders are removed. The
                    // removal is based on the new config's keys.
                    updateSegmentConfig(oldConfig, newConfig, selfHostedConfigFetchListener);
                    deleteUnusedResources(newConfig);
                }

                @Override
                public void onSegmentationFailed() {
                }

                @Override
                public void onCachedSegmentationLoaded(ProjectsConfig newConfig) {
                    checkOfflineSupport(newConfig, selfHostedConfigFetchListener);
                }
            });
        } else {
            configRepository.fetchConfig(configFetchListener, typeOfRequest, priority);
        }
    }

    /**
     * Keys from both maps go through extractFileName, so duplicates collapse. The resulting names
     * are compared with resource folder names.
     */
    public static Set<String> collectSegmentKeys(ProjectsConfig config) {
        Set<String> uniqueKeys = new HashSet<>();
        Map<String, ?> segmentLastUpdated = config.segmentLastUpdated;
        if(segmentLastUpdated != null && !segmentLastUpdated.keySet().isEmpty()){
            for(String key: segmentLastUpdated.keySet()){
                uniqueKeys.add(ConfigLoader.extractFileName(key));
            }
        }

        Map<String, ?> projectLookup = config.projectLookup;
        if(projectLookup != null && !projectLookup.keySet().isEmpty()){
            for(String key : projectLookup.keySet()){
                uniqueKeys.add(ConfigLoader.extractFileName(key));
            }
        }

        return uniqueKeys;
    }

    public final void fetchProjectConfig(ProjectProps projectCurrentProps, ProjectsConfig newConfig, ConfigRepository.ProjectListener configFetchListener) {
        // The new segment config is set on the repository even when the project is missing from
        // it.
        configRepository.saveConfig(newConfig);
        ProjectConfigRef projectInfo = newConfig.projectsById.get(projectCurrentProps.getProjectID());
        if (projectInfo == null) {
            // A project absent from the segment config ends here, and the listener is never
            // called.
            Logger.error("ConfigRepository: Client trying to use the project but the project is not part of segment config");
            return;
        }

        configRepository.loadProject(configFetchListener, projectCurrentProps, projectInfo);
    }

    public final void updateProjectConfig(ProjectsConfig oldConfig, ProjectsConfig newConfig, ProjectProps projectCurrentProps, ConfigRepository.ProjectListener configFetchListener) {
        configRepository.saveConfig(newConfig);
        ProjectConfigRef newProjectLookup = newConfig.projectsById.get(projectCurrentProps.getProjectID());
        if (newProjectLookup == null) return;

        // Without an old config, isUpdatedSince receives null.
        ProjectConfigRef oldProjectLookup = oldConfig != null ? oldConfig.projectsById.get(projectCurrentProps.getProjectID()) : null;
        boolean isProjectConfigUpdated = newProjectLookup.isUpdatedSince(oldProjectLookup);
        configRepository.loadOrDownloadProjectConfig(configFetchListener, projectCurrentProps, isProjectConfigUpdated, newProjectLookup);
    }

    public final void deleteUnusedResources(ProjectsConfig config) {
        Set<String> segmentKeys = collectSegmentKeys(config);
        // An empty key set deletes nothing. Otherwise every resource folder would count as unused
        // and be removed.
        if(segmentKeys.isEmpty()){
            return;
        }

        File[] dirs = FileUtils.getResourcesFolderList();
        if (dirs == null || dirs.length == 0) {
            return;
        }

        for (File dir : dirs) {
            // Only directories are removed. Plain files in the resources folder are kept.
            if (!segmentKeys.contains(dir.getName()) && dir.isDirectory()) {
                FileUtils.deleteDirectory(dir);
            }
        }
    }

    /**
     * Invalid segments are removed before saving, so the saved config holds only the valid ones.
     * The segments matched against the old config and the downloaded set are then downloaded.
     */
    public final synchronized void updateSegmentConfig(ProjectsConfig oldConfig, ProjectsConfig newConfig, ConfigRepository.RefreshListener configFetchListener) {
        Map<String, Long> longProperties = getLongProperties();
        Map<String, String> stringProperties = getStringProperties();

        newConfig.removeInvalidSegments(longProperties, stringProperties);
        configRepository.applyConfig(newConfig);
        Map matchingSegments = newConfig.getMatchingSegments(oldConfig,
                configRepository.getDownloadedConfigPaths(), longProperties, stringProperties);
        configRepository.downloadPendingConfigs(configFetchListener, matchingSegments);
    }

    public final void checkOfflineSupport(ProjectsConfig newConfig, ConfigRepository.RefreshListener configFetchListener) {
        Map<String, Long> longProperties = getLongProperties();
        Map<String, String> stringProperties = getStringProperties();

        newConfig.removeInvalidSegments(longProperties, stringProperties);
        configRepository.applyConfig(newConfig);
        // Passes newConfig as both sides. Any segment still matching refuses the offline start,
        // and the listener is not notified.
        Map matchingSegments = newConfig.getMatchingSegments(newConfig,
                configRepository.getDownloadedConfigPaths(), longProperties, stringProperties);
        if (!matchingSegments.isEmpty()) {
            Logger.error("Self hosted offline support: All configs not downloaded, can't start Wayfinder");
            return;
        }
        configRepository.loadDownloadedConfigs(configFetchListener);
    }

    public final Map<String, String> getStringProperties() {
        Map<String, String> stringProperties = new HashMap<>();
        // Default values go in last and win on a shared key. For example, custom "plan"="pro" and
        // default "plan"="free" give "free".
        stringProperties.putAll(LeapCoreCache.customUsrStrProperties);
        stringProperties.putAll(LeapCoreCache.sessionPropsMapString);
        return stringProperties;
    }

    public final Map<String, Long> getLongProperties() {
        Map<String, Long> longProperties = new HashMap<>();
        // Same order as the string map: a default value overrides a custom one with the same key.
        longProperties.putAll(LeapCoreCache.customUsrLongProperties);
        longProperties.putAll(LeapCoreCache.sessionPropsMapLong);
        return longProperties;
    }
}
