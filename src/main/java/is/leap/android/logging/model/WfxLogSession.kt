/*
 * Describes a logging session, with createdAt defaulting to creation time and endedAt allowed to
 * be null.
 */
package `is`.leap.android.logging.model

data class WfxLogSession(val id: String, val createdAt: Long = System.currentTimeMillis(),
                                 val endedAt: Long?, val extras: String?, val sdkVersion: String, val appVersion: String)
