/*
 * Static entry point the host app calls: init builds the one LeapCreatorInternal and sets up the
 * router cache, start hands the API key to it, and disable and updateWebViewScale pass through to
 * it. Every public call other than init returns after a log line if init has not yet created the
 * internal instance, so init must come first. The started flag only records that start has run, so
 * a second start first disables the running session.
 */
package is.leap.android.creator;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import is.leap.android.creator.utils.AppUtils;

public final class LeapCreator{

    /**
     * Set once by init and never replaced, so later init calls reuse it.
     */
    private static LeapCreatorInternal leapCreatorInternal;
    /**
     * Set by start and not cleared by disable, so after any start, each later start disables
     * first.
     */
    private static boolean isCreatorStarted = false;

    /**
     * Start the experience with API Key
     *
     * @param apiKey : API key of the app
     */
    public static void start(String apiKey){
        if(isSDKNotInitialised()){
            return;
        }
        // Restarting resets the running session through disable before startSDK runs with the new
        // key.
        if(isCreatorStarted){
            disable();
        }
        leapCreatorInternal.startSDK(apiKey);
        isCreatorStarted = true;
    }

    /**
     * Pass the application object as parameter
     *
     * @param app : Application object
     */
    public static void init(Application app){
        if(isInValidInit(app)){
            return;
        }
        // The null context makes LeapCreatorInternal.getContext fall back to the application.
        if(isSDKNotInitialised()){
            leapCreatorInternal = new LeapCreatorInternal(app, null);
        }
        // Runs on every accepted init, with no listener, unlike startSDK on non-release builds,
        // which passes the internal instance.
        LeapCreatorRouterCache.init(app, LeapCreatorInternal.getMainThread(), null);
    }

    /**
     * Disable LeapCreator
     */
    public static void disable() {
        if(isSDKNotInitialised()){
            return;
        }
        leapCreatorInternal.disable();
    }

    /**
     * Sets the scale used by the hierarchy script directly; LeapCreatorCache.updateWebViewScale
     * would overwrite it once a new WebView is registered.
     */
    public static void updateWebViewScale(float webViewScale){
        if(isSDKNotInitialised()){
            return;
        }
        LeapCreatorCache.setWebViewScale(webViewScale);
    }

    private static boolean isSDKNotInitialised() {
        if(leapCreatorInternal == null){
            Log.d("LeapCreatorLogger", "LeapCreator is not initialised");
            return true;
        }
        return false;
    }

    /**
     * Rejects devices below API 21 and tablets; either case leaves the SDK uninitialised, so every
     * later call only logs.
     */
    private static boolean isInValidInit(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            Log.d("LeapCreatorLogger", "Initialisation aborted. LeapCreator doesn't work on api below 21");
            return true;
        }
        if(AppUtils.isTablet(context)){
            Log.d("LeapCreatorLogger", "Initialisation aborted. LeapCreator doesn't work on Tablets");
            return true;
        }
        return false;
    }
}
