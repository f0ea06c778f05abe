package is.leap.android.creator;

import android.util.Log;

/**
 * Logger class to provide a way of logging information for debugging and other
 * purposes
 */
public class LeapLogger {

    /**
     * Logs a message to logcat output.
     *
     * @param msg message to display
     */
    public static void log(String msg) {
        // Without an exception this gives the same output as logMessage.
        logException(msg, null);
    }

    /**
     * Logs both exception and any associated message.
     *
     * @param msg message to display
     * @param e   exception to log
     */
    public static void logException(String msg, Exception e) {
        if (e != null) {
            // The stack trace goes to standard error, apart from the tagged logcat message.
            e.printStackTrace();
        }

        // All messages use debug level under one tag.
        Log.d("LeapCreatorLogger", msg);
    }

    public static void logMessage(String msg) {
        Log.d("LeapCreatorLogger", msg);
    }
}
