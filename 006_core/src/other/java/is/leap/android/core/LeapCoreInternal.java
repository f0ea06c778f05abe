/*
 * Builds and holds the core's single runtime. On construction it stores itself in a static field,
 * creates the executors, an HTTP client over a config API and a context detection controller, then
 * registers an activity tracker that feeds that controller. start stores the API key and queues a
 * session task on the disk executor. That task loads the cached config and state, then either runs
 * a data sync with this object as its callback or refreshes the device id and notifies the
 * detector directly. Static getters expose the instance's parts to the rest of the core.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.webkit.WebView;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.LeapSharedPref;
import is.leap.android.core.contextdetection.ContextDetectionController;
import is.leap.android.core.contextdetection.ContextLifecycleListener;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.DataSync;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.api.HttpConfigApi;
import is.leap.android.core.networking.HttpClient;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.DeviceIdUtil;

import java.util.Map;

public class LeapCoreInternal implements DataSync.SyncCallback {

    private static LeapCoreInternal instance;
    private Application application;
    private boolean firstRun = true;
    private static LeapSharedPref sharedPref;
    private AppExecutors appExecutors;
    private ContextLifecycleListener contextDetector;
    private ActivityTracker activityTracker;
    private LeapEventCallbacks eventCallbacks;

    public LeapCoreInternal(Application application) {
        // A second construction while an earlier instance exists and Leap is enabled returns
        // early, so this object keeps all its fields unset and the static instance is not
        // replaced.
        if (instance != null && LeapCoreCache.isLeapEnabled) {
            CoreLogger.logCore("Already Initialised");
            return;
        }

        initialise(application);
    }

    public static Resources getAppResources() {
        if (instance == null || instance.application == null) {
            return null;
        }

        return instance.application.getResources();
    }

    private void initialise(final Application application) {
        CoreLogger.logInit("Jiny Core SDK Version : 1.0.9");
        CoreLogger.logInit("Jiny Core SDK Build Type : release");

        // Assigned before getSharedPref runs, because that getter returns null while instance is
        // null and reads instance.application.
        instance = this;
        this.application = application;
        sharedPref = getSharedPref();

        appExecutors = new AppExecutors();

        ThreadExecutor threadExecutor = new ThreadExecutor();
        HttpConfigApi configApi = new HttpConfigApi(threadExecutor);
        HttpClient httpClient = new HttpClient(configApi);

        ContextDetectionController contextController = new ContextDetectionController(appExecutors, httpClient);
        contextDetector = contextController;

        activityTracker = new ActivityTracker(contextController);
        application.registerActivityLifecycleCallbacks(activityTracker);
    }

    public static LeapSharedPref getSharedPref() {
        if (instance == null) return null;
        // Double-checked so the lock is taken only while the field is still null, and the
        // preferences are initialised with the instance's application.
        if (sharedPref == null) {
            synchronized (LeapCoreInternal.class) {
                if (sharedPref == null && instance.application != null) {
                    LeapSharedPref.init(instance.application);
                    sharedPref = LeapSharedPref.getInstance();
                }
            }
        }
        return sharedPref;
    }

    public static LeapEventCallbacks getEventCallbacks() {
        if (instance == null) return null;
        return instance.eventCallbacks;
    }

    private void storeApiKey(String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return;
        }

        LeapCoreCache.apiKey = apiKey;
        sharedPref.setAPIKey(apiKey);
    }

    public static void setLeapEventCallbacks(LeapEventCallbacks eventCallbacks) {
        if (instance == null) return;
        instance.eventCallbacks = eventCallbacks;
    }

    public static String getApiKey() {
        // Falls back to the stored key when the cached one is null or empty, and writes it back to
        // the cache, so later calls read it from the cache when it is non-empty.
        String apiKey = LeapCoreCache.apiKey;
        if (apiKey == null || apiKey.isEmpty()) {
            apiKey = sharedPref.getLeapApiKey();
            LeapCoreCache.apiKey = apiKey;
        }
        return apiKey;
    }

    public static Application getApp() {
        if (instance == null) return null;
        return instance.application;
    }

    public static AppExecutors getAppExecutors() {
        return instance.appExecutors;
    }

    private void refreshAdvertisingId() {
        // With an id already cached, every call stops the flow, clears firstRun and skips fetching
        // a new advertising id.
        if (LeapCoreCache.leapUniqueId != null) {
            firstRun = false;
            contextDetector.onFlowStop();
            return;
        }

        String adId = DeviceIdUtil.getAdvertisingId();
        CoreLogger.logCore("Ad Id : " + adId);

        // In this branch only the first run stops the flow; firstRun is not cleared here, but once
        // leapUniqueId is set below, later calls take the cached-id branch above.
        if (firstRun) {
            contextDetector.onFlowStop();
        }

        if (getSharedPref() != null) {
            getSharedPref().saveLeapUniqueID(adId);
        }

        LeapCoreCache.leapUniqueId = adId;
    }

    public static Activity getCurrentActivity() {
        if (instance == null) return null;
        return instance.activityTracker.getCurrentActivity();
    }

    public static ContextDetectionController getContextDetector() {
        if (instance == null) return null;
        // The cast holds because initialise assigns only a ContextDetectionController to this
        // field.
        return (ContextDetectionController) instance.contextDetector;
    }

    private void cacheData(Map<String, Object> map) {
        LeapCoreCache.updateProperties(map);
    }

    private void startSession(final Map<String, Object> attributes) {
        // Runs on the single disk thread, so this task, flushData's task and the logout cleanup
        // run in the order they were submitted.
        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                if (instance == null || instance.application == null) {
                    return;
                }

                // Attributes are merged into the cache first; start(apiKey) passes null here
                // unchanged.
                cacheData(attributes);

                LeapCoreCache.init(application, LeapCoreInternal.getApiKey());
                LeapCoreCache.loadSavedConfig();
                LeapCoreCache.loadSavedState();

                // This object is passed as the SyncCallback, and its reinitialise does the same
                // refresh and notify as the else branch.
                if (DeviceIdUtil.shouldSync(instance.application)) {
                    DataSync.sync(application, appExecutors, LeapCoreInternal.this);
                } else {
                    refreshAdvertisingId();

                    contextDetector.onEventRaw(LeapCoreCache.apiKey, LeapCoreCache.leapUniqueId);
                }
            }
        });
    }

    public void start(String apiKey, Map<String, Object> attributes) {
        // Stored on the caller's thread before the session task is queued, so getApiKey inside
        // that task sees it; a null or empty key is skipped and the saved key is used instead.
        storeApiKey(apiKey);

        startSession(attributes);
    }

    public void start(String apiKey) {
        start(apiKey, null);
    }

    public void flushData(final Map<String, Object> map) {
        if (instance == null) return;

        // Properties are merged and the id is refreshed on the disk thread, after any session task
        // that is already queued.
        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                LeapCoreCache.updateProperties(map);
                refreshAdvertisingId();
            }
        });
    }

    /**
     * Refreshes the context on the caller's thread; the user data is cleared on the disk thread,
     * after any tasks already queued there.
     */
    public void logout() {
        if (instance == null) return;
        if (contextDetector != null) {
            contextDetector.onContextRefresh();
        }

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                LeapCoreCache.clearUserData();
            }
        });
    }

    void disableLeap() {
        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        // The context is refreshed while Leap is still marked enabled; the flag is cleared only
        // after the cache reset, and discovery is stopped last.
        contextDetector.onContextRefresh();
        // Reset so that the next refreshAdvertisingId without a cached id stops the flow again.
        firstRun = true;

        LeapCoreCache.reset();
        LeapCoreCache.isLeapEnabled = false;
        LeapCoreCache.activeContexts.clear();

        contextDetector.onDiscoveryStop();
    }

    @Override
    public void reinitialise() {
        refreshAdvertisingId();
        contextDetector.onEventRaw(LeapCoreCache.apiKey, LeapCoreCache.leapUniqueId);
    }

    void attachWebView(WebView webView) {
        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        // Continues only when registration returns true; the detector then gets the current
        // activity, which is null if none is tracked.
        if (!LeapCoreCache.registerWebView(webView)) {
            return;
        }

        contextDetector.onActivityStart(getCurrentActivity());
    }

    void setWebViewScale(final float scale) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                LeapCoreCache.webViewScale = scale;
            }
        });
    }

    public static class Injector {

        /**
         * Gives the detection controller the context listener and returns it as the UI listener;
         * returns null before the core is constructed.
         */
        public static UIContextContract.UIListener getUIListener(UIContextContract.ContextListener listener) {
            if (instance == null) {
                CoreLogger.logCore("SDK not Initialised");
                return null;
            }

            ContextDetectionController detectionController = LeapCoreInternal.getContextDetector();

            if (detectionController != null) {
                detectionController.setContextListener(listener);
            }

            return detectionController;
        }

    }

}
