package is.leap.android.snap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * <p>
 * Entry point for the SDK
 */
public class LeapSnapSDK {

    /**
     * The tag is built but never used; every log call in the SDK writes under "ScreenlinkLogger"
     * instead.
     */
    private static final String TAG = "screenlink_" + LeapSnapSDK.class.getCanonicalName();

    /**
     * Set by the first init that runs on API 21 or above; later init calls leave it unchanged.
     */
    private static LeapSnapSDKInternal instance;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext = null;

    /**
     * Initialises the SDK. Nothing happens below Android 5.0 (API 21).
     *
     * @param application Application instance
     * @param apiKey The LeapSnapSDK API key to use.
     */
    public static void init(Application application, String apiKey) {
        init(application, apiKey, (Context) null);
    }

    /**
     * Initialises from a running activity, which is then reported to the SDK as resumed because
     * its own lifecycle callbacks have already passed. A null context falls back to the
     * application context.
     */
    public static void init(Activity activity, String apiKey) {
        init(activity, apiKey, null);
    }

    /**
     * <p>
     * Initialises the SDK. Nothing happens below Android 5.0 (API 21).
     *
     * @param application Application instance to use
     * @param apiKey The LeapSnapSDK API key to use.
     * @param context Context to use; the application is used when null
     */
    public static void init(Application application, String apiKey, Context context) {
        if (context == null) {
            appContext = application;
        } else {
            appContext = context;
        }

        // Context comes before apiKey to select the private overload; in the other order this call
        // would resolve to this method and recurse.
        init(application, appContext, apiKey);
    }

    private static void init(Activity activity, String apiKey, Context context) {
        if (context == null) {
            appContext = activity.getApplicationContext();
        } else {
            appContext = context;
        }

        // Same argument order rule as above; swapping apiKey and context makes this call itself.
        init(activity, appContext, apiKey);
    }

    private static void init(Application application, Context context, String apiKey) {
        // Below API 21 only a debug line is logged, and instance stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A repeated init changes nothing here, although appContext has already been replaced
            // by the caller.
            if (instance == null) {
                instance = new LeapSnapSDKInternal(application, context, apiKey);
            }
        } else {
            Log.d("ScreenlinkLogger", "Initialisation aborted. Screenlink doesn't work on api below 21");
        }
    }

    private static void init(Activity activity, Context context, String apiKey) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (instance == null) {
                instance = new LeapSnapSDKInternal(activity, context, apiKey);
            }
        } else {
            Log.d("ScreenlinkLogger", "Initialisation aborted. Screenlink doesn't work on api below 21");
        }
    }
}
