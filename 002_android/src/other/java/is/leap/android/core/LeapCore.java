/*
 * Routes client calls through static methods to one LeapCoreInternal held in a static field, which
 * init creates. The two start overloads check that field directly and log through LeapLog; the
 * other methods use isNotInitialised, which logs through android Log.
 */
package is.leap.android.core;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import is.leap.android.core.data.LeapCoreCache;

import java.util.Map;

/**
 * Static entry point. Every call before init returns early.
 */
public class LeapCore {

  public static final String EXPERIMENT_CODE = "x-experiment-code";

  /**
   * Set only by init and never cleared here, so after disable the same object keeps receiving
   * calls.
   */
  private static LeapCoreInternal instance;

  /**
   * Only the first Application is used; later calls have no effect.
   */
  public static void init(Application application) {
    if (instance == null) {
      instance = new LeapCoreInternal(application);
    }
  }

  public static void enableWeb(WebView webView) {
    if (isNotInitialised()) {
      return;
    }
    // A null WebView is skipped silently, without logging.
    if (webView != null) {
      LeapLog.coreDebug("enableWeb called by client with");
      instance.enableWebView(webView);
    }
  }

  public static void updateWebViewScale(float scale) {
    // A scale of zero is ignored.
    if (isNotInitialised() || scale == 0.0f) {
      return;
    }
    LeapLog.coreDebug("updateWebViewScale called by client with scale - " + scale);
    // updateScale posts the value to the main thread, so it takes effect asynchronously.
    instance.updateScale(scale);
  }

  private static boolean isNotInitialised() {
    if (instance == null) {
      Log.d("Leap:Core:", "LeapCore is not initialised");
      return true;
    } else {
      return false;
    }
  }


  public static void disable() {
    if (isNotInitialised()) {
      return;
    }
    // Does nothing when Leap is already disabled.
    if (!LeapCoreCache.isLeapEnabled) {
      return;
    }
    LeapLog.coreDebug("disable() called by client");
    instance.disable();
  }

  public static void start(String apiKey, Map<String, Object> customProperties) {
    if (instance == null) {
      // This message is dropped unless LeapRouterCache.isEnabled is set.
      LeapLog.coreDebug(" LeapCore() not initialised yet! ");
      return;
    }
    instance.start(apiKey, customProperties);
  }

  public static void start(String apiKey) {
    if (instance == null) {
      LeapLog.coreDebug(" LeapCore() not initialised yet! ");
      return;
    }
    // Behaves like start with null custom properties.
    instance.startWithKey(apiKey);
  }

  public static void flushData(Map<String, Object> customProperties) {
    if (isNotInitialised()) {
      return;
    }
    // The work runs on the disk IO executor, so this returns before the properties are cached.
    instance.flushData(customProperties);
  }

  public static void logout() {
    if (isNotInitialised()) {
      return;
    }
    instance.logout();
  }


}
