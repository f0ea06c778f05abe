/*
 * Writes debug messages to Logcat under a fixed tag for each creator area, such as init, config,
 * beacon, capture, QR scanning, broadcast and API calls. Every helper goes through d, so the
 * single LeapCreatorCache.shouldNotLog check decides whether anything is written. @JvmStatic lets
 * Java callers use the helpers without INSTANCE.
 */
package `is`.leap.android.creator

import android.util.Log

import `is`.leap.android.creator.data.LeapCreatorCache

internal object LeapCreatorLogger {
    @JvmStatic
    fun debugInit(message: String) {
        d("Leap:Creator:Init:", message)
    }

    @JvmStatic
    fun debugConfig(message: String) {
        d("Leap:Creator:Config:", message)
    }

    @JvmStatic
    fun debugBeacon(message: String) {
        d("Leap:Creator:Beacon:", message)
    }

    @JvmStatic
    fun debugScreenCapture(message: String) {
        d("Leap:Creator:Capture:", message)
    }

    @JvmStatic
    fun debugScanner(message: String) {
        d("Leap:Creator:QrScanner:", message)
    }

    @JvmStatic
    fun debugQrSecret(message: String) {
        d("Leap:Creator:QrSecret:", message)
    }

    @JvmStatic
    fun debugBroadcast(message: String) {
        d("Leap:Creator:Broadcast:", message)
    }

    @JvmStatic
    fun debugApiCall(message: String) {
        d("Leap:Creator:Api:", message)
    }

    /**
     * Callers can also use this directly with their own tag, and the same suppression check still
     * applies.
     */
    fun d(tag: String, message: String) {
        if (LeapCreatorCache.shouldNotLog()) return
        Log.d(tag, message)
    }
}
