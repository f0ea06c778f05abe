package is.leap.android.creator;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import is.leap.android.creator.utils.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Configuration class which stores all the information used by multiple
 * classes
 */
public class AppConfig {
    /**
     * Current accent color
     *
     * <p>
     * default value is #581CFF
     */
    public static String accentColor = "#581CFF";

    /**
     * Current scale of the webview used by the Host App
     */
    public static float webViewScale;

    /**
     * Check SDK state
     *
     * <p>
     * default value is true
     */
    public static boolean sdkEnabled = true;

    //region public configurations

    /**
     * App package name
     */
    public static String packageName;

    /**
     * App name
     */
    public static String appName;

    /**
     * App version name
     */
    public static String appVersion;

    /**
     * Preview documentation link
     */
    public static String previewDocUrl;

    /**
     * Router URL
     */
    public static String apiBaseUrl;

    /**
     * Streaming frame rate
     */
    public static Integer frameRate;

    public static Integer quality;

    /**
     * Beacon interval in milliseconds
     *
     * <p>
     * default value is 3000 mills
     */
    public static Integer beaconIntervalMillis = 3000;

    static {
        Integer.valueOf(30);
        Integer.valueOf(7);
    }

    /**
     * Whether streamed frames are resized.
     * <p>
     * default value is false
     */
    public static boolean shouldResize = false;

    /**
     * Permission timeout in milliseconds.
     * <p>
     * default value is 0
     */
    public static int permissionTimeoutMillis = 0;

    /**
     * reference to current webview being use
     */
    public static WeakReference<WebView> webView;

    //endregion


    // default session timeout title
    public static String sessionTimeoutMessage = "Session Timed Out, try to re-connect";

    /**
     * default connect permission popup title
     */
    public static String permissionTitle = "Permission to connect";

    /**
     * default connect permission popup content.
     */
    public static String permissionMessage =
            "Orvane will be able to stream everything displayed on your screen including notification.\n Are you sure you want to allow Orvane to connect to this device?";

    /**
     * Loads basic information from app like app name and version name
     *
     * @param application current context used by the application
     */
    public static void loadAppInfo(Application application) {
        // get packageInfo
        PackageInfo packageInfo = AppUtils.getPackageInfo(application);

        // load app name
        appName = AppUtils.getAppName(packageInfo);

        // load app version name
        appVersion = packageInfo == null ? "" : packageInfo.versionName;
    }

    /**
     * This updates the scale from the webview used in the host app
     *
     * @param scale float value representing the scale of the current webview
     */
    public static void setWebViewScale(float scale) {
        // Written both by LeapCreator.updateWebViewScale and by the runnable posted in
        // attachWebView. The last write wins.
        AppConfig.webViewScale = scale;
    }

    /**
     * this attaches the webview used by the host app and reads its scale
     *
     * @param pointer webview to attach
     */
    public static void attachWebView(final WebView pointer) {
        // A null webview is ignored and any earlier attachment is kept.
        if (pointer == null) return;

        if (webView != null) {
            // Attaching the same webview again does nothing, so its scale is not re-read. A
            // different webview replaces the old reference.
            if (pointer.equals(webView.get())) return;
            else webView.clear();
        }

        // Held weakly so this config does not keep the host's webview alive.
        webView = new WeakReference<>(pointer);

        // getScale runs on the main thread through a post, so this method may be called from any
        // thread. webViewScale changes only after the post runs, and the runnable keeps the
        // webview strongly reachable until then.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setWebViewScale(pointer.getScale());
            }
        });
    }
}
