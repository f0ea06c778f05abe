package `is`.leap.android.core

import android.content.Context
import android.os.Handler
import `is`.leap.android.core.data.LeapCoreCache
import `is`.leap.android.core.util.AppUtils
import `is`.leap.android.logging.LogUtils
import `is`.leap.android.logging.model.WfxLogEntry
import `is`.leap.android.logging.model.WfxLogSession

/**
 * Every write runs on the background handler, and only while logging is enabled and
 * isCreatorAvailable is true.
 */
object LogDispatcher {
    private var enabled:Boolean =false
    /**
     * Lazy, so the creator check runs once, on first use, and the result is then reused.
     */
    private val debuggableLazy: Lazy<Boolean> = lazy{AppUtils.isCreatorAvailable()}
    fun postLog(context: Context, wfxLogEntry: WfxLogEntry) {
        if(isLoggingDisabled()) return
        (LeapCoreInternal.getAppExecutors().bgThread() as Handler).post { LogUtils.insertLog(context, wfxLogEntry) }
    }

    /**
     * Updates the log session's endedAt.
     *
     * @param sessionId ID of the log session to update
     * @param endedAt The value to set as endedAt
     */
    fun postSessionUpdate(sessionId: String, endedAt: Long?) {
        if(isLoggingDisabled()) return
        (LeapCoreInternal.getAppExecutors().bgThread() as Handler).post { LogUtils.updateLogSessionInfo(LeapCoreInternal.getApp(), sessionId, endedAt, null) }
    }

    fun isLoggingDisabled():Boolean {
        return !enabled || !isDebuggable
    }

    fun setEnabled(isEnabled:Boolean) {
        enabled = isEnabled
    }

    fun postCurrentSession() {
        postLogSession(LeapCoreCache.sessionId)
    }

    fun postLogList(wfxLogList: List<WfxLogEntry>) {
        if (isLoggingDisabled()) return
        (LeapCoreInternal.getAppExecutors().bgThread() as Handler).post { LogUtils.insertLogList(LeapCoreInternal.getApp(), wfxLogList) }
    }

    fun startSession(currentSessionID: String) {
        if(isLoggingDisabled()) return
        postLogSession(currentSessionID)
    }


    /**
     * Checks the creator here, so postCurrentSession writes no session when the creator is not
     * available. The enabled flag is not checked, as the enable hook runs before it is switched on.
     */
    private fun postLogSession(sessionId: String) {
        if(!isDebuggable) return
        (LeapCoreInternal.getAppExecutors().bgThread() as Handler).post {
            trimOldSessions()
            val startTime = System.currentTimeMillis()
            val appVersionName = AppUtils.getAppVersionName(LeapCoreInternal.getApp())
            val wfxLogSession =
                WfxLogSession(sessionId, startTime, null,null, "1.11.21", appVersionName)
            LogUtils.insertLogSessionInfo(LeapCoreInternal.getApp(), wfxLogSession)
        }
    }


    private val isDebuggable: Boolean
        private get() = debuggableLazy.value

    private fun trimOldSessions() {
       // When more than two sessions exist, one oldest session is deleted before the insert.
       // Example: 3 stored becomes 2, then the new session makes 3.
       if (LogUtils.getSessionCount(LeapCoreInternal.getApp()) <= 2) return
            LogUtils.deleteOldestSession(LeapCoreInternal.getApp())

    }

}
