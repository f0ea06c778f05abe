package `is`.leap.android.logging

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.util.Log
import `is`.leap.android.logging.model.WfxLogEntry
import `is`.leap.android.logging.model.WfxLogSession

/**
 * JvmStatic on the public entry points lets Java call them as static methods without going through
 * INSTANCE.
 */
object LogUtils {

    /**
     * Fetches a list of log entries from the content provider and stores it in list.
     *
     * @param context The context to use.
     * @param offset The offset of the first row to return. Defaults to 0.
     * @param limit The maximum number of rows to return. Defaults to 10.
     * @param filter A list of strings to filter the log entries by type. Defaults to null.
     * @param sortBy The order in which to sort the log entries by timestamp. Defaults to "ASC".
     *
     * @return A list of [WfxLogEntry] objects.
     */
    @JvmStatic
    fun fetchLogList(
        context: Context,
        offset: Int = 0,
        limit: Int = 10,
        filter: List<String>? = null,
        sortBy: String = "ASC"
    ): List<WfxLogEntry> {
        val contentResolver: ContentResolver = context.contentResolver
        val logsList = mutableListOf<WfxLogEntry>()

        val logsContentUri = WfxLogContentProvider.getLogsContentUri(context)

        // Paging goes in URI query parameters, not in the selection or sort order. For example,
        // offset 20 with limit 10 asks for the third page of ten.
        val uri = logsContentUri.buildUpon()
            .appendQueryParameter("offset", offset.toString())
            .appendQueryParameter("limit", limit.toString())
            .build()

        val selection = getFilterSelection(filter)
        val sortOrder = getSortOrder(sortBy)

        // A null cursor gives an empty list. use closes the cursor even if reading a row throws.
        contentResolver.query(uri, null, selection, null, sortOrder)?.use { cursor ->
            while (cursor.moveToNext()) {
                logsList.add(getWfxLogEntry(cursor))
            }
        }

        return logsList
    }

    private fun getSortOrder(sortBy: String): String {
        // The match is exact and case-sensitive. "desc" or any other value falls back to
        // ascending.
        return when (sortBy) {
            "ASC" -> "timestamp ASC"
            "DESC" -> "timestamp DESC"
            else -> "timestamp ASC"
        }
    }

    private fun getFilterSelection(filter: List<String>?): String? {
        // A null or empty filter gives a null selection, which returns every type.
        if (filter.isNullOrEmpty()) return null
        val selection = StringBuilder()
        for (i in filter.indices) {
            if (i > 0) selection.append(" OR ")
            // Each type is escaped and quoted by sqlEscapeString, so a quote inside a value cannot
            // end the literal. For example, ["error", "info"] gives "type='error' OR type='info'".
            selection.append("type=").append(DatabaseUtils.sqlEscapeString(filter[i]))
        }
        return selection.toString()
    }

    /**
     * Inserts a list of [WfxLogEntry] objects into the log database using a bulk insert operation.
     *
     * @param context The context used to access the content resolver.
     * @param entries The list of [WfxLogEntry] objects to insert into the database.
     */
    @JvmStatic
    fun insertLogList(context: Context, entries: List<WfxLogEntry>) {
        val logsContentUri = WfxLogContentProvider.getLogsContentUri(context)
        val contentResolver = context.contentResolver

        val contentValuesArray = entries.map { createContentValues(it) }.toTypedArray()

        val insertedRowCount = contentResolver.bulkInsert(logsContentUri, contentValuesArray)

        // An empty list, or one where no row was inserted, sends no change notification.
        if (insertedRowCount > 0) {
            contentResolver.notifyChange(logsContentUri, null)
        }
    }


    /**
     * Inserts a single log entry into the database.
     *
     * @param context The context to use.
     * @param entry The [WfxLogEntry] to insert.
     */
    @JvmStatic
    fun insertLog(context: Context, entry: WfxLogEntry) {
        val logsContentUri = WfxLogContentProvider.getLogsContentUri(context)
        val values = createContentValues(entry)
        val contentResolver = context.contentResolver

        contentResolver.insert(logsContentUri, values)
        // Observers are notified whatever insert returned.
        contentResolver.notifyChange(logsContentUri, null)
    }

    /**
     * Inserts a log session into the database.
     *
     * @param context The context to use.
     * @param session The [WfxLogSession] to insert.
     */
    @JvmStatic
    fun insertLogSessionInfo(context: Context, session: WfxLogSession) {
        val sessionContentUri = WfxLogContentProvider.getSessionContentUri(context)
        val values = createContentValuesForSession(session)
        val contentResolver = context.contentResolver
        contentResolver.insert(sessionContentUri, values)
        contentResolver.notifyChange(sessionContentUri, null)
    }

    /**
     * Updates the session information in the database.
     *
     * @param context The context to use.
     * @param sessionId The id of the session to update.
     * @param endedAt The timestamp of when the session ended.
     * @param extras The extra information of the session.
     */
    @JvmStatic
    fun updateLogSessionInfo(
        context: Context,
        sessionId: String,
        endedAt: Long?,
        extras: String?
    ) {
        // An unknown sessionId returns silently instead of updating no rows.
        if (!doesSessionExist(context, sessionId)) return

        val sessionContentUri = WfxLogContentProvider.getSessionContentUri(context)
        val selection = "id = ?"
        val selectionArgs = arrayOf(sessionId)
        val contentResolver = context.contentResolver
        val values = ContentValues().apply {
            // A null endedAt or extras is stored as NULL. Both columns are always written, so a
            // null argument clears any earlier value.
            put("endedAt", endedAt)
            put("extras", extras)
        }
        contentResolver.update(sessionContentUri, values, selection, selectionArgs)
    }


    private fun createContentValuesForSession(session: WfxLogSession): ContentValues {
        return ContentValues().apply {
            put("id", session.id)
            put("createdAt", session.createdAt)
            put("endedAt", session.endedAt)
            put("extras", session.extras)
            put("sdkVersion", session.sdkVersion)
            put("appVersion", session.appVersion)
        }
    }

    private fun createContentValues(entry: WfxLogEntry): ContentValues {
        return ContentValues().apply {
            put("id", entry.id)
            put("sessionId", entry.sessionId)
            put("timestamp", entry.timestamp)
            put("type", entry.type)
            put("subType", entry.subType)
            put("sdk", entry.sdk)
            put("title", entry.title)
            put("subTitle", entry.subTitle)
            put("message", entry.message)
            put("extras", entry.extras)
        }
    }

    private fun getWfxLogEntry(cursor: Cursor): WfxLogEntry {
        val id = cursor.getString(cursor.getColumnIndex("id"))
        val sessionId = cursor.getString(cursor.getColumnIndex("sessionId"))
        val timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
        val type = cursor.getString(cursor.getColumnIndex("type"))
        val subType = cursor.getString(cursor.getColumnIndex("subType"))
        val sdk = cursor.getString(cursor.getColumnIndex("sdk"))
        val title = cursor.getString(cursor.getColumnIndex("title"))
        val subTitle = cursor.getString(cursor.getColumnIndex("subTitle"))
        val message = cursor.getString(cursor.getColumnIndex("message"))
        val extras = cursor.getString(cursor.getColumnIndex("extras"))

        return WfxLogEntry(id, sessionId, timestamp, type, subType, sdk, title, subTitle, message, extras)
    }

    private fun getWfxLogSession(cursor: Cursor): WfxLogSession {
        val id = cursor.getString(cursor.getColumnIndex("id"))
        val createdAt = cursor.getLong(cursor.getColumnIndex("createdAt"))
        // A NULL endedAt in the row reads back as 0 here, so an unfinished session cannot be told
        // apart from one that ended at time 0.
        val endedAt = cursor.getLong(cursor.getColumnIndex("endedAt"))
        val extras = cursor.getString(cursor.getColumnIndex("extras"))
        val sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"))
        val appVersion = cursor.getString(cursor.getColumnIndex("appVersion"))

        return WfxLogSession(id, createdAt, endedAt, extras, sdkVersion, appVersion)
    }

    @JvmStatic
    fun getLogDbPath(context: Context?): String {
        // The database file sits in the app's internal files directory.
        return context?.filesDir?.path + "/WfxLogs.db"
    }

    fun getLogCount(context: Context) : Int {
        val logsContentUri = WfxLogContentProvider.getLogsContentUri(context)
        return getRowCount(logsContentUri, context)
    }

    fun getSessionCount(context: Context) : Int {
        val sessionUri = WfxLogContentProvider.getSessionContentUri(context)
        return getRowCount(sessionUri, context)
    }

    private fun doesSessionExist(context: Context, sessionId: String) : Boolean {
        val uri = WfxLogContentProvider.getSessionContentUri(context)
        val selection = "id = ?"
        val selectionArgs = arrayOf(sessionId)
        val cursor = context.contentResolver.query(uri, null, selection, selectionArgs, null)
        var valueExists = false

        cursor?.let {
            // One matching row is enough. A null cursor counts as absent.
            if(it.moveToFirst()) valueExists = true
            it.close()
        }

        return valueExists
    }

    private fun getRowCount(uri: Uri, context: Context) : Int {
        // This projection makes the query return a single aggregate row, not the rows themselves.
        val projection = arrayOf("count(*)")
        val cursor = context.contentResolver.query(uri, projection, null, null, null)

        // Returning from inside use still closes the cursor. A null cursor or a result with no row
        // counts as 0.
        cursor?.use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
        }
        return 0
    }

    fun deleteOldestSession(context: Context) {
        val projection = arrayOf("id")
        val uri = WfxLogContentProvider.getSessionContentUri(context).buildUpon()
            .appendQueryParameter("limit", "1")
            .build()

        // Ascending createdAt with limit 1 picks the earliest session created. Only that session
        // row is deleted here, by id.
        val cursor = context.contentResolver.query(uri, projection, null, null, "createdAt ASC")
        cursor?.use { sessionCursor ->
            if (sessionCursor.moveToFirst()) {
                val oldestSessionId = sessionCursor.getString(0)
                context.contentResolver.delete(WfxLogContentProvider.getSessionContentUri(context), "id = ?", arrayOf(oldestSessionId))
            }
        }
    }

    fun deleteAllLogs(context: Context) :Boolean {
        val resolver = context.contentResolver
        val sessionUri = WfxLogContentProvider.getSessionContentUri(context) ?: return false
        val logsUri = WfxLogContentProvider.getLogsContentUri(context) ?: return false

        // Log rows are deleted before their sessions.
        val logRowsDeleted = resolver.delete(logsUri, null, null)
        val sessionRowsDeleted = resolver.delete(sessionUri, null, null)

        Log.d("LogUtils", "Deleted Rows for logs: $logRowsDeleted")
        Log.d("LogUtils", "Deleted Rows for sessions: $sessionRowsDeleted")

        // This is true only when both tables lost at least one row. Clearing tables that are
        // already empty returns false.
        return logRowsDeleted > 0 && sessionRowsDeleted > 0
    }
}
