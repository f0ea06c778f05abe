package is.leap.android.creator;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import is.leap.android.creator.utils.AppUtils;

/**
 *  <p>
 * <code>LeapCreator</code> is the entry point of the creator sdk.
 * </p>
 *
 * <p>
 * This class is a public singleton which can be accessed from anywhere inside
 * your Host App. It is important to initialise the sdk as early as possible.
 * Try to initialise in the Application's <code>onCreate</code> method:
 * </p>
 *
 *
 * <pre class="prettyprint">
 * try {
 *     LeapCreator.init(this);
 * } catch (Exception e) {
 * }
 * </pre>
 *
 * <p>
 * you can disable to sdk from running on your hostapp by calling:
 * </p>
 *
 *
 * <pre class="prettyprint">
 * try {
 *     LeapCreator.disable();
 * } catch (Exception e) {
 * }
 * </pre>
 *
 * <p>
 * To start the sdk with an api key, you can call:
 * </p>
 *
 *
 * <pre class="prettyprint">
 * try {
 *     LeapCreator.start(apiKey);
 * } catch (Exception e) {
 * }
 * </pre>
 *
 * <p>
 * You can stop the sdk by calling:
 * </p>
 *
 *
 * <pre class="prettyprint">
 * try {
 *     LeapCreator.terminate();
 * } catch (Exception e) {
 * }
 * </pre>
 *
 * @see LeapCreator#start
 * @see LeapCreator#disable
 * @see LeapCreator#terminate
 */
public final class LeapCreator {
    /**
     * The sdk instance created on init
     */
    private static CreatorSdk sdk;

    private static boolean started = false;

    /**
     * Starts the sdk with the given api key. If it was already started, it is
     * terminated first.
     *
     * @param apikey api key of the app
     */
    public static void start(String apikey) {
        // Calls before init only log. A second start terminates the running sdk first, then starts
        // it again with the new key.
        if (isSDKNotInitialised()) {
            return;
        }

        // started is set below and never cleared, so every start after the first goes through
        // terminate.
        if (started) {
            terminate();
        }

        sdk.start(apikey);
        started = true;
    }

    /**
     * Initialize the sdk by registering lifecyle callbacks and initiating
     * components
     *
     * @param application context of the application
     */
    public static void init(Application application) {
        // On API below 21 or on tablets, sdk stays null, so every other public method returns
        // early.
        if (isInValidInit(application)) {
            return;
        }

        // A repeated init keeps the first instance and ignores the new application. The null
        // context makes CreatorSdk fall back to the application. Without LeapAUI the new sdk skips
        // its setup and publishes no instance, so sdk stays null.
        if (isSDKNotInitialised()) {
            new CreatorSdk(application, null);
            sdk = CreatorSdk.getInstance();
        }
    }

    /**
     * Disables the sdk
     */
    public static void disable() {
        if (isSDKNotInitialised()) {
            return;
        }

        sdk.disable();
    }

    /**
     * Terminates the sdk by disabling it
     */
    public static void terminate() {
        if (isSDKNotInitialised()) {
            return;
        }
        // Terminating has the same effect as disable.
        disable();
    }

    /**
     * This updates the scale from the webview used in the host app
     *
     * @param scale float value representing the scale of the current webview
     */
    public static void updateWebViewScale(float scale) {
        if (isSDKNotInitialised()) {
            return;
        }

        // The scale is stored in the global AppConfig, not on the sdk instance.
        AppConfig.setWebViewScale(scale);
    }

    /**
     * Checks whether the sdk has been initialized
     *
     * @return true the sdk hasn't been initialized, false otherwise
     */
    private static boolean isSDKNotInitialised() {
        // Every public entry point checks this first, so nothing throws before init.
        if (sdk == null) {
            Log.d("LeapCreatorLogger", "LeapCreator is not initialised");
            return true;
        }

        return false;
    }

    /**
     * Checks whether the current init request is invalid by checking current API
     * level and device type
     *
     * @return true if invalid, false otherwise
     */
    private static boolean isInValidInit(Context context) {
        // LOLLIPOP is API level 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d("LeapCreatorLogger", "Initialisation aborted. LeapCreator doesn't work on api below 21");
            return true;
        }
        if (AppUtils.isTablet(context)) {
            Log.d("LeapCreatorLogger", "Initialisation aborted. LeapCreator doesn't work on Tablets");
            return true;
        }

        return false;
    }
}
