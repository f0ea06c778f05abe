/*
 * Runs the core SDK as a process-wide singleton. The constructor calls init, which stores the
 * Application, loads shared preferences, builds executors and a ContextDetectionManager, and
 * registers activity lifecycle callbacks. start saves the API key, then on the disk-IO executor
 * caches custom properties, initialises LeapCoreCache and session data, and either waits for
 * LeapRouterCache.load to call onComplete or goes straight to updateAdId and
 * contextDetector.start. Most static getters return null until init has run. disable and logout
 * stop the detector and reset cached data.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.webkit.WebView;

import is.leap.android.LeapEventListener;
import is.leap.android.LeapSharedPref;
import is.leap.android.core.contextdetection.ContextDetectionManager;
import is.leap.android.core.contextdetection.ContextDetector;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.LeapRouterCache;
import is.leap.android.core.data.callbacks.SoundCallback;
import is.leap.android.core.networking.ConfigFetcher;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.DateUtils;

import java.util.Map;

public class LeapCoreInternal implements LeapRouterCache.RouterCallback {

  /**
   * Set in init, so the last object that ran init becomes the global one that every static
   * accessor reads through.
   */
  private static LeapCoreInternal instance;
  /**
   * Filled lazily by getSharedPref; static getApiKey reads it directly, so init must have run
   * first.
   */
  private static LeapSharedPref sharedPref;

  private AppExecutors appExecutors;
  private Application application;
  private ActivityCallbacks activityCallbacks;
  /**
   * True until updateAdId finds a cached leapUid; disable sets it back so a later ad ID fetch
   * calls prepare again.
   */
  private boolean firstRun = true;
  private ContextDetector contextDetector;
  private LeapEventListener eventListener;

  public LeapCoreInternal(Application application) {
    // Init is skipped only when an instance exists and Leap is enabled; otherwise init runs again
    // and replaces the static instance. When it is skipped, this new object's fields stay unset
    // and the working state stays in the existing instance.
    if (instance != null && LeapCoreCache.isLeapEnabled) {
      LeapLog.coreDebug("Already Initialised");
      return;
    }
    init(application);
  }

  public static Resources getResources() {
    Application app;
    if ((instance == null) || ((app = instance.application) == null)) {
      return null;
    }
    return app.getResources();
  }

  private void init(Application app) {
    LeapLog.initDebug("Sample Core SDK Version : 1.0.0-beta1");
    LeapLog.initDebug("Sample Core SDK Build Type : release");
    // Order matters: getSharedPref returns null while instance is null and reads
    // instance.application, so both must be set before it is called.
    instance = this;
    application = app;
    sharedPref = getSharedPref();
    appExecutors = new AppExecutors();

    //create executor
    final ThreadExecutor executor = new ThreadExecutor();

    //create callbacks
    final SoundCallback soundCallback = new SoundCallback(executor);

    //create fetchers
    final ConfigFetcher configFetcher = new ConfigFetcher(soundCallback);
    // The same manager is both the contextDetector and the target of the lifecycle callbacks.
    ContextDetectionManager contextDetectionManager =
        new ContextDetectionManager(appExecutors, configFetcher);
    contextDetector = contextDetectionManager;
    activityCallbacks = new ActivityCallbacks(contextDetectionManager);
    app.registerActivityLifecycleCallbacks(activityCallbacks);

  }


  public static LeapSharedPref getSharedPref() {
    if (instance == null) {
      return null;
    }
    // Double-checked lock so LeapSharedPref is created once; LeapSharedPref.init also ignores
    // repeat calls.
    if (sharedPref == null) {
      synchronized (LeapCoreInternal.class) {
        if (sharedPref == null) {
          // With no Application, null is returned and the next call tries again.
          if (instance.application != null) {
            LeapSharedPref.init(instance.application);
            sharedPref = LeapSharedPref.getInstance();
          }
        }
      }
    }
    return sharedPref;
  }

  public static LeapEventListener getEventListener() {
    if (instance == null) {
      return null;
    }
    return instance.eventListener;
  }

  private void setApiKey(String apiKey) {
    // Null or empty keys leave both the cached and the stored key unchanged.
    if (apiKey == null || apiKey.isEmpty()) {
      return;
    }
    LeapCoreCache.appKey = apiKey;
    sharedPref.setAPIKey(apiKey);
  }

  /**
   * Method to set the LeapEventListener in client application, which acts as a listener for Leap
   * events
   *
   * @param leapEventListener eventListener, which listens for Leap events.
   */
  public static void setLeapEventListener(LeapEventListener leapEventListener) {
    if (instance == null) {
      return;
    }
    instance.eventListener = leapEventListener;
  }

  public static String getApiKey() {
    String apiKey = LeapCoreCache.appKey;
    // When the cache is empty, falls back to the stored key and re-caches it.
    if (apiKey == null || apiKey.isEmpty()) {
      apiKey = sharedPref.getLeapApiKey();
      LeapCoreCache.appKey = apiKey;
    }
    return apiKey;
  }

  public static Application getApp() {
    if (instance == null) {
      return null;
    }
    return instance.application;
  }

  public static AppExecutors getAppExecutors() {
    // No null check: callers need init to have run.
    return instance.appExecutors;
  }

  private void updateAdId() {

    // A cached leapUid means the ad ID is not fetched again; firstRun is cleared and prepare still
    // runs.
    if (LeapCoreCache.leapUid != null) {
      firstRun = false;
      contextDetector.prepare();
      return;
    }
    final String adId = DateUtils.getAdvertisingId();
    LeapLog.coreDebug("Ad Id : " + adId);
    // prepare runs here only on the first run; firstRun is not cleared in this branch, so the next
    // call, now seeing leapUid set, clears it.
    if (firstRun) {
      contextDetector.prepare();
    }
    // getSharedPref can return null when no Application is stored, so the write is skipped then.
    if (getSharedPref() != null) {
      getSharedPref().saveLeapUniqueID(adId);
    }
    // Caching the ID makes later calls take the early-return branch.
    LeapCoreCache.leapUid = adId;
  }

  public static Activity getCurrentActivity() {
    if (instance == null) {
      return null;
    }
    return instance.activityCallbacks.getCurrentActivity();
  }

  public static ContextDetectionManager getContextDetector() {
    if (instance == null) {
      return null;
    }
    return (ContextDetectionManager) instance.contextDetector;
  }

  private void saveProperties(final Map<String, Object> customProperties) {
    LeapCoreCache.cacheCustomProperties(customProperties);
  }

  private void processStart(final Map<String, Object> customProperties) {
    // Queued on the disk-IO executor because the steps read and write preferences.
    appExecutors.diskIO().execute(new Runnable() {
      @Override
      public void run() {
        if (instance == null || instance.application == null) {
          return;
        }
        // Properties are cached before LeapCoreCache.init and loadCustomProperties; getApiKey
        // falls back to the stored key.
        saveProperties(customProperties);
        LeapCoreCache.init(application, getApiKey());
        LeapCoreCache.loadCustomProperties();
        LeapCoreCache.updateSessionData();
        // On the router path, updateAdId and start are deferred to onComplete; the return stops
        // them running twice.
        if (DateUtils.isRouterEnabled(instance.application)) {
          LeapRouterCache.load(application, appExecutors, LeapCoreInternal.this);
          return;
        }
        updateAdId();
        contextDetector.start(LeapCoreCache.appKey, LeapCoreCache.leapUid);
      }
    });
  }


  public void start(final String apiKey, final Map<String, Object> customProperties) {
    // The key is saved on the caller's thread before the task is queued, so getApiKey inside the
    // task sees it.
    setApiKey(apiKey);
    processStart(customProperties);

  }

  void disable() {
    // Already disabled means nothing to do; the detector is stopped before the cache is reset and
    // released last.
    if (!LeapCoreCache.isLeapEnabled) {
      return;
    }
    contextDetector.stop();
    firstRun = true;
    LeapCoreCache.reset();
    LeapCoreCache.isLeapEnabled = false;
    LeapCoreCache.viewsByKey.clear();
    contextDetector.release();
  }

  // Continues the start flow once LeapRouterCache.load(...) has finished
  @Override
  public void onComplete() {
    // Same final steps as the non-router branch of processStart.
    updateAdId();
    contextDetector.start(LeapCoreCache.appKey, LeapCoreCache.leapUid);
  }

  void enableWebView(WebView webView) {
    // Context detection on the current activity runs only when Leap is enabled and setWebView
    // accepts the view.
    if (!LeapCoreCache.isLeapEnabled) {
      return;
    }
    if (!LeapCoreCache.setWebView(webView)) {
      return;
    }
    contextDetector.detectContext(getCurrentActivity());
  }

  void updateScale(final float scale) {
    // The scale is written on the main thread.
    appExecutors.mainThread().post(new Runnable() {
      @Override
      public void run() {
        LeapCoreCache.webViewScale = scale;
      }
    });
  }

  public void startWithKey(String apiKey) {
    start(apiKey, null);
  }

  /**
   * Hands the ContextDetectionManager out as the UI listener after attaching the given context
   * listener; null when the SDK is not initialised.
   */
  public static class Injector {

    public static UIContextContract.UIListener getUIListener(
        UIContextContract.ContextListener contextListener) {
      if (LeapCoreInternal.instance == null) {
        LeapLog.coreDebug("SDK not Initialised");
        return null;
      }
      ContextDetectionManager manager = LeapCoreInternal.getContextDetector();
      if (manager != null) {
        manager.setContextListener(contextListener);
      }
      return manager;
    }

  }

  public void flushData(final Map<String, Object> customProperties) {
    if (instance == null) {
      return;
    }
    // Caches the properties and reruns updateAdId on the disk-IO executor without restarting the
    // detector.
    appExecutors.diskIO().execute(new Runnable() {
      @Override
      public void run() {
        LeapCoreCache.cacheCustomProperties(customProperties);
        updateAdId();
      }
    });
  }

  public void logout() {
    if (instance == null) {
      return;
    }
    // Unlike disable, this leaves Leap enabled and does not release the detector.
    if (contextDetector != null) {
      contextDetector.stop();
    }
    LeapCoreCache.clearSessionData();
  }
}
