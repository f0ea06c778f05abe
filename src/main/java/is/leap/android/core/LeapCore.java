/*
 * Offers a static entry point to a single LeapCoreInternal held in instance. init must run first;
 * every other method first calls isNotInitialised, and before init they log and return, with
 * getters returning null. After init each call forwards to the matching LeapCoreInternal method.
 */
package is.leap.android.core;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;

import java.util.List;
import java.util.Map;

public class LeapCore {

  public static LeapCoreInternal instance;

  /**
   * Only the first call creates the instance; later calls, even with another Application, are
   * ignored.
   */
  public static void init(Application application) {
    if (instance == null) {
      instance = new LeapCoreInternal(application);
    }
  }

  public static void enableWeb(WebView webView) {
    if (isNotInitialised()) return;
    instance.enableWeb(webView);
  }


  public static void updateWebViewScale(float webViewScale) {
    if (isNotInitialised()) return;
    instance.setWebViewScale(webViewScale);
  }

  /**
   * Logs a debug line each time it finds no instance, so every call made before init leaves a log
   * entry.
   */
  public static boolean isNotInitialised() {
    if (instance == null) {
      Log.d("Leap:Core:", "LeapCore is not initialised");
      return true;
    }
    return false;
  }

  /**
   * Also does nothing when LeapCoreCache.isLeapEnabled is false.
   */
  public static void disable() {
    if (isNotInitialised() || !LeapCoreCache.isLeapEnabled) return;
    instance.disable();
  }

  public static void start(String apiKey, Map<String, Object> userProperties, ProjectProps projectProps,
                           String requestOrigin, int priority) {
    if (isNotInitialised()) return;
    instance.setApiKeyAndStart(apiKey, userProperties, projectProps, requestOrigin, priority);
  }

  public static void start(String apiKey, int priority) {
    if (isNotInitialised()) return;
    instance.startWithApiKey(apiKey, priority);
  }

  public static void flush(Map<String, Object> props, int priority) {
    if (isNotInitialised()) return;
    instance.flushProperties(props, priority);
  }

  public static void logout() {
    if (isNotInitialised()) return;
    instance.logout();
  }

  /**
   * Before init this returns null, the same as a base URL that was never set.
   */
  public static String getSelfHostedBaseUrl() {
    if (isNotInitialised()) return null;
    return instance.getSelfHostedBaseUrl();
  }

  public static void setSelfHostedBaseUrl(String baseUrl) {
    if (isNotInitialised()) return;
    instance.setBaseUrl(baseUrl);
  }

  public static String getAPIKey() {
    if (isNotInitialised()) return null;
    return instance.getApiKey();
  }

  public static void setAPIKey(String apiKey) {
    if (isNotInitialised()) return;
    instance.setApiKey(apiKey);
  }

  /**
   * Stores the user id first and then refreshes deployments with the given priority, so the
   * refresh runs after the new id is in place.
   */
  public static void setUniqueId(String uniqueId, int priority) {
    if (isNotInitialised()) return;
    instance.setUserId(uniqueId);
    instance.refreshDeployments(priority);
  }

  public static void offlineSync(List<String> deploymentIdsList) {
    if (isNotInitialised()) return;
    instance.enqueueOfflineSync(deploymentIdsList);
  }

  public static void setAppLocale(String lang) {
    if (isNotInitialised()) return;
    instance.setLanguage(lang);
  }
}
