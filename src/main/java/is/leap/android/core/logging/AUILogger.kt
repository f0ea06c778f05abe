/*
 * Each public method here turns one user-interface or SDK event into a log entry and posts it, and
 * holds no state between calls. Every method first checks LogDispatcher.isLoggingDisabled and
 * returns early when logging is off. It then builds a WfxLogEntryBuilder entry from the current
 * LeapCoreCache.sessionId, a type and a module constant, and hands the built entry to
 * LogDispatcher.postLog along with LeapCoreInternal.getApp(). logFileStatus also builds a per-file
 * report through getStatusMsg, which calls extractFileName, isInValidFile and getFileStatus for
 * each map entry.
 */
package `is`.leap.android.core.logging

import `is`.leap.android.core.LeapCoreInternal
import `is`.leap.android.core.LogDispatcher
import `is`.leap.android.core.data.LeapCoreCache
import `is`.leap.android.core.data.model.Instruction
import `is`.leap.android.core.data.model.LeapFlowDiscovery
import `is`.leap.android.logging.model.WfxLogEntryBuilder
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * This class serves as helper class to provide logs for the AUI module.
 */
object AUILogger {

    @JvmStatic
    fun logShowingDAP(type: String, msg: String?) {
        val logDispatcher = LogDispatcher
        // The disabled check comes first, so when logging is off no builder is created and the
        // session id is never read.
        if (logDispatcher.isLoggingDisabled()) return

        // The session id is read on each call, so an entry carries whatever session is current
        // when the event is logged.
        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
            .setSubType(type)
            .setTitle("Showing DAP")
            .setMessage(msg)
            .build()
        // The application object is fetched again for each post rather than stored in this object.
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * Like logOptIn, this sends the message "Opt-in", but under the title "AutoStart", so the two
     * cases are told apart by title.
     */
    @JvmStatic
    fun logAutoStart(flowDiscovery: LeapFlowDiscovery?) {
        val logDispatcher = LogDispatcher
        // A null discovery is dropped silently because its name is required as the subtype.
        if (logDispatcher.isLoggingDisabled() || flowDiscovery == null) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
            .setSubType(flowDiscovery.name)
            .setTitle("AutoStart")
            .setMessage("Opt-in").build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logOptIn(flowDiscovery: LeapFlowDiscovery?) {
        val logDispatcher = LogDispatcher
        // Opt-in and opt-out share the title "start" and differ only in the message.
        if (logDispatcher.isLoggingDisabled() || flowDiscovery == null) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
                .setSubType(flowDiscovery.name)
                .setTitle("start")
                .setMessage("Opt-in")
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * flowTitle is non-null and goes straight into the message, so "Payments" gives "Selected flow
     * Payments".
     */
    @JvmStatic
    fun logFlowMenuOptIn(flowDiscovery: LeapFlowDiscovery?, flowTitle: String) {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled() || flowDiscovery == null) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
            .setSubType(flowDiscovery.name)
            .setTitle("Sub-flow Opt-in")
            .setMessage("Selected flow $flowTitle")
            .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logOptOut(flowDiscovery: LeapFlowDiscovery?) {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled() || flowDiscovery == null) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
                .setSubType(flowDiscovery.name)
                .setTitle("start")
                .setMessage("Opt-out")
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * Sets neither subtype nor title, so the locale appears only inside the message, for example
     * "fr" gives "Language Changed to fr".
     */
    @JvmStatic
    fun logLangChanged(locale: String?) {
        val logDispatcher = LogDispatcher
        // Null and empty values are both skipped, so no entry ends with a blank value.
        if (logDispatcher.isLoggingDisabled() || locale.isNullOrEmpty()) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
                .setMessage("Language Changed to $locale")
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * The link text is logged as given, with no parsing or trimming.
     */
    @JvmStatic
    fun logExternalLink(externalLink: String?) {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled() || externalLink.isNullOrEmpty()) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
                .setMessage("External Link initiated: $externalLink")
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logDeepLink(deepLink: String?) {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled() || deepLink.isNullOrEmpty()) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
                .setMessage("Deep Link initiated: $deepLink")
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * This and logDismissed take no arguments, so only the logging switch can suppress them.
     */
    @JvmStatic
    fun logEndFlow() {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled()) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
                .setMessage("End Flow Clicked")
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    @JvmStatic
    fun logDismissed() {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled()) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, "Output", LogConstants.AUI_SDK)
                .setMessage("Content Dismissed")
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * Unlike the other methods, this one uses LogConstants.PublicMethod.TYPE and CORE_SDK. It does
     * not check message for emptiness, and it passes subType to setSubType even when subType is
     * null.
     */
    @JvmStatic
    fun logPublicMethod(message: String, subType: String?) {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled()) return

        val sessionId = LeapCoreCache.sessionId
        val logEntry = WfxLogEntryBuilder(sessionId, LogConstants.PublicMethod.TYPE, LogConstants.CORE_SDK)
            .setMessage(message)
            .setSubType(subType)
            .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * Needs both a non-null instruction and a non-empty status map before anything is posted.
     */
    @JvmStatic
    fun logFileStatus(instruction: Instruction?, statusMap: Map<String, Int>?) {
        val logDispatcher = LogDispatcher
        if (logDispatcher.isLoggingDisabled() || instruction == null) return

        // A null or empty map logs nothing. A map whose entries are all skipped still logs, with
        // an empty message.
        val statusMessage = getStatusMsg(statusMap) ?: return

        val sessionId = LeapCoreCache.sessionId
        // File reports use the Network type with the AUI module constant, not "Output".
        val logEntry = WfxLogEntryBuilder(sessionId, LogConstants.Network.TYPE, LogConstants.AUI_SDK)
                .setSubType(instruction.projectName)
                .setTitle(instruction.stepName ?: LogConstants.PublicMethod.SUB_TYPE_START)
                .setMessage(statusMessage)
                .build()
        logDispatcher.postLog(LeapCoreInternal.getApp(), logEntry)
    }

    /**
     * Builds one "<fileName> <status>" line per entry, in map iteration order. For example,
     * {"/a/img.png" to 2} gives "img.png [PASS]\n".
     */
    private fun getStatusMsg(statusMap: Map<String, Int>?): String? {
        // Returning null rather than an empty string is what lets logFileStatus stop early through
        // its elvis return.
        if (statusMap.isNullOrEmpty()) return null

        // Every line ends with "\n", so the finished message has a trailing newline. For example,
        // {"/x/a.png" to 2, "/x/readme" to 0, "/x/b.mp3" to 1}, with no file at /x/b.mp3, gives
        // "a.png [PASS]\nb.mp3 [FAIL]\n".
        val resultStringBuilder: StringBuilder = java.lang.StringBuilder()
        for ((path, status) in statusMap.entries) {

            // Only the last path segment is shown in the report, so two paths that end in the same
            // name produce identical lines.
            val fileName: String = extractFileName(path)
            // Names without a dot are skipped, which keeps extension-less entries out of the
            // report.
            if (isInValidFile(fileName)) continue

            // The full path is passed rather than fileName, because the existence check needs the
            // real location on disk.
            val resultStr = getFileStatus(status, path)
            resultStringBuilder.append(fileName)
                .append(" ")
                .append(resultStr)
                .append("\n")
        }
        return resultStringBuilder.toString()
    }
    private fun getFileStatus(status: Int, path: String): String {
        // Status 2 passes without touching the disk. Any other status passes only if a file exists
        // at the path.
        if(status == 2) return "[PASS]"

        // A relative path here is resolved against the process working directory, as java.io.File
        // does.
        val file = File(path)
        // The file must exist at the moment of logging, so a file deleted after a status other
        // than 2 was recorded reports [FAIL].
        return if(file.exists()) "[PASS]" else "[FAIL]"
    }
    /**
     * Takes the last "/" segment after dropping trailing empty ones. For example, "/a/b/img.png/"
     * gives "img.png" and "/a/b/img.png" gives "img.png".
     */
    private fun extractFileName(filePath: String) = filePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let { it[it.size - 1] }
    /**
     * The null branch is never reached from getStatusMsg, since extractFileName returns a non-null
     * String.
     */
    private fun isInValidFile(fileName: String?) = fileName == null || !fileName.contains(".")

}
