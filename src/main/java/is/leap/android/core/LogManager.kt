/*
 * Builds SDK log entries and hands them to LogDispatcher, and keeps the dispatcher's recording
 * flag in step with the stored log-recording preference. startSession reads the preference once
 * before opening a session, while the preference listener, active only between
 * registerPrefListener and unregisterPrefListener, updates the flag on later changes. Each log
 * method fills a WfxLogEntryBuilder with fixed category labels and, for most of them, the cached
 * session id, then posts the entry with the app from LeapCoreInternal.
 */
package `is`.leap.android.core

import android.content.SharedPreferences
import `is`.leap.android.LeapSharedPref
import `is`.leap.android.core.data.LeapCoreCache
import `is`.leap.android.logging.model.WfxLogEntryBuilder

/**
 * Entry points for recording SDK log entries.
 */
object LogManager {
    /**
     * Preference listener that starts or stops recording the logs
     * when the log recording preference changes.
     */
    @JvmField
    var sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "should_record_logs_in_db") {
                // The value is read under the changed key and defaults to false when absent, so a
                // removed preference turns recording off.
                val shouldRecord = sharedPreferences.getBoolean(key, false)
                if (shouldRecord) {
                    LogDispatcher.postCurrentSession()
                }
                LogDispatcher.setEnabled(shouldRecord)
            }
        }

    @JvmStatic
    fun startSession(sessionId: String) {
        val logDispatcher = LogDispatcher
        // Recording is set from the stored preference before the session starts, since the
        // listener only reacts to later changes.
        logDispatcher.setEnabled(LeapSharedPref.getInstance().isLogRecordingEnabled)
        logDispatcher.startSession(sessionId)
    }

    @JvmStatic
    fun endSession(sessionId: String, endedAt: Long?) {
        LogDispatcher.postSessionUpdate(sessionId, endedAt)
    }

    @JvmStatic
    fun logDapMessage(sessionId: String, msg: String?) {
        // Null or empty DAP messages are dropped without building an entry.
        if (msg.isNullOrEmpty()) {
            return
        }
        // Uses the caller's session id rather than the cached one.
        val wfxLogEntry = WfxLogEntryBuilder(sessionId, "Network", "DAP")
            .setMessage(msg)
            .build()
        LogDispatcher.postLog(LeapCoreInternal.getApp(), wfxLogEntry)
    }

    @JvmStatic
    fun logActivityLifecycle(activityName: String?, lifeCycle: String?) {
        val wfxLogEntry = WfxLogEntryBuilder(LeapCoreCache.sessionId, "App", "CORE")
            .setSubType(activityName)
            .setTitle(lifeCycle)
            .build()
        LogDispatcher.postLog(LeapCoreInternal.getApp(), wfxLogEntry)
    }

    @JvmStatic
    fun registerPrefListener() {
        LeapSharedPref.getInstance().registerSharedPrefChangeListener(sharedPrefListener)
    }

    @JvmStatic
    fun unregisterPrefListener() {
        LeapSharedPref.getInstance().unRegisterSharedPrefChangeListener(sharedPrefListener)
    }

    @JvmStatic
    fun logConfig(message: String) {
        val wfxLogEntry = WfxLogEntryBuilder(LeapCoreCache.sessionId, "Network", "CORE")
            .setTitle("Config")
            .setMessage(message)
            .build()
        LogDispatcher.postLog(LeapCoreInternal.getApp(), wfxLogEntry)
    }

    @JvmStatic
    fun logUserProfile(message: String) {
        val wfxLogEntry = WfxLogEntryBuilder(LeapCoreCache.sessionId, "Network", "CORE")
            .setTitle("UserProfile")
            .setMessage(message)
            .build()
        LogDispatcher.postLog(LeapCoreInternal.getApp(), wfxLogEntry)
    }
}
