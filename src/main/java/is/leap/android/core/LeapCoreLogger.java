/*
 * Routes SDK messages to Android's Log under one tag prefix plus a suffix per area (init, config,
 * context, view finder, analytics), so each area can be filtered on its own. The public error and
 * debug helpers only choose a tag and pass the call on to e or d.
 */
package is.leap.android.core;

import android.util.Log;

import is.leap.android.core.data.LeapCoreCache;

/**
 * Every error and debug method is silent unless LeapCoreCache.isConsoleLoggingEnabled is true; only
 * debugInit always logs.
 */
public class LeapCoreLogger {

    /**
     * Every other tag is this prefix plus an area suffix, so filtering on it alone shows all lines
     * from this logger.
     */
    public static final String TAG = "Leap:Core:";

    private static final String LEAP_INIT_TAG = TAG+"Init:";

    private static final String LEAP_CORE_CONFIG_TAG = TAG+"Config:";
    private static final String LEAP_CORE_CONTEXT_TAG = TAG+"LeapContext:";
    private static final String LEAP_CORE_VIEW_FINDER_TAG = TAG+"ViewFinder:";
    private static final String LEAP_CORE_ANALYTICS_TAG = TAG+"Analytics:";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private LeapCoreLogger(){}

    // Error Logging Methods
    public static void errorCore(String message){
        e(TAG, message, null);
    }

    public static void errorCore(String message, Exception e){
        e(TAG, message, e);
    }

    public static void errorJinyContext(String message){
        e(LEAP_CORE_CONTEXT_TAG, message, null);
    }

    public static void errorJinyContext(String message, Exception e){
        e(LEAP_CORE_CONTEXT_TAG, message, e);
    }

    public static void errorViewFinder(String message){
        e(LEAP_CORE_VIEW_FINDER_TAG, message, null);
    }

    public static void errorViewFinder(String message, Exception e){
        e(LEAP_CORE_VIEW_FINDER_TAG, message, e);
    }

    public static void errorConfig(String message){
        e(LEAP_CORE_CONFIG_TAG, message, null);
    }

    public static void errorConfig(String message, Exception e){
        e(LEAP_CORE_CONFIG_TAG, message, e);
    }

    public static void errorAnalytics(String message){
        e(LEAP_CORE_ANALYTICS_TAG, message, null);
    }
    public static void errorAnalytics(String message, Exception e){
        e(LEAP_CORE_ANALYTICS_TAG, message, e);
    }

    /**
     * With an exception, its stack trace goes out through printStackTrace, while only the message
     * reaches Log.e, so the trace is not under the tag.
     */
    private static void e(String tag, String message, Exception e){
        if(!LeapCoreCache.isConsoleLoggingEnabled){
            return;
        }
        if(e != null){
            e.printStackTrace();
        }
        Log.e(tag, message);
    }



    // Debug Logging Methods
    public static void debugCore(String message){
        d(TAG, message);
    }

    public static void debugJinyContext(String message){
        d(LEAP_CORE_CONTEXT_TAG, message);
    }

    public static void debugViewFinder(String message){
        d(LEAP_CORE_VIEW_FINDER_TAG, message);
    }

    public static void debugConfig(String message){
        d(LEAP_CORE_CONFIG_TAG, message);
    }

    public static void debugAnalytics(String message){
        d(LEAP_CORE_ANALYTICS_TAG, message);
    }

    /**
     * Reads the same console-logging switch as the error path on every call, so changing the flag
     * takes effect on the next message.
     */
    private static void d(String tag, String message){
        if(!LeapCoreCache.isConsoleLoggingEnabled){
            return;
        }

        Log.d(tag, message);
    }


    public static void debugInit(String message){
            Log.d(LEAP_INIT_TAG, message);
    }

}
