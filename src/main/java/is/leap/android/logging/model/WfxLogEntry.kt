/*
 * Holds one log record, with id defaulting to a fresh random UUID string and timestamp to the
 * creation time in epoch milliseconds.
 */
package `is`.leap.android.logging.model

import java.util.UUID

data class WfxLogEntry(val id: String = UUID.randomUUID().toString(), val sessionId: String,
                               val timestamp: Long = System.currentTimeMillis(), val type: String?, val subType: String?,
                               val sdk: String?, val title: String?, val subTitle: String?, val message: String?,
                               val extras: String?)
