/*
 * Static entry point for the host app. init creates the single internal core once; every other
 * call checks that the core exists and then forwards to it, so calls made before init are dropped.
 * Some calls also depend on cache flags: disable needs Leap to be enabled, and flushData is
 * skipped in preview mode.
 */
package is.leap.android.core;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import is.leap.android.core.data.LeapCoreCache;

import java.util.Map;

public class LeapCore {

    private static LeapCoreInternal coreInstance;

    public static void init(Application app) {
        // Later init calls are ignored, even when they pass a different Application.
        if (coreInstance == null) {
            coreInstance = new LeapCoreInternal(app);
        }
    }

    public static void enableWeb(final WebView webView) {
        if (isNotInitialised()) {
            return;
        }

        if (webView == null) {
            return;
        }

        CoreLogger.logCore("enableWeb called by client with");

        coreInstance.attachWebView(webView);
    }

    public static void updateWebViewScale(final float scale) {
        if (isNotInitialised()) {
            return;
        }

        // Only a zero scale is dropped; negative and other values are passed through unchanged.
        if (scale == 0) {
            return;
        }

        CoreLogger.logCore("updateWebViewScale called by client with scale - " + scale);

        coreInstance.setWebViewScale(scale);
    }

    private static boolean isNotInitialised() {
        if (coreInstance == null) {
            // Written with Log.d directly, so this warning shows even when console logging is off.
            Log.d("Leap:Core:", "LeapCore is not initialised");
            return true;
        }

        return false;
    }

    public static void disable() {
        if (isNotInitialised()) {
            return;
        }

        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        CoreLogger.logCore("disable() called by client");

        coreInstance.disableLeap();
    }

    public static void start(String apiKey, Map<String, Object> param) {
        // Checks the field directly instead of calling isNotInitialised, so this warning goes
        // through CoreLogger and appears only when console logging is enabled.
        if (coreInstance == null) {
            CoreLogger.logCore(" LeapCore() not initialised yet! ");
            return;
        }

        coreInstance.start(apiKey, param);

    }

    public static void start(String apiKey) {
        if (coreInstance == null) {
            CoreLogger.logCore(" LeapCore() not initialised yet! ");
            return;
        }

        coreInstance.start(apiKey);
    }

    public static void flushData(Map<String, Object> param) {
        if (isNotInitialised()) {
            return;
        }

        if (LeapCoreCache.isPreviewModeON) {
            return;
        }

        coreInstance.flushData(param);
    }

    public static void logout() {
        if (isNotInitialised()) {
            return;
        }

        coreInstance.logout();
    }

}
