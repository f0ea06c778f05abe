/*
 * A ContentProvider that exposes two SQLite tables, WfxLogEntry and WfxLogSession, through content
 * URIs built from the app's package name. The companion getters build each URI and register it
 * with one shared static UriMatcher, so a path is recognized only after its getter has run in this
 * process. Before that, query and insert return null, update returns 0 and delete throws. Matched
 * inserts, updates and deletes notify the content resolver, so cursors tagged with
 * setNotificationUri see the changes.
 */
package `is`.leap.android.logging

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri

import `is`.leap.android.logging.db.WfxLogDbHelper

class WfxLogContentProvider : ContentProvider() {
    /**
     * Set in onCreate. Most accesses use safe calls, so a missing helper yields null or 0, but
     * isSessionAlreadyCreated asserts it is non-null.
     */
    private var dbHelper: WfxLogDbHelper? = null

    override fun onCreate(): Boolean {
        dbHelper = WfxLogDbHelper(context)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {

        val cursor: Cursor?

        when (uriMatcher.match(uri)) {
            LOG_CODE -> {
                // A parameter that is not a number makes toInt throw NumberFormatException. With
                // no parameters the clause is "0,10"; with offset=-5&limit=3 the offset is clamped
                // and the clause is "0,3". Only the offset is clamped, not the limit.
                val offset = uri.getQueryParameter("offset")?.toInt() ?: 0
                val limit = uri.getQueryParameter("limit")?.toInt() ?: 10
                // SQL LIMIT clause in the form "offset,limit"
                val limitClause = StringBuilder()
                    .append(if (offset < 0) 0 else offset)
                    .append(',')
                    .append(limit)
                    .toString()
                cursor =
                    dbHelper?.readableDatabase?.query(
                        "WfxLogEntry",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder,
                        limitClause
                    )
                // Ties the cursor to this URI, so the notifyChange calls in insert and delete
                // reach observers of this cursor.
                cursor?.setNotificationUri(context?.contentResolver, uri)
            }
            // Session queries are not paged and return every row that matches.
            SESSION_CODE -> {
                cursor =
                    dbHelper?.readableDatabase?.query(
                        "WfxLogSession",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                    )

                cursor?.setNotificationUri(context?.contentResolver, uri)
            }
            else -> {
                cursor = null
            }
        }

        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id: Long
        when (uriMatcher.match(uri)) {
            LOG_CODE -> {
                val db = dbHelper?.writableDatabase
                // A failed insert and a null helper both give -1, which falls through to the final
                // return null.
                id = db?.insert("WfxLogEntry", null, values) ?: -1L

                if (id != -1L) {
                    context?.contentResolver?.notifyChange(uri, null)
                    return ContentUris.withAppendedId(uri, id)
                }
            }
            SESSION_CODE -> {
                val db = dbHelper?.writableDatabase
                // The values must contain an "id" string. If values or the id is null, the
                // assertion throws NullPointerException.
                val session = values!!.getAsString("id")
                // A duplicate id returns null without writing, the same result as a failed insert.
                if(isSessionAlreadyCreated(session!!)){
                    return null
                }else {
                    id = db?.insert("WfxLogSession", null, values) ?: -1L
                    if (id != -1L) {
                        context?.contentResolver?.notifyChange(uri, null)
                        return ContentUris.withAppendedId(uri, id)
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns true only when a row with this id exists and its id column is non-empty. The cursor
     * is closed before the result is returned.
     */
    private fun isSessionAlreadyCreated(session: String): Boolean{
        var sessionId: String? = null
        val cursor = dbHelper!!.readableDatabase
            .query(
                "WfxLogSession",
                arrayOf("id"),
                "id=?",
                arrayOf(session), null, null, null
            )
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sessionId =
                    cursor.getString(cursor.getColumnIndex("id"))
            }
            cursor.close()
        }
        if(sessionId.isNullOrEmpty()){
            return false
        }
        return true
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        var updatedRows = 0

        when (uriMatcher.match(uri)) {
            // Only the session URI can be updated. For the logs URI this returns 0 and sends no
            // notification.
            SESSION_CODE -> {
                val db = dbHelper?.writableDatabase
                updatedRows =
                    db?.update("WfxLogSession", values, selection, selectionArgs) ?: 0
                // Observers are notified even when no rows changed.
                context?.contentResolver?.notifyChange(uri, null)

            }
        }
        return updatedRows
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {

        // The writable database is opened before the URI is matched, so an unsupported URI still
        // opens it before throwing.
        val db = dbHelper?.writableDatabase
        val rowsDeleted: Int = when (uriMatcher.match(uri)) {
            LOG_CODE -> db?.delete("WfxLogEntry", selection, selectionArgs) ?: 0
            SESSION_CODE -> db?.delete("WfxLogSession", selection, selectionArgs) ?: 0
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
        context?.contentResolver?.notifyChange(uri, null)
        return rowsDeleted
    }

    override fun getType(uri: Uri): String? {
        // Returns null for every URI, because no MIME types are declared.
        return null
    }

    companion object {
        private const val LOG_CODE = 100
        private const val SESSION_CODE = 200

        /**
         * Shared by all provider instances. Entries are added only by the two content URI getters
         * below.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        private fun getContentAuthority(context: Context): String {
            return "${context.packageName}.WfxLogContentProvider"
        }

        private var LOGS_CONTENT_URI: Uri? = null

        // The URI is registered with the matcher the first time it is requested
        fun getLogsContentUri(context: Context): Uri {

            // The cached URI means addURI runs at most once for this path.
            if (LOGS_CONTENT_URI != null) {
                return LOGS_CONTENT_URI!!
            }

            val authority = getContentAuthority(context)

            LOGS_CONTENT_URI = Uri.parse("content://$authority/logs")
            uriMatcher.addURI(authority, "logs", LOG_CODE)

            return LOGS_CONTENT_URI!!
        }

        private var SESSION_CONTENT_URI: Uri? = null
        fun getSessionContentUri(context: Context): Uri {

            if (SESSION_CONTENT_URI != null) {
                return SESSION_CONTENT_URI!!
            }

            val authority = getContentAuthority(context)

            SESSION_CONTENT_URI = Uri.parse("content://$authority/session")
            uriMatcher.addURI(authority, "session", SESSION_CODE)

            return SESSION_CONTENT_URI!!
        }
    }
}
