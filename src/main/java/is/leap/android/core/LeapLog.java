/*
 * Writes SDK messages to Android Log under tags for each area (core, config, context, view finder,
 * analytics, init).
 */
package is.leap.android.core;

import android.util.Log;

import is.leap.android.core.data.LeapRouterCache;

// Helper class for Leap logging
public class LeapLog {

  public static void coreError(String log) {
    logError("Leap:Core:", log, null);
  }

  public static void coreError(String log, Exception e) {
    logError("Leap:Core:", log, e);
  }

  public static void configError(String log) {
    logError("Leap:Core:Config:", log, null);
  }

  public static void configError(String log, Exception e) {
    logError("Leap:Core:Config:", log, e);
  }

  private static void logError(String tag, String log, Exception e) {
    // Errors and debug messages are dropped unless LeapRouterCache.isEnabled is true.
    if (!LeapRouterCache.isEnabled) {
      return;
    }
    if (e != null) {
      // The stack trace goes to standard error apart from the Log.e message.
      e.printStackTrace();
    }
    Log.e(tag, log);
  }

  public static void coreDebug(String log) {
    logDebug("Leap:Core:", log);
  }

  public static void contextDebug(String log) {
    logDebug("Leap:Core:LeapContext:", log);
  }

  public static void viewFinderDebug(String log) {
    logDebug("Leap:Core:ViewFinder:", log);
  }

  public static void configDebug(String log) {
    logDebug("Leap:Core:Config:", log);
  }

  public static void analyticsDebug(String log) {
    logDebug("Leap:Core:Analytics:", log);
  }

  public static void initDebug(String log) {
    // Unlike the other debug methods, this skips the isEnabled check, so init messages are logged
    // even when routing is off.
    Log.d("Leap:Core:Init:", log);
  }

  private static void logDebug(String tag, String log) {
    if (!LeapRouterCache.isEnabled) {
      return;
    }
    Log.d(tag, log);
  }
}
