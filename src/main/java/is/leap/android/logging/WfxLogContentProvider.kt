package `is`.leap.android.logging

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri

import `is`.leap.android.logging.db.WfxDbContract
import `is`.leap.android.logging.db.WfxDbContract.LIMIT
import `is`.leap.android.logging.db.WfxDbContract.LOGS
import `is`.leap.android.logging.db.WfxDbContract.OFFSET
import `is`.leap.android.logging.db.WfxDbContract.SESSION
import `is`.leap.android.logging.db.WfxLogDbHelper

/**
 * A [ContentProvider] that manages logs for the Wfx Logging system.
 * This provider interacts with a SQLite database to store, retrieve, update,
 * and delete log entries and sessions.
 */
class WfxLogContentProvider : ContentProvider() {
    /**
     * The database helper instance used to access and manage the log data.
     */
    private var dbHelper: WfxLogDbHelper? = null


    /**
     * Called when the provider is started. Initializes the database helper.
     *
     * @return `true` if the provider was successfully created, `false` otherwise.
     */
    override fun onCreate(): Boolean {
        // Without a context no helper is built, so every operation then ends in null or 0 through
        // its null-safe calls.
        if (context == null) return false
        // SQLiteOpenHelper defers opening the file until the first readable or writable access, so
        // creation does no disk work.
        dbHelper = WfxLogDbHelper(context)
        return true
    }

    /**
     * Queries the content provider for log entries or sessions.
     *
     * @param uri The URI to query.
     * @param projection The list of columns to put into the cursor. If `null`, all columns are included.
     * @param selection A selection criteria for filtering rows.
     * @param selectionArgs Arguments to replace placeholders in [selection].
     * @param sortOrder The sort order for the results (optional).
     * @return A [Cursor] containing the query results or `null` if the URI is unsupported.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // The matcher knows a path only after getLogsContentUri or getSessionContentUri has run in
        // this process. Until then every URI is NO_MATCH and the query returns null.
        return when (uriMatcher.match(uri)) {
            LOGS -> {
                // A non-numeric offset or limit throws NumberFormatException. A missing offset
                // defaults to 0 and a missing limit to 10.
                val offset = uri.getQueryParameter(OFFSET)?.toInt() ?: 0
                val limit = uri.getQueryParameter(LIMIT)?.toInt() ?: 10
                val safeOffset = if (offset < 0) 0 else offset
                // SQLite reads this as "offset,count". For example, offset=20 and limit=10 give
                // "20,10", which returns rows 21 to 30, and offset=-5 gives "0,10". The limit is
                // passed through unchanged.
                val limitString = "$safeOffset,${limit}"
                val database = dbHelper?.readableDatabase
                val cursor = database?.query(
                    WfxDbContract.WfxLogEntry.TABLE_NAME_LOG_ENTRY, projection, selection, selectionArgs, null, null, sortOrder,
                    limitString
                )
                // Lets the cursor's observers react when notifyChange is sent for this URI.
                cursor?.setNotificationUri(context?.contentResolver, uri)
                cursor
            }

            SESSION -> {
                val database = dbHelper?.readableDatabase
                // Sessions are not paged, and the offset and limit parameters are not read here.
                val cursor = database?.query(
                    WfxDbContract.WfxLogSession.TABLE_NAME_LOG_SESSION, projection, selection, selectionArgs, null, null, sortOrder
                )
                cursor?.setNotificationUri(context?.contentResolver, uri)
                cursor
            }

            else -> null
        }
    }

    /**
     * Inserts a new log entry or session into the database.
     * A session whose id already exists is not inserted again.
     *
     * @param uri The URI where the new entry should be inserted.
     * @param values A [ContentValues] object containing the new entry data.
     * @return The URI of the newly inserted row, or `null` if the insertion failed.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (values == null) return null
        return when (uriMatcher.match(uri)) {
            LOGS -> {
                val database = dbHelper?.writableDatabase
                // SQLiteDatabase.insert reports failure as -1 instead of throwing. One such
                // failure is a sessionId with no stored session while foreign keys are on. A
                // missing helper is also mapped to -1.
                val id = database?.insert(WfxDbContract.WfxLogEntry.TABLE_NAME_LOG_ENTRY, null, values) ?: -1L
                // Observers are notified only when a row was actually written.
                if (id != -1L) {
                    context?.contentResolver?.notifyChange(uri, null)
                    ContentUris.withAppendedId(uri, id)
                } else null
            }

            SESSION -> {
                val database = dbHelper?.writableDatabase
                val sessionId = values.getAsString(WfxDbContract.WfxLogSession.COLUMN_ID)
                // This return exits insert itself, so a repeated session id yields null and sends
                // no change notification.
                if (isSessionAlreadyCreated(sessionId)) return null
                val id = database?.insert(WfxDbContract.WfxLogSession.TABLE_NAME_LOG_SESSION, null, values) ?: -1L
                if (id != -1L) {
                    context?.contentResolver?.notifyChange(uri, null)
                    ContentUris.withAppendedId(uri, id)
                } else null
            }

            else -> null
        }
    }

    /**
     * Checks whether a session with the given id is already stored.
     *
     * @param sessionId The id of the session to look up.
     * @return `true` if a session with a non-empty matching id exists, `false` otherwise.
     */
    private fun isSessionAlreadyCreated(sessionId: String): Boolean {
        if (dbHelper == null) return false
        val database = dbHelper!!.readableDatabase
        val columnsToReturn = arrayOf(WfxDbContract.WfxLogSession.COLUMN_ID)
        val selectionArgs = arrayOf(sessionId)
        val selection = "${WfxDbContract.WfxLogSession.COLUMN_ID}=?"
        var storedSessionId: String? = null
        val cursor = database.query(
            WfxDbContract.WfxLogSession.TABLE_NAME_LOG_SESSION,
            columnsToReturn,
            selection,
            selectionArgs,
            null,
            null,
            null
        )
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(WfxDbContract.WfxLogSession.COLUMN_ID)
                // The cursor is closed on this early return as well as on the normal path below.
                if (columnIndex < 0) {
                    cursor.close()
                    return false
                }
                storedSessionId = cursor.getString(columnIndex)
            }
            cursor.close()
        }
        // Only a non-empty stored id counts as existing. No row, a missing column, or a null or
        // empty value all give false.
        return !storedSessionId.isNullOrEmpty()
    }


    /**
     * Updates existing sessions in the database.
     *
     * @param uri The URI of the entry to update.
     * @param values A [ContentValues] object containing the updated data.
     * @param selection Optional criteria for which rows to update.
     * @param selectionArgs Optional arguments for the [selection].
     * @return The number of rows updated.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        // Only sessions can be updated. The logs path and unknown URIs return 0 and send no
        // notification.
        return when (uriMatcher.match(uri)) {
            SESSION -> {
                val database = dbHelper?.writableDatabase
                val rowsUpdated = database?.update(WfxDbContract.WfxLogSession.TABLE_NAME_LOG_SESSION, values, selection, selectionArgs)
                // The notification is sent even when no row matched.
                context?.contentResolver?.notifyChange(uri, null)
                rowsUpdated ?: 0
            }

            else -> 0
        }
    }

    /**
     * Deletes one or more rows from the database.
     *
     * @param uri The URI of the rows to delete.
     * @param selection Optional criteria for which rows to delete.
     * @param selectionArgs Optional arguments for the [selection].
     * @return The number of rows deleted.
     * @throws IllegalArgumentException if the URI is unsupported.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val database = dbHelper?.writableDatabase
        // Unlike the other operations, delete throws on an unknown URI, and it does so before any
        // notification. Deleting a session also removes its log entries through the cascade, but
        // only while foreign keys are enabled.
        val rowsDeleted = when (uriMatcher.match(uri)) {
            LOGS -> database?.delete(WfxDbContract.WfxLogEntry.TABLE_NAME_LOG_ENTRY, selection, selectionArgs) ?: 0
            SESSION -> database?.delete(WfxDbContract.WfxLogSession.TABLE_NAME_LOG_SESSION, selection, selectionArgs) ?: 0
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
        // The notification is sent even when zero rows were deleted.
        context?.contentResolver?.notifyChange(uri, null)
        return rowsDeleted
    }

    /**
     * Returns the MIME type of the data at the specified URI.
     *
     * @param uri The URI to check.
     * @return Always returns `null`.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Singleton object to initialize the UriMatcher and content URIs for the provider.
     */
    companion object {

        /**
         * Content URI for accessing log entries.
         */
        private var LOGS_CONTENT_URI: Uri? = null
        private var SESSION_CONTENT_URI: Uri? = null

        /**
         * The [UriMatcher] used to match URIs to specific operations.
         */
        private var uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        /**
         * The first call in a process builds and caches the URI and registers its path with the
         * matcher. Later calls neither reparse the URI nor add the path twice. This call is what
         * makes SESSION URIs match.
         */
        fun getSessionContentUri(context: Context): Uri {
            if (SESSION_CONTENT_URI != null) return SESSION_CONTENT_URI!!
            val contentAuthority = getContentAuthority(context)
            SESSION_CONTENT_URI = Uri.parse("${ContentResolver.SCHEME_CONTENT}://$contentAuthority/${WfxDbContract.PATH_SESSION}")
            uriMatcher.addURI(contentAuthority, WfxDbContract.PATH_SESSION, SESSION)
            return SESSION_CONTENT_URI!!
        }

        /**
         * Returns the [Uri] for accessing log entries in the content provider.
         * This method constructs the URI based on the content authority and the path.
         *
         * @param context The application's context, used to get the package name.
         * @return The [Uri] for accessing log entries.
         */
        fun getLogsContentUri(context: Context): Uri {
            // This uses the same caching as getSessionContentUri, and this call is what makes LOGS
            // URIs match.
            if (LOGS_CONTENT_URI != null) return LOGS_CONTENT_URI!!
            val contentAuthority = getContentAuthority(context)
            LOGS_CONTENT_URI = Uri.parse("${ContentResolver.SCHEME_CONTENT}://$contentAuthority/${WfxDbContract.PATH_LOGS}")
            uriMatcher.addURI(contentAuthority, WfxDbContract.PATH_LOGS, LOGS)
            return LOGS_CONTENT_URI!!
        }

        /**
         * Returns the authority for the content provider.
         * This method retrieves the package name of the app and constructs the authority.
         *
         * @return The authority string used for the content provider.
         */
        private fun getContentAuthority(context: Context): String {
            // The resolver routes by authority, so this string must equal the provider's declared
            // authority. For example, package "com.example.app" gives
            // "com.example.app.WfxLogContentProvider".
            val packageName = context.packageName
            return "$packageName.WfxLogContentProvider"
        }
    }
}
