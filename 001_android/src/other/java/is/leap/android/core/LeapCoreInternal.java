/*
 * Holds the SDK's process-wide singleton state and drives startup: the constructor wires the
 * application, shared preferences, executors, config repository and a ContextManager, then
 * registers activity lifecycle and configuration callbacks. start stores the API key and queues
 * work on the disk I/O executor that applies user and project properties, initialises the cache,
 * then obtains the unique ID and reports the SDK as initialised, either directly or after
 * LeapRouterCache calls back onRouterReady in non-release builds. Static getters expose the
 * instance's application, preferences, activity and ContextManager to other classes. The
 * needConfigFetch flag, set again by disable, decides whether an uncached unique-ID fetch also
 * signals readiness for config fetching.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.webkit.WebView;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.LeapSharedPref;
import is.leap.android.core.contextdetection.ContextManager;
import is.leap.android.core.contextdetection.ContextManagerSwitchListener;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.LeapRouterCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.data.repository.ConfigRepositoryImpl;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.Map;

public class LeapCoreInternal implements LeapRouterCache.LeapRouterListener {

    /**
     * Singleton instance.
     */
    private static LeapCoreInternal instance;
    /**
     * A reference of Application to be stored in memory
     */
    private Application application;
    private static LeapSharedPref leapSharedPref;
    private ContextManagerSwitchListener contextSwitchListener;
    private ActivityLifecycleCallbacks activityLC;
    private AppExecutors appExecutors;
    private LeapEventCallbacks leapEventCallbacks;
    private ConfigRepository configRepository;

    /**
     * Starts true so the first uncached unique-ID fetch signals config readiness; it becomes false
     * once a cached ID is found and true again on disable.
     */
    private boolean needConfigFetch = true;

    /**
     * Initialises the core SDK unless it is already initialised and enabled.
     */
    public LeapCoreInternal(Application application) {

        // Construction is a no-op only while an instance exists and the SDK is enabled; after
        // disable, constructing again runs init and this new object replaces the singleton.
        if(instance != null && LeapCoreCache.isLeapEnabled){
            LeapCoreLogger.debugCore("Already Initialised");
            return;
        }
        init(application);
    }

    public static Resources getResources() {
        if (instance == null || instance.application == null)
            return null;
        return instance.application.getResources();
    }

    /**
     * Call this method with an Application instance, to initialise core SDK
     *
     * @param application A reference of Application to be stored in memory
     */
    private void init(final Application application) {
        LeapCoreLogger.debugInit("Jiny Core SDK Version : 1.3.2");
        LeapCoreLogger.debugInit("Jiny Core SDK Build Type : debug");

        // instance and application must be assigned before getSharedPref and getResources below,
        // because both read them through the static instance and would otherwise return null.
        instance = this;
        this.application = application;
        leapSharedPref = getSharedPref(); // instantiate the sharedPreference
        appExecutors = new AppExecutors();
        ThreadExecutor threadExecutor = new ThreadExecutor();
        configRepository = new ConfigRepositoryImpl(getResources(), threadExecutor);
        // This single ContextManager receives lifecycle, orientation, web view and disable events;
        // getContextManager casts the field back to it.
        contextSwitchListener = new ContextManager(appExecutors, configRepository);

        this.activityLC = new ActivityLifecycleCallbacks(contextSwitchListener);
        application.registerActivityLifecycleCallbacks(activityLC);
        application.registerComponentCallbacks(new ScreenOrientationHandler(contextSwitchListener));

        LeapCoreCache.setDeviceInfo(getApp());
        LeapCoreCache.packageName = application.getPackageName();
    }

    /**
     * Retrieves an instance of {@link LeapSharedPref}.
     * @return will return an instance of {@link LeapSharedPref}. Could return null
     * in case the LeapCore hasn't been initialised. Please call Init of Jiny Core before
     * using any of the core features.
     */
    public static LeapSharedPref getSharedPref() {
        // Double-checked lazy creation: the synchronized block runs only while the field is null,
        // so concurrent first callers initialise LeapSharedPref once; with no application the
        // method still returns null.
        if (instance == null) {
            return null;
        }
        if (leapSharedPref == null) {
            synchronized (LeapCoreInternal.class) {
                if (leapSharedPref == null) {
                    if (instance.application != null) {
                        LeapSharedPref.init(instance.application);
                        leapSharedPref = LeapSharedPref.getInstance();
                    }
                }
            }
        }
        return leapSharedPref;
    }

    public static LeapEventCallbacks getLeapEventListener() {
        if (instance == null) {
            return null;
        }
        return instance.leapEventCallbacks;
    }

    void setApiKey(String apiKey) {
        // Null or empty keys are ignored, so a key set earlier stays in both the cache and
        // preferences.
        if(apiKey == null || apiKey.isEmpty()){
            return;
        }
        LeapCoreCache.apiKey = apiKey;
        leapSharedPref.setAPIKey(apiKey);
    }

    public static void setLeapEventCallbacks(LeapEventCallbacks leapEventCallbacks) {
        if (instance == null) {
            return;
        }
        instance.leapEventCallbacks = leapEventCallbacks;
    }

    String getAPIKey() {
        String apiKey = LeapCoreCache.apiKey;
        // The in-memory key wins; when absent, the stored key is loaded and cached so later calls
        // skip preferences, though an empty result sends the next call back to preferences.
        if (apiKey == null || apiKey.isEmpty()) {
            apiKey = leapSharedPref.getLeapApiKey();
            LeapCoreCache.apiKey = apiKey;
        }

        return apiKey;
    }

    /**
     * This method returns the stored application instance in {@link #application}
     *
     * @return Will return the instance of Application
     */
    public static Application getApp() {
        if (instance == null) {
            return null;
        }
        return instance.application;
    }

    public static AppExecutors getAppExecutors() {
        return instance.appExecutors;
    }

    /**
     * Responsible for fetching the leap id.
     * The id is stored in shared pref and in {@link LeapCoreCache#leapUID}
     * for internal usage
     */
    private void fetchLeapUniqueID() {
        // Once an ID is cached, every call signals config readiness and clears needConfigFetch;
        // the uncached path below signals only while needConfigFetch is true, then persists and
        // caches the new ID.
        if(LeapCoreCache.leapUID != null){

            needConfigFetch = false;
            contextSwitchListener.onReadyForFetchingConfig();
            return;
        }
        String leapId = AppUtils.fetchLeapUID();
        LeapCoreLogger.debugCore("Leap Id : " + leapId);
        // Readiness is signalled before the new ID is written to LeapCoreCache.leapUID further
        // down.
        if(needConfigFetch){
            contextSwitchListener.onReadyForFetchingConfig();
        }
        if (getSharedPref() != null) {
            getSharedPref().saveLeapUniqueID(leapId);
        }
        LeapCoreCache.leapUID = leapId;
    }

    public static Activity getCurrentActivity(){
        if(instance == null){
            return null;
        }
        return instance.activityLC.getCurrentActivity();
    }

    public static ContextManager getContextManager(){
        if(instance == null){
            return null;
        }
        // The cast holds because init always assigns a ContextManager to this field.
        return (ContextManager) instance.contextSwitchListener;
    }

    public void start(String apiKey, Map<String, Object> userProperties, ProjectProps embedOrResetSDKProperties) {
        setApiKey(apiKey);
        startSDK(userProperties, embedOrResetSDKProperties);
    }

    private void addCustomProperties(Map<String, Object> customProperties) {
        LeapCoreCache.addProperties(customProperties);
    }

    void disable() {
        if(!LeapCoreCache.isLeapEnabled)
            return;
        // The listener hears onDisableStarted before the cache is cleared and onDisable after it,
        // so it sees state both before and after the reset.
        contextSwitchListener.onDisableStarted();
        // Setting this back to true makes the next uncached unique-ID fetch signal config
        // readiness again.
        needConfigFetch = true;
        LeapCoreCache.reset();
        LeapCoreCache.isLeapEnabled = false;
        LeapCoreCache.identifiedViewMap.clear();
        LeapCoreCache.filteredViewHierarchy = null;

        contextSwitchListener.onDisable();
    }

    @Override
    public void onRouterReady() {
        fetchLeapUniqueID();
        // Called back by LeapRouterCache, which startSDK initialises only in non-release builds;
        // it performs the same two steps as the release-build branch of startSDK.
        contextSwitchListener.onSDKInitialised(LeapCoreCache.apiKey, LeapCoreCache.leapUID, LeapCoreCache.sessionId);
    }

    void enableWeb(final WebView webView) {
        if(!LeapCoreCache.isLeapEnabled)
            return;
        // When setWebView returns false, no web view detection event is sent for the current
        // activity.
        boolean isWebViewSet = LeapCoreCache.setWebView(webView);
        if(!isWebViewSet)
            return;
        contextSwitchListener.onWebViewDetected(getCurrentActivity());
    }

    void updateWebViewScale(float newScale) {
        // The cache write is posted to the main thread rather than done on the caller's thread, so
        // it lands after already-queued main-thread work.
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                LeapCoreCache.webViewScale = newScale;
            }
        });
    }

    public void start(String apiKey) {
        start(apiKey, null, null);
    }

    private void startSDK(final Map<String, Object> customUserPropertiesMap, final ProjectProps projectProps) {
        // All startup work runs on the disk I/O executor, so start returns before properties,
        // config and the unique ID are set up.
        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                // Checks that the singleton and its application still exist when the queued task
                // finally runs.
                if (instance == null || instance.application == null) {
                    return;
                }
                addCustomProperties(customUserPropertiesMap);
                if(projectProps != null) {
                    String projectID = projectProps.projectID;
                    // Project handling applies only with a non-empty projectID; the ID used
                    // afterwards is read back from the repository after setProjectProps.
                    if (StringUtils.isNotNullAndNotEmpty(projectID)) {
                        configRepository.setProjectProps(projectProps);
                        projectID = configRepository.getProjectID();
                        LeapCoreCache.updateProjectIDsSet(projectID);
                        // An embedded project is marked embedded and its disable flag reset;
                        // otherwise the project joins the start set, and its disable flag is reset
                        // only when a reset is requested.
                        if(projectProps.isEmbed()){
                            LeapCoreCache.setProjectEmbedded(projectID);
                            LeapCoreCache.resetDisableAssistant(projectID);
                        }else{
                            LeapCoreCache.addToStartProjectSet(projectID);
                            if(projectProps.isResetProject()){
                                LeapCoreCache.resetDisableAssistant(projectID);
                            }

                            // If experiences are disabled for this project, the repository is
                            // reset and the task ends here, skipping cache initialisation and the
                            // initialised callback.
                            if(LeapCoreCache.isExpDisabledForProject(projectID)){
                                configRepository.reset();
                                return;
                            }

                            LeapCoreCache.disableAllProjectParamWithEmbed(projectID);
                        }
                    }
                }
                // initData uses getAPIKey, so when start received no usable key, a key set earlier
                // or stored in preferences is used instead.
                LeapCoreCache.initData(getAPIKey());
                LeapCoreCache.setCustomProperties();
                LeapCoreCache.setDefaultProperties();

                // Non-release builds wait for the router to call onRouterReady; release builds
                // fetch the ID and report initialisation at once.
                if(AppUtils.isNotReleaseBuild(instance.application)) {
                    LeapRouterCache.init(application, appExecutors, LeapCoreInternal.this);
                }else{
                    fetchLeapUniqueID();
                    contextSwitchListener.onSDKInitialised(LeapCoreCache.apiKey, LeapCoreCache.leapUID, LeapCoreCache.sessionId);
                }
            }
        });
    }

    /**
     * Merges the properties on the disk I/O executor, then reruns the unique-ID step, which
     * signals config readiness again once an ID is cached.
     */
    public void flushData(final Map<String, Object> customProperties) {
        if (instance == null) {
            return;
        }
        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                LeapCoreCache.addProperties(customProperties);
                fetchLeapUniqueID();
            }
        });
    }

    /**
     * Notifies the context listener that a disable has started and
     * resets the stored user properties.
     */
    public void resetUserProperties(){
        if (instance == null) {
            return;
        }
        // Unlike disable, only onDisableStarted is sent here, and needConfigFetch and the enabled
        // flag are left unchanged.
        if(contextSwitchListener != null) {
            contextSwitchListener.onDisableStarted();
        }
        LeapCoreCache.resetProperties();
    }

    public static class Injector{
        /**
         * Points the ContextManager at the given context listener and returns that same object as
         * the UI listener, so both contracts meet in one instance; returns null before init.
         */
        public static UIContextContract.UIListener getUIListener(UIContextContract.ContextListener contextListener){
            if(instance == null){
                LeapCoreLogger.debugCore("SDK not Initialised");
                return null;
            }

            ContextManager contextManager = getContextManager();
            if(contextManager != null){
                contextManager.setContextListener(contextListener);
            }
            return contextManager;
        }
    }


}
