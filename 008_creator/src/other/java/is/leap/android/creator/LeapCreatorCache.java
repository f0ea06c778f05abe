/*
 * Process-wide static settings for the creator, holding defaults that configuration and app
 * details overwrite at runtime. setAppDetails fills the package and version fields from the
 * installed package info. updateWebViewScale registers the WebView last seen and reads its scale
 * on the main thread, which setWebViewScale or LeapCreator.updateWebViewScale can also set
 * directly.
 */
package is.leap.android.creator;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import is.leap.android.creator.utils.AppUtils;

import java.lang.ref.WeakReference;

public class LeapCreatorCache {

    /**
     * Cleared by LeapCreatorInternal.disable; the lifecycle callbacks check it before forwarding
     * resume and pause.
     */
    public static boolean isLeapCreatorEnabled = true;
    public static Integer beaconInterval = 3000;
    public static String sessionTimeOutMessage = "Session Timed Out, try to re-connect";
    public static Integer streamFrameRate = 30;
    public static Integer streamQuality = 7;
    public static boolean shouldResize = true;
    public static int permissionTimeOut = 0;
    /**
     * Stays 0 until a scale is set, which makes every normalised bound in the hierarchy script
     * equal to its margin.
     */
    public static float webViewScale = 0;
    public static WeakReference<WebView> webViewRef;
    public static String appName;
    public static String packageName;
    public static String appVersionCode;
    public static String appVersionName;
    public static String previewProjectName;
    public static String previewDeviceDocLink;
    public static String connectSampleAppDocLink;
    public static Integer diyTimeOut = 60000;
    public static String speedCheckPacket;
    public static String generateQrDocLink;
    public static int viewAlphaIgnoreLimit = 0;

    /**
     * Leaves every field unchanged when package info is unavailable.
     */
    public static void setAppDetails(Application application){
        PackageInfo pi = AppUtils.getPackageInfo(application);
        if(pi == null)  return;
        packageName = pi.packageName;
        appVersionCode = AppUtils.getAppVersionCode(pi);
        appVersionName = pi.versionName;
    }

    public static void setWebViewScale(float webViewScale){
        LeapCreatorCache.webViewScale = webViewScale;
    }

    /**
     * Repeat calls with the registered WebView return at once, so its scale is read only once per
     * WebView. A new WebView replaces the old reference, and its scale is read later on the main
     * looper, since WebView methods belong on the UI thread.
     */
    public static void updateWebViewScale(final WebView webView){
        if(webView == null)
            return;
        if(webViewRef != null){
            if(webView.equals(webViewRef.get())){
                return;
            }
            webViewRef.clear();
        }
        webViewRef = new WeakReference<>(webView);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setWebViewScale(webView.getScale());
            }
        });
    }

    /**
     * Prefix match, so "is.leap.android.sample.debug" counts and a null package name does not.
     */
    public static boolean isLeapSampleApp() {
        return packageName != null && packageName.startsWith(Constants.LeapSampleApp.SAMPLE_APP_PACKAGE_NAME);
    }
}
