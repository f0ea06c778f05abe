/*
 * Every area method forwards to one of two sinks: logError, which writes through Log.e, or
 * logDebug, which writes through Log.d. Both sinks ask LeapCoreCache.shouldNotLogToConsole on each
 * call, so a change to that setting applies from the next message on. Logger keeps no state of its
 * own.
 */
package is.leap.android.core;

import android.util.Log;

import is.leap.android.core.data.LeapCoreCache;

/**
 * Console logging for the core, with one tag per area. All output is suppressed when LeapCoreCache
 * turns console logging off.
 */
public class Logger {

    public static void logCoreInfo(String message) {
        // Info messages are written at error level, as are the config info messages below.
        logError("Leap:Core:", message, null);
    }

    public static void logCoreError(String message, Exception e) {
        logError("Leap:Core:", message, e);
    }

    public static void logConfigInfo(String message) {
        logError("Leap:Core:Config:", message, null);
    }

    public static void logConfigError(String message, Exception e) {
        logError("Leap:Core:Config:", message, e);
    }

    /**
     * Callers of any area method end up here or in logDebug. A non-null e is printed with
     * printStackTrace rather than under tag, so the trace and the message can appear apart.
     */
    public static void logError(String tag, String message, Exception e) {
        if (LeapCoreCache.shouldNotLogToConsole()) return;
        // The stack trace is printed before the message line.
        if (e != null) e.printStackTrace();
        Log.e(tag, message);
    }

    public static void logCoreDebug(String message) {
        logDebug("Leap:Core:", message);
    }

    public static void logHttpDebug(String message) {
        logDebug("Leap:Core:Http:", message);
    }

    public static void logLeapContextDebug(String message) {
        logDebug("Leap:Core:LeapContext:", message);
    }

    public static void logContextManagerDebug(String message) {
        logDebug("Leap:Core:ContextManager:", message);
    }

    public static void logViewFinderDebug(String message) {
        logDebug("Leap:Core:ViewFinder:", message);
    }

    public static void logConfigDebug(String message) {
        logDebug("Leap:Core:Config:", message);
    }

    public static void logAnalyticsDebug(String message) {
        logDebug("Leap:Core:Analytics:", message);
    }


    /**
     * This is the debug sink. It has the same suppression check as logError and takes no
     * exception.
     */
    public static void logDebug(String tag, String message) {
        if (LeapCoreCache.shouldNotLogToConsole()) return;
        Log.d(tag, message);
    }

    public static void logInitDebug(String logMessage) {
        logDebug("Leap:Core:Init:", logMessage);
    }

    // Short names the callers use for the area loggers above.
    public static void debug(String message) { logCoreDebug(message); }
    public static void verbose(String message) { logCoreDebug(message); }
    public static void log(String message) { logCoreDebug(message); }
    /**
     * This one-argument overload always uses the core tag, unlike logDebug(tag, message).
     */
    public static void logDebug(String message) { logCoreDebug(message); }
    public static void info(String message) { logCoreInfo(message); }
    public static void logInfo(String message) { logCoreInfo(message); }
    /**
     * Warnings reach logCoreInfo, so they are written at error level with the core tag.
     */
    public static void warn(String message) { logCoreInfo(message); }
    /**
     * Flow messages get their own tag, which is only reachable through this method.
     */
    public static void flow(String message) { logDebug("Leap:Core:Flow:", message); }
    public static void config(String message) { logConfigDebug(message); }
    public static void analytics(String message) { logAnalyticsDebug(message); }
    /**
     * A null exception means logError prints no stack trace.
     */
    public static void error(String message) { logCoreError(message, null); }
    public static void error(String message, Exception e) { logCoreError(message, e); }
    public static void exception(String message, Exception e) { logCoreError(message, e); }
    /**
     * This one-argument overload always logs under the core tag, not under a tag supplied by the
     * caller.
     */
    public static void logError(String message) { logCoreError(message, null); }
    public static void e(String message) { logCoreError(message, null); }
}
