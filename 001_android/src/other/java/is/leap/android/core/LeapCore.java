package is.leap.android.core;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;

import java.util.Map;

/**
 *
 * This is the core class of the Jiny Core SDK.
 * <br>
 * For initialising the Jiny Core SDK, call {@link #init(Application)} method
 * <br> Example:
 * <br>
 * <pre>
 *     {@code
 *      public class DemoApplication extends Application {
 *          @Override
 *          public void onCreate() {
 *              super.onCreate();
 *              LeapCore.init(this);
 *          }
 *      }
 *     }
 * </pre>
 * <br>
 *
 * <p>
 * Call {@link #init(Application)} first, before calling any other methods of
 * LeapCore
 *
 */

public class LeapCore {

    /**
     * Single core instance shared by all static entry points. It stays null until init, and each
     * entry point checks it first and then returns quietly, or returns null.
     */
    private static LeapCoreInternal leapCoreInternal;

    /**
     * Call this method with the instance of the Application to Initialise the SDK;
     * Initialise the SDK as early as possible, preferably in
     * {@link Application#onCreate()}.
     * <p>
     * Call This method before doing any other method operation with
     * LeapCore.
     * <p>
     *
     */
    public static void init(Application application){
        // Only the first call creates the core. Later calls are ignored whatever Application they
        // pass, so the first one is kept.
        if(leapCoreInternal == null)
            leapCoreInternal = new LeapCoreInternal(application);
    }

    /**
     * Call this method when a webview is to be enabled. Call this method when the
     * web view is ready and to be passed to the leap SDK
     *
     * @param webView provide an instance of a valid webview
     */
    public static void enableWeb(WebView webView) {
        if(isSDKNotInitialised() || webView == null){
            return;
        }
        LeapCoreLogger.debugCore("enableWeb called by client with");
        leapCoreInternal.enableWeb(webView);
    }

    public static void updateWebViewScale(float webViewScale) {
        // Only an exact zero is dropped; negative and other values are passed through.
        if(isSDKNotInitialised() || webViewScale == 0)
            return;
        LeapCoreLogger.debugCore("updateWebViewScale called by client with scale - "+webViewScale);
        leapCoreInternal.updateWebViewScale(webViewScale);
    }

    /**
     * Logs straight to the platform log instead of through LeapCoreLogger, so this message appears
     * even when SDK logging is off.
     */
    private static boolean isSDKNotInitialised(){
        if(leapCoreInternal == null){
            Log.d(LeapCoreLogger.TAG, "LeapCore is not initialised");
            return true;
        }
        return false;
    }

    /**
     * Call this method to disable Leap services. Call this method when you'd like to
     * disable all the Leap services.
     */
    public static void disable() {
        // Returns early when already disabled, so repeated calls do nothing.
        if(isSDKNotInitialised() || !LeapCoreCache.isLeapEnabled) {
            return;
        }
        LeapCoreLogger.debugCore("disable() called by client");
        leapCoreInternal.disable();
    }


    /**
     * Call this method with the api key and some optional properties
     *
     * @param apiKey             Jiny Core API key
     * @param userProperties     add a map of user properties like username, userId etc (Optional)
     * @param embedOrResetSDKProperties add some properties in order to embed or reset the project (Optional)
     */
    public static void start(String apiKey, Map<String, Object> userProperties, ProjectProps embedOrResetSDKProperties) {
        // The not-initialised message here goes through LeapCoreLogger, so it shows only when
        // logging is enabled.
        if (leapCoreInternal == null) {
            LeapCoreLogger.debugCore(" LeapCore() not initialised yet! ");
            return;
        }
        leapCoreInternal.start(apiKey, userProperties, embedOrResetSDKProperties);
    }
    /**
     * Call this method with the api key.
     *
     * @param apiKey Jiny Core API key
     */
    public static void start(String apiKey) {
        if (leapCoreInternal == null) {
            LeapCoreLogger.debugCore(" LeapCore() not initialised yet! ");
            return;
        }
        leapCoreInternal.start(apiKey);
    }
    /**
     * call this method with the map properties to flush data
     *
     * @param customProperties add a map of properties to flush when flushing data
     */
    public static void flushData(Map<String, Object> customProperties) {
        if(isSDKNotInitialised()){
            return;
        }
        // While preview mode is on, flushes are dropped rather than queued.
        if (LeapCoreCache.isPreviewModeON) {
            return;
        }
        leapCoreInternal.flushData(customProperties);
    }

    /**
     * Call this method on logout to reset properties.
     */
    public static void logout() {
        if(isSDKNotInitialised()){
            return;
        }
        // Besides clearing properties, this also tells the context listener that a disable has
        // started.
        leapCoreInternal.resetUserProperties();
    }
    /**
     * Call this method to obtain apiKey. If null is returned, assume key has not
     * been set yet. Call {@link #setAPIKey(String)} to set a valid key
     *
     * @return api key that was setup with {@link #setAPIKey(String)}
     */
    public static String getAPIKey() {
        if(isSDKNotInitialised()){
            return null;
        }
        // Returns the in-memory key, falling back to the key stored in shared preferences.
        return leapCoreInternal.getAPIKey();
    }

    /**
     * Call this method to set the {@link LeapCore}'s api key.
     *
     * @param apiKey api key that is unique to an app.
     */
    public static void setAPIKey(String apiKey) {
        if(isSDKNotInitialised()){
            return;
        }
        // Null or empty keys are ignored and leave the previous key in place.
        leapCoreInternal.setApiKey(apiKey);
    }

}
