/*
 * Writes Android log messages under a fixed tag for each area, such as core, config, view finder
 * and analytics. Errors go to Log.e and everything else to Log.d.
 */
package is.leap.android.core;

import android.util.Log;

import is.leap.android.core.data.LeapCoreCache;

/**
 * All output except logInit is gated by LeapCoreCache.isConsoleLoggingEnabled, read at call time.
 */
public class CoreLogger {

    public static void logError(String content) {
        writeError("Leap:Core:", content, null);
    }

    public static void logException(String content, Exception e) {
        writeError("Leap:Core:", content, e);
    }

    public static void logConfigError(String content) {
        writeError("Leap:Core:Config:", content, null);
    }

    public static void logConfigException(String content, Exception e) {
        writeError("Leap:Core:Config:", content, e);
    }

    private static void writeError(String tag, String content, Exception e) {
        // Checked first, so with logging off neither the message nor the stack trace is written.
        if (!LeapCoreCache.isConsoleLoggingEnabled) {
            return;
        }

        // The stack trace goes to standard error through printStackTrace and is not attached to
        // the Log.e entry, which carries only the message.
        if (e != null) e.printStackTrace();

        Log.e(tag, content);
    }

    public static void logCore(String content) {
        writeDebug("Leap:Core:", content);
    }

    public static void logLeapContext(String content) {
        writeDebug("Leap:Core:LeapContext:", content);
    }

    public static void logViewFinder(String content) {
        writeDebug("Leap:Core:ViewFinder:", content);
    }

    public static void logConfig(String content) {
        writeDebug("Leap:Core:Config:", content);
    }

    public static void logAnalytics(String content) {
        writeDebug("Leap:Core:Analytics:", content);
    }

    private static void writeDebug(String tag, String content) {
        if (!LeapCoreCache.isConsoleLoggingEnabled) {
            return;
        }

        Log.d(tag, content);
    }

    // Always logged, regardless of the logging flag
    public static void logInit(String content) {
        Log.d("Leap:Core:Init:", content);
    }

}
