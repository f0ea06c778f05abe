/*
 * Collects finder log entries for the current session in a pending list and posts them as one
 * batch through LogDispatcher when flushEntries runs. An entry equal to one already pending is
 * dropped. Every public method returns at once when LogDispatcher reports that logging is
 * disabled. After a post, the batch is kept in sentEntries. A later flush whose pending batch
 * matches it entry by entry is discarded instead of being posted again.
 */
package `is`.leap.android.core

import `is`.leap.android.core.data.LeapCoreCache
import `is`.leap.android.core.data.model.LeapContext
import `is`.leap.android.logging.model.WfxLogEntry
import `is`.leap.android.logging.model.WfxLogEntryBuilder

object ContextFilter {

    /**
     * Last posted batch; moveToSent replaces it wholesale and isSameAsSent compares against it.
     */
    private val sentEntries: MutableList<WfxLogEntry> = ArrayList()
    /**
     * Entries gathered since the last flush, unique under isSameEntry and kept in insertion order.
     */
    private val pendingEntries: MutableList<WfxLogEntry> = ArrayList()

    @JvmStatic
    fun logFinderEvent(projectName: String, identifier: String, msg: String) {
        if (LogDispatcher.isLoggingDisabled()) return

        // The session id is read from LeapCoreCache at build time, but isSameEntry does not
        // compare it, so entries from different sessions can still count as equal.
        val wfxLogEntry = WfxLogEntryBuilder(
            LeapCoreCache.sessionId,
            "Finder",
            "CORE"
        ).setSubType(projectName)
            .setTitle(identifier)
            .setMessage(msg)
            .build()

        addEntry(wfxLogEntry)
    }

    @JvmStatic
    fun logMatchResult(subType: String?, matches: Boolean) {
        if (LogDispatcher.isLoggingDisabled()) return

        val result: String = if (matches) "[PASS]" else "[FAIL]"
        val wfxLogEntry = WfxLogEntryBuilder(
            LeapCoreCache.sessionId,
            "Finder",
            "CORE"
        ).setSubType(subType)
            .setMessage(result)
            .build()

        addEntry(wfxLogEntry)
    }

    @JvmStatic
    fun logDetectedProjects(allProjects: List<LeapContext>?, isNextSteps: Boolean) {
        if (LogDispatcher.isLoggingDisabled()) return

        if (allProjects == null || allProjects.isEmpty()) return

        val stringBuilder = StringBuilder()
        val type = if (isNextSteps) "Next Steps" else "Projects"
        stringBuilder.append("Detecting: $type: \n")
        var identifiers: MutableList<String>
        // Each project line lists web identifiers first, then native ones; a project named Home
        // with web [w1] and native [n1] gives the line "Home: [w1, n1] \n".
        for (i in allProjects.indices) {
            identifiers = ArrayList()
            if (allProjects[i].hasWebIdentifiers) {
                identifiers.addAll(allProjects[i].webIdentifiers)
            }

            val nativeIdentifiers: List<String>? = allProjects[i].nativeIdentifiers
            if (nativeIdentifiers == null || nativeIdentifiers.isEmpty()) {
                stringBuilder.append("${allProjects[i].name}: $identifiers \n")
                continue
            }
            identifiers.addAll(nativeIdentifiers)
            stringBuilder.append("${allProjects[i].name}: $identifiers \n")
        }

        logMessage(stringBuilder.toString())
    }

    @JvmStatic
    fun logMessage(message: String) {
        if (LogDispatcher.isLoggingDisabled()) return

        val leapLogEntry = WfxLogEntryBuilder(
            LeapCoreCache.sessionId,
            "Finder",
            "CORE"
        ).setMessage(message).build()

        addEntry(leapLogEntry)
    }

    // Skips posting when the pending entries repeat the last posted batch.
    @JvmStatic
    fun flushEntries() {
        if (LogDispatcher.isLoggingDisabled()) return
        if (pendingEntries.isEmpty()) return
        // Order matters: pending [B, A] after sent [A, B] counts as different and is posted.
        if (!isSameAsSent()) {
            moveToSent()
            LogDispatcher.postLogList(sentEntries)
        } else {
            pendingEntries.clear()
        }
    }

    private fun addEntry(wfxLogEntry: WfxLogEntry) {
        if (pendingEntries.isEmpty()) {
            pendingEntries.add(wfxLogEntry)
        } else {
            for (i in pendingEntries.indices) {
                // Linear scan per added entry, so a duplicate is dropped without notice and adding
                // n entries costs up to n² comparisons.
                if (isSameEntry(pendingEntries[i], wfxLogEntry)) return
            }
            pendingEntries.add(wfxLogEntry)
        }
    }

    private fun isSameAsSent(): Boolean {
        if (sentEntries.size != pendingEntries.size) return false

        for (i in sentEntries.indices) {
            if (!isSameEntry(sentEntries[i], pendingEntries[i])) return false
        }
        return true
    }

    /**
     * The session id is not compared.
     */
    private fun isSameEntry(previousEntry: WfxLogEntry, currentEntry: WfxLogEntry): Boolean {
        return previousEntry.type == currentEntry.type &&
                previousEntry.subType == currentEntry.subType &&
                previousEntry.sdk == currentEntry.sdk &&
                previousEntry.title == currentEntry.title &&
                previousEntry.subTitle == currentEntry.subTitle &&
                previousEntry.message == currentEntry.message &&
                previousEntry.extras == currentEntry.extras
    }

    private fun moveToSent() {
        sentEntries.clear()
        sentEntries.addAll(pendingEntries)
        pendingEntries.clear()
    }
}
