package `is`.leap.android.logging.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import `is`.leap.android.logging.LogUtils

/**
 * A helper class to manage SQLite database creation and version management.
 * Extends [SQLiteOpenHelper] and provides methods to create and upgrade the database schema.
 *
 * @param context The [Context] used to access application-specific resources and the filesystem.
 */
class WfxLogDbHelper(context: Context?) : SQLiteOpenHelper(
    context,
    LogUtils.getLogDbPath(context),
    null,
    DATABASE_VERSION
) {

    companion object {
        /**
         * The name of the SQLite database.
         */
        const val DATABASE_NAME = "WfxLogs.db"

        /**
         * The version of the database schema. Increment this value when making schema changes.
         */
        private const val DATABASE_VERSION = 1
    }

    /**
     * Called when the database is created for the first time. Executes the SQL statements to create the
     * log entry and session tables.
     *
     * @param db The [SQLiteDatabase] instance.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The entry table is created before the session table it references. SQLite checks foreign
        // keys only when rows change, so this order is accepted.
        db.execSQL(WfxDbContract.WfxLogEntry.CREATE_LOG_ENTRY_TABLE)
        db.execSQL(WfxDbContract.WfxLogSession.CREATE_LOG_SESSION_TABLE)
    }

    /**
     * Called when the database is opened. Enables foreign key constraints.
     *
     * @param db The [SQLiteDatabase] instance.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        // foreign_keys is off by default and applies per connection, so it is set on every open.
        // Without it, the cascade and the session check on entries do not run.
        db?.execSQL("PRAGMA foreign_keys=ON")
    }

    /**
     * Called when the database version is changed. No migrations are performed.
     *
     * @param db The [SQLiteDatabase] instance.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }


}
