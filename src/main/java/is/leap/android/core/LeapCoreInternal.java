/*
 * Holds the process-wide SDK core. init stores this object in the static instance and shares one
 * DiscoveryStateStore among LeapCoreCache, ConfigRepositoryImpl and a ContextManager, which then
 * serves as controller, UI listener and config listener. Entry points such as start, flush,
 * offline sync, user id, logout and disable update LeapCoreCache and persisted preferences. They
 * then pass through routeApiCall and dispatchApiCall to controller.fetchProject or
 * repository.fetchOfflineConfig. In debuggable apps, start and offline sync go through
 * ProjectDispatcher first, which calls back into onResult. Connectivity events from the
 * StateMonitor arrive in onStateChanged and onNetworkChanged.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Handler;
import android.webkit.WebView;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.LeapSharedPref;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.data.repository.ConfigRepositoryImpl;
import is.leap.android.core.data.repository.FileRepositoryImpl;
import is.leap.android.core.data.repository.PriorityFileDownloadManager;
import is.leap.android.core.data.repository.SegmentationRepositoryImpl;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapCoreInternal implements ProjectDispatcher.Callback, StateMonitor.Listener {

    public static LeapCoreInternal instance;
    public LeapCallbacks controller;
    public ConfigRepository repository;
    public Application application;
    public LeapEventCallbacks eventCallbacks;
    public ActivityTracker activityTracker;
    public static volatile LeapSharedPref sharedPref;
    public boolean needConfigCheck = true;
    public StateMonitor networkMonitor;
    public ApiKeyProvider apiKeyProvider;

    public LeapCoreInternal(Application application) {
        // A second construction while an instance exists and the core is enabled skips init. The
        // new object keeps null fields, and the static instance still points to the first one.
        // Otherwise init runs and replaces instance.
        if (instance != null && LeapCoreCache.isLeapEnabled) {
            return;
        }
        init(application);
    }

    public static LeapCoreInternal peekInstance() {
        return instance;
    }

    public static Resources getResources() {
        // Returns null before init has stored an application.
        if (instance == null || instance.application == null) return null;
        return instance.application.getResources();
    }

    public final void init(Application application) {
        // instance and application are set first because getSharedPref returns null while instance
        // is null and initialises preferences from instance.application.
        instance = this;
        this.application = application;
        SdkBootstrap.init(application);
        // Must run before createStateStore() and ApiKeyProvider, which both read sharedPref.
        sharedPref = getSharedPref();
        apiKeyProvider = new ApiKeyProvider(sharedPref);
        // appExecutors must exist before the ContextManager below, which receives it.
        appExecutors = new AppExecutors();
        // One state store is shared by LeapCoreCache, the config repository and the
        // ContextManager, so all three work on the same profile state object.
        DiscoveryStateStore stateStore = createStateStore();
        LeapCoreCache.initialize(stateStore);
        PriorityFileDownloadManager downloadManager = new PriorityFileDownloadManager();
        FileRepositoryImpl fileRepository = new FileRepositoryImpl(downloadManager);
        this.repository = new ConfigRepositoryImpl(fileRepository, stateStore);
        SegmentationRepositoryImpl segmentRepository = new SegmentationRepositoryImpl(fileRepository);
        ContextManager contextManager = new ContextManager(appExecutors, repository, segmentRepository, stateStore);
        // controller is assigned before the try block so that sendGracefullyHandledCrashDetails,
        // which goes through getController, can report failures raised inside it.
        this.controller = contextManager;
        try {
            // An exception from here on stops the remaining steps and is reported instead of
            // thrown, so fields assigned later in the block, such as activityTracker or
            // networkMonitor, may stay null.
            activityTracker = new ActivityTracker(contextManager);
            application.registerActivityLifecycleCallbacks(activityTracker);
            application.registerComponentCallbacks(new OrientationHandler(controller));
            LeapCoreCache.initDeviceInfo(getApp());
            LeapCoreCache.clientKey = application.getPackageName();
            networkMonitor = NetworkMonitorFactory.createNetworkMonitor(application);
            // The core listens for connectivity itself and receives onStateChanged and
            // onNetworkChanged.
            networkMonitor.addListener(this);
            Logger.logInitDebug("Leap Core SDK Version : 1.11.21");
            Logger.logInitDebug("Leap Core SDK Build Type : release");
            Logger.logInitDebug("App Version Name: " + AppUtils.getAppVersionName(application));
            Logger.logInitDebug("App Version Code: " + AppUtils.getVersionCode(AppUtils.getPackageInfo(application)));
            LeapObserverGateway.init(
                    application,
                    LeapCoreCache.leapUniqueId,
                    LeapCoreCache.sessionId,
                    LeapCoreCache.deviceInfo.toMap(), "1.11.21",
                    22,
                    apiKeyProvider.getApiKey());
        } catch (Exception e) {
            sendGracefullyHandledCrashDetails(e, "Error in LeapCoreInternal:init()");
        }
    }

    /**
     * Builds the profile store over the user-profile preferences. It dereferences the static
     * sharedPref directly, so it is only usable after init has assigned it.
     */
    public final DiscoveryStateStore createStateStore() {
        UserProfileSender profileSender = new UserProfileSender();
        UserProfileSync syncPort = new UserProfileSync(profileSender);
        SharedPreferencesStore storePort = new SharedPreferencesStore(sharedPref.getUserProfileSharedPref());
        return new DiscoveryStateStoreImpl(syncPort, storePort);
    }

    public static StateMonitor getNetworkMonitor() {
        if (instance == null || instance.networkMonitor == null) return null;
        return instance.networkMonitor;
    }

    /**
     * Double-checked initialisation on the volatile field: the lock makes LeapSharedPref.init run
     * at most once across threads. Returns null before any instance exists or when the instance
     * has no application, and a later call tries again.
     */
    public static LeapSharedPref getSharedPref() {
        if (instance == null) return null;
        if (sharedPref == null) {
            synchronized (LeapCoreInternal.class) {
                if (sharedPref == null) {
                    Application app = instance.application;
                    if (app != null) {
                        LeapSharedPref.init(app);
                        sharedPref = LeapSharedPref.getInstance();
                    }
                }
            }
        }
        return sharedPref;
    }

    public static LeapEventCallbacks getEventCallbacks() {
        if (instance == null) return null;
        return instance.eventCallbacks;
    }

    public static LeapCoreInternal getInstance() {
        return instance;
    }

    public static void setLeapEventCallbacks(final LeapEventCallbacks leapEventCallbacks) {
        if (instance == null) return;
        instance.eventCallbacks = leapEventCallbacks;
    }

    public AppExecutors appExecutors;

    public static Application getApp() {
        if (instance == null) return null;
        return instance.application;
    }

    public static AppExecutors getAppExecutors() {
        // Unlike the other static getters, this has no null check, so it requires a constructed
        // instance.
        return instance.appExecutors;
    }

    public static class Injector {
        /**
         * Returns the ContextManager as the UI listener after registering the given context
         * listener on it. Returns null before the SDK is constructed.
         */
        public static UIContextContract.UIListener getUIListener(UIContextContract.ContextListener contextListener) {
            if (LeapCoreInternal.peekInstance() == null) {
                Logger.logInitDebug("getUIListener(): SDK is not Initialised");
                return null;
            }
            ContextManager controller = LeapCoreInternal.getController();
            if (controller != null)
                controller.setContextListener(contextListener);
            return controller;
        }
    }

    /**
     * A known unique id clears needConfigCheck and forces a fetch; without one, the fetch depends
     * on needConfigCheck. Example: with no id and needConfigCheck true (its starting value,
     * restored by disable), a normal call fetches. After a call routed with an id, a later call
     * without an id fetches nothing until disable resets the flag.
     */
    public final void routeApiCall(String apiCallType, ProjectProps projectProps, List<String> offlineSyncList, String requestOrigin, int priority) {
        if (LeapCoreCache.leapUniqueId != null) {
            needConfigCheck = false;
            dispatchApiCall(apiCallType, projectProps, offlineSyncList, false, requestOrigin, priority);
        } else {
            dispatchApiCall(apiCallType, projectProps, offlineSyncList, true, requestOrigin, priority);
        }
    }

    public final void dispatchApiCall(String apiCallType, ProjectProps projectProps, List<String> offlineSyncList, boolean shouldCheckForNeedConfig, String requestOrigin, int priority) {
        // Only "normal" and "offline" are handled, and any other type is dropped. The offline
        // branch ignores projectProps and the config-check flag.
        if ("normal".equals(apiCallType)) {
            if (!shouldCheckForNeedConfig) {
                controller.fetchProject(projectProps, requestOrigin, priority);
                return;
            }
            if (needConfigCheck) {
                controller.fetchProject(projectProps, requestOrigin, priority);
            }
        } else if ("offline".equals(apiCallType)) {
            syncOfflineProjects(offlineSyncList, priority);
        }
    }

    public static Activity getCurrentActivity() {
        if (instance == null) return null;
        return instance.activityTracker.getCurrentActivity();
    }

    public static ContextManager getController() {
        if (instance == null) return null;
        // The cast holds because init stores a ContextManager in controller.
        return (ContextManager) instance.controller;
    }

    public static void sendGracefullyHandledCrashDetails(Exception e, String message) {
        ContextManager controller = getController();
        // Without a controller the report is dropped, so exceptions raised before init are not
        // reported.
        if (controller == null) return;
        controller.onCrash(CrashHandler.formatCrash(e, "Caught exception gracefully. Not a crash\n" + message));
    }

    public final void saveCustomProperties(Map<String, Object> map) {
        LeapCoreCache.addCustomProperties(map);
    }

    public final void startSdk(Map<String, Object> map, ProjectProps projectProps, String requestOrigin, int priority) {
        try {
            // Returns without doing anything before init.
            if (LeapCoreInternal.instance == null || LeapCoreInternal.instance.application == null)
                return;
            saveCustomProperties(map);
            if (projectProps != null) {
                String projectId = projectProps.getProjectID();
                // Bookkeeping runs only for a non-empty project id. An embedded project is removed
                // from the disabled set unconditionally; a non-embedded one is removed only when a
                // reset is requested.
                if (StringUtils.isNotNullAndNotEmpty(projectId)) {
                    LeapCoreCache.addPendingEmbeddedProject(projectId);
                    if (projectProps.isEmbed()) {
                        LeapCoreCache.markProjectEmbedded(projectId);
                        LeapCoreCache.removeFromDisabledProjects(projectId);
                    } else {
                        LeapCoreCache.markProjectForEnabling(projectId);
                        if (projectProps.isResetProject()) {
                            LeapCoreCache.removeFromDisabledProjects(projectId);
                        }
                        // A still-disabled non-embedded project ends the call here. Its custom
                        // properties are already in the cache but not persisted, no session
                        // starts, nothing is routed and onSdkInitialised is not sent.
                        if (LeapCoreCache.isProjectDisabled(projectId)) return;
                        LeapCoreCache.disableIfNotEmbedded(projectId);
                    }
                }
            }
            LeapCoreCache.persistCustomProperties();
            LeapCoreCache.onSessionStart(AppUtils.getPackageInfo(getApp()));
            // Debuggable builds go through ProjectDispatcher, which returns in onResult. That path
            // routes the call and sends onSdkInitialised itself.
            if (AppUtils.isDebuggable(LeapCoreInternal.instance.application)) {
                ProjectDispatcher.invokeCallback(application, appExecutors, this, "normal", projectProps, null, requestOrigin, priority);
            } else {
                routeApiCall("normal", projectProps, null, requestOrigin, priority);
                controller.onSdkInitialised(getApiKey(), LeapCoreCache.leapUniqueId, LeapCoreCache.sessionId);
            }
        } catch (Exception e) {
            sendGracefullyHandledCrashDetails(e, "Error in LeapCoreInternal:startSDK()");
        }
    }

    /**
     * Decides whether flushProperties can skip a fetch. Only keys of customProperties are checked,
     * so extra saved keys are ignored and an empty map counts as equal. A null saved map counts as
     * changed.
     */
    public static boolean areAllPropertiesEqual(Map<String, Object> customProperties, Map<String, Object> savedCustomProps) {
        if (savedCustomProps == null) {
            return false;
        }

        try {
            for (String key : customProperties.keySet()) {
                Object customPropValue = customProperties.get(key);
                Object savedCustomPropValue = savedCustomProps.get(key);

                if (customPropValue instanceof Date) {
                    return false; // Date values always count as changed
                } else if (customPropValue == null && savedCustomPropValue == null) {
                    continue;
                } else if (customPropValue instanceof String) {
                    String customPropStringValue = (String) customPropValue;
                    // An empty string matches a null or missing saved value. For example, ""
                    // against an absent key is equal, while "" against "x" or "a" against "b" is
                    // not.
                    if (!customPropStringValue.isEmpty() || savedCustomPropValue != null) {
                        if (!customPropStringValue.equals(savedCustomPropValue)) {
                            return false;
                        }
                    }
                } else if (customPropValue instanceof Long) {
                    // Longs are compared by value against a saved Long or Integer, so 5L equals
                    // Integer 5. A saved value of any other non-null type is not compared, and the
                    // key passes.
                    long customPropLongValue = (long) customPropValue;
                    if (savedCustomPropValue == null) {
                        return false;
                    }

                    if (savedCustomPropValue instanceof Long) {
                        if (customPropLongValue != (Long) savedCustomPropValue) {
                            return false;
                        }
                    } else if (savedCustomPropValue instanceof Integer) {
                        if (customPropLongValue != (Integer) savedCustomPropValue) {
                            return false;
                        }
                    }
                } else if (customPropValue == null || !customPropValue.equals(savedCustomPropValue)) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any failure is reported and treated as changed, which lets the flush go ahead.
            sendGracefullyHandledCrashDetails(e, "Error in LeapCoreInternal:areAllPropertiesEqual()");
            return false;
        }
        return true;
    }

    /**
     * Updates the in-memory id and the id property, and persists the id only when preferences are
     * available.
     */
    public final void saveUniqueId(String uniqueId) {
        Logger.logInitDebug("Saving uniqueId: " + uniqueId);
        LeapCoreCache.leapUniqueId = uniqueId;
        LeapCoreCache.setLeapIdProperty(LeapCoreCache.leapUniqueId);
        if (getSharedPref() != null) {
            getSharedPref().saveLeapUniqueID(uniqueId);
        }
    }


    public final void syncOfflineProjects(List<String> offlineSyncList, int priority) {
        // The controller doubles as the offline-config listener, so results go to it rather than
        // back here.
        repository.fetchOfflineConfig((ConfigRepository.OfflineConfigListener) controller, offlineSyncList, priority);
    }

    public static void clearOfflineSyncProjects() {
        // Uses the static sharedPref directly, so init must have assigned it. Deployment params
        // for the whole list are removed first, then each project's stored config, then the list
        // itself.
        List<String> offlineProjectsList = sharedPref.getOfflineSyncList();
        if (offlineProjectsList == null || offlineProjectsList.isEmpty()) {
            return;
        }

        sharedPref.removeDeploymentProjectParams(offlineProjectsList);
        for (String offlineProjectId : offlineProjectsList) {
            sharedPref.clearProjectIdConfig(offlineProjectId);
        }
        sharedPref.resetOfflineProjectList();
    }

    public final void loadStoredOfflineConfigs(LeapSharedPref sharedPref, List<String> offlineSyncList) {
        LeapConfig leapConfig = null;
        // Merges the stored configs of the listed projects into one. Projects with no stored
        // config are skipped, and a config that fails to parse passes null to mergeConfigs. The
        // controller is called only when the merge yields a config.
        for (String projectId : offlineSyncList) {
            JSONObject config = sharedPref.getLeapProjectConfiguration(projectId);
            if (config == null) continue;
            LeapConfig newConfig = null;
            try {
                newConfig = LeapConfig.fromJson(config);
            } catch (JSONException jsonException) {
                //silent fail
            }
            leapConfig = LeapConfig.mergeConfigs(leapConfig, newConfig);
        }
        if (leapConfig != null)
            handleOfflineConfig(leapConfig);
    }

    public final void handleOfflineConfig(LeapConfig leapConfig) {
        // Derives the sound map, the content map and the content URLs resolved against the base
        // URL, assists and discoveries. All three go to the controller as an offline fetch result.
        ProjectConfig projectConfig = leapConfig.buildProjectConfig();
        Map soundMap = projectConfig.soundsByLocale;
        Map<String, String> auiContentMap = LeapCoreCache.buildAuiContentMap(projectConfig.contents);
        ((ConfigRepository.OfflineConfigListener) controller).onOfflineConfigFetched(soundMap, auiContentMap,
                LeapCoreCache.mapContentUrls(auiContentMap, projectConfig.baseUrl, projectConfig.assists, projectConfig.discoveries));
    }

    public void setBaseUrl(String baseUrl) {
        // The URL is both cached for this run and persisted, and getSelfHostedBaseUrl falls back
        // to the persisted copy.
        Logger.logInitDebug("Client initiated set baseUrl: " + baseUrl);
        LeapCoreCache.setSelfHostingBaseUrl(baseUrl);
        sharedPref.setSelfHostedBaseUrl(baseUrl);
    }

    public void setApiKey(String key) {
        // Null or empty keys are ignored and the previous key stays. A valid key goes to both the
        // provider and the observer gateway.
        if (StringUtils.isNullOrEmpty(key)) return;
        apiKeyProvider.setApiKey(key);
        LeapObserverGateway.setApiKey(key);
    }

    public void setApiKeyAndStart(String apiKey, Map<String, Object> customProperties, ProjectProps projectProps, String requestOrigin, int priority) {
        // The key is stored first so the onSdkInitialised sent from startSdk reads it through
        // getApiKey().
        setApiKey(apiKey);
        startSdk(customProperties, projectProps, requestOrigin, priority);
    }

    public void disable() {
        try {
            // Does nothing when the core is not enabled. The controller is told before the cache
            // reset and stopped after it. needConfigCheck is restored so the next routed call
            // without a unique id fetches again.
            if (!LeapCoreCache.isLeapEnabled) return;
            controller.onLeapSdkDisabled();
            needConfigCheck = true;
            LeapCoreCache.resetAll();
            LeapCoreCache.isLeapEnabled = false;
            LeapCoreCache.viewIdentifierMap.clear();
            LeapCoreCache.viewTree = null;
            controller.onLeapStop();
        } catch (Exception e) {
            sendGracefullyHandledCrashDetails(e, "Error in LeapCoreInternal:disable()");
        }
    }

    /**
     * Returns the stored API key. The user id lives in LeapCoreCache.leapUniqueId.
     */
    public String getApiKey() {
        return apiKeyProvider.getApiKey();
    }

    public void enableWeb(WebView webView) {
        // Only works after start has enabled the core and the WebView is accepted. Replaying
        // restartActivityDetection lets the controller handle the current screen with the WebView set.
        if (!LeapCoreCache.isLeapEnabled) {
            Logger.logInitDebug("enableWeb() called before start(), please check!");
            return;
        }
        if (!LeapCoreCache.setWebView(webView)) {
            Logger.logInitDebug("enableWeb(), couldn't set WebView returning!");
            return;
        }
        controller.restartActivityDetection(getCurrentActivity());
    }

    public void setWebViewScale(final float scale) {
        ((Handler) appExecutors.mainThread()).post(() -> LeapCoreCache.webViewScale = scale);
    }

    public void startWithApiKey(String apiKey, int priority) {
        // Starts with no custom properties and no project props, using origin "START".
        setApiKeyAndStart(apiKey, null, null, "START", priority);
    }

    @Override
    public void onResult(String apiCallType, ProjectProps projectProps, List<String> offlineProjectsList, String requestOrigin, int priority) {
        Logger.logInitDebug("LeapCoreInternal: onRouterReady(): apiCallType: " + apiCallType + " ,with projectProps: " + projectProps + " ,offlineSyncList: " + offlineProjectsList);
        // While ProjectDispatcher.running is set, its apiKey value is stored as the API key
        // before routing.
        if (ProjectDispatcher.running) {
            setApiKey(ProjectDispatcher.apiKey);
        }
        routeApiCall(apiCallType, projectProps, offlineProjectsList, requestOrigin, priority);
        // Sent after routing for both "normal" and "offline" results, so an offline sync in a
        // debuggable app also triggers it.
        controller.onSdkInitialised(getApiKey(), LeapCoreCache.leapUniqueId, LeapCoreCache.sessionId);
    }

    public void flushFromDeveloperMode() {
        if (LeapCoreInternal.instance == null) return;
        // Routes on the disk IO executor with no project props, so this method returns before the
        // routing runs.
        appExecutors.diskIO().execute(() -> routeApiCall("normal", null, null, "FLUSH_CALLED_FROM_DEVELOPER_MODE", QueueExecutor.getPriority()));
    }

    public void flushProperties(Map<String, Object> flushCustomProperties, int priority) {
        try {
            if (LeapCoreInternal.instance == null)
                return;

            // A null map skips the comparison and always routes. Equal properties return early, so
            // no fetch is made.
            if (flushCustomProperties != null) {
                boolean allPropertiesAreEqual = areAllPropertiesEqual(flushCustomProperties, LeapCoreCache.getCustomProperties());
                if (allPropertiesAreEqual) {
                    Logger.logInitDebug("flush(): properties are same as savedCustomProps, returning!");
                    return;
                }
            }
            // Changed properties are merged into the cache before the call is routed.
            LeapCoreCache.addCustomProperties(flushCustomProperties);
            routeApiCall("normal", null, null, "FLUSH_PROPERTIES", priority);
        } catch (Exception e) {
            sendGracefullyHandledCrashDetails(e, "Error in LeapCoreInternal:flush()");
        }
    }

    public void setUserId(String uniqueId) {
        // Saves the id, marks it in preferences as set by the client when preferences exist, and
        // then notifies the controller.
        saveUniqueId(uniqueId);
        if (getSharedPref() != null) {
            getSharedPref().setUniqueIdByClient();
        }
        if (controller != null) {
            controller.onSetUserIdCalledByClient();
        }
    }

    public void enqueueOfflineSync(List<String> offlineSyncList) {
        // A null or empty list clears every stored offline project instead of syncing.
        if (offlineSyncList == null || offlineSyncList.isEmpty()) {
            Logger.logInitDebug("offlineSyncList is null or empty, clearOfflineSyncProjects() initiated");
            clearOfflineSyncProjects();
            return;
        }
        // Duplicates are dropped through a HashSet, which does not keep the caller's order: [a, b,
        // a] becomes two entries in any order.
        HashSet<String> uniqueSyncProjects = new HashSet<>(offlineSyncList);
        List<String> offlineSyncListWithoutDuplicates = new ArrayList<>(uniqueSyncProjects);

        int priority = QueueExecutor.getPriority();
        // Debuggable apps go through ProjectDispatcher, which returns in onResult.
        if (AppUtils.isDebuggable(LeapCoreInternal.instance.application)) {
            ProjectDispatcher.invokeCallback(application, appExecutors, this, "offline", null, offlineSyncListWithoutDuplicates, "OFFLINE_SYNC", priority);
        } else {
            routeApiCall("offline", null, offlineSyncListWithoutDuplicates, "OFFLINE_SYNC", priority);
        }
    }

    @Override
    public void onNetworkChanged() {
        // Fetches with no project props at the current queue priority.
        controller.fetchProject(null, "NetworkChange", QueueExecutor.getPriority());
    }

    @Override
    public void onStateChanged(boolean isConnected) {
        Logger.logInitDebug("onNetworkStateChanged: isConnected: " + isConnected);
        // Disconnections are ignored, so work happens only on reconnect.
        if (!isConnected) return;

        // Reads LeapSharedPref.getInstance() directly rather than the static field.
        LeapSharedPref sharedPref = LeapSharedPref.getInstance();
        List<String> offlineSyncList = sharedPref.getOfflineSyncList();
        List<String> newOfflineSyncList = new ArrayList<>();

        if (offlineSyncList != null && !offlineSyncList.isEmpty()) {
            Logger.logInitDebug("onNetworkStateChanged: Checking offlineSyncList");
            for (String projectId : offlineSyncList) {
                // Projects with no stored configuration must be fetched. When any exist, the whole
                // method returns after enqueueing them, so onInitiated() is not called on that path.
                if (sharedPref.getLeapProjectConfiguration(projectId) == null) {
                    newOfflineSyncList.add(projectId);
                }
            }

            if (!newOfflineSyncList.isEmpty()) {
                Logger.logInitDebug("onNetworkStateChanged: downloading all config for newOfflineSyncList: " + newOfflineSyncList);
                enqueueOfflineSync(newOfflineSyncList);
                return;
            }
            // Every listed project has a stored config, so all of them are loaded locally and no
            // download is queued.
            loadStoredOfflineConfigs(sharedPref, offlineSyncList);
        }
        // Reached with a null or empty offline list, or after local loading.
        controller.onInitiated();
    }

    public void setLanguage(String locale) {
        // The client app locale and the selected language both get the same value.
        LeapCoreCache.setClientAppLocale(locale);
        LeapCoreCache.setLanguageSelected(locale);
    }

    public String getSelfHostedBaseUrl() {
        // A cached non-empty URL wins, and an empty string counts as unset. Otherwise the
        // persisted URL is read, cached and returned even when null or empty, in which case the
        // next call reads preferences again.
        String selfHostedBaseUrl = LeapCoreCache.selfHostingBaseUrl;
        if (selfHostedBaseUrl != null && !selfHostedBaseUrl.isEmpty()) {
            return selfHostedBaseUrl;
        }

        LeapCoreCache.selfHostingBaseUrl = sharedPref.getSelfHostedBaseUrl();
        return LeapCoreCache.selfHostingBaseUrl;
    }

    public void refreshDeployments(int priority) {
        // Results go to the controller acting as config listener.
        repository.fetchConfigForUserId((ConfigRepository.ConfigListener) controller, priority);
    }

    public void logout() {
        LeapCoreCache.resetLanguageStorage();
        // The controller is notified after the language reset, before properties, config props and
        // offline projects are cleared.
        if (controller != null) {
            controller.onLogout();
        }
        LeapCoreCache.clearCustomProperties();
        LeapCoreCache.resetConfigProps();
        // clearOfflineSyncProjects runs before the preference logout and clearing calls that
        // follow.
        clearOfflineSyncProjects();
        LeapSharedPref.getInstance().logout();
        LeapCoreCache.clearStoredPreferences();
        LeapSharedPref.getInstance().clearLeapID();
        // The last step saves a freshly generated id, so the core holds a new unique id for the
        // next routed call.
        saveUniqueId(AppUtils.generateLeapUid());
    }
}
