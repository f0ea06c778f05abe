/*
 * Writes SDK messages to the Android debug log under one fixed tag, printing the exception's stack
 * trace first when one is given.
 */
package is.leap.android.snap;

import android.util.Log;

/**
 * Simple Logging Facility for the LeapSnapSDK.
 */
public class Logger {

    public static void logMessage(String message) {
        logException(message, null);
    }

    public static void logException(String message, Exception exception) {
        // A null exception logs only the message.
        if(exception != null) {
            exception.printStackTrace();
        }
        Log.d("ScreenlinkLogger", message);
    }

    public static void log(String value) {
        Log.d("ScreenlinkLogger", value);
    }
}
