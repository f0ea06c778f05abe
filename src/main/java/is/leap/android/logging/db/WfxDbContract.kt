/*
 * Holds the shared names for the log store: URI paths and matcher codes, paging query parameters,
 * ready-made ORDER BY clauses, and table and column names with their CREATE TABLE statements. The
 * content provider builds and matches URIs from these values, and the database helper runs both
 * statements.
 */
package `is`.leap.android.logging.db

import android.provider.BaseColumns

object WfxDbContract {

    const val PATH_LOGS = "logs"
    const val PATH_SESSION = "session"

    // UriMatcher codes
    const val LOGS = 100
    /**
     * Each path is registered with its own code, so the two codes must stay distinct.
     */
    const val SESSION = 200

    /**
     * These are raw ORDER BY text, so the column names in them must match the columns declared
     * below.
     */
    const val SORT_BY_DESC_TIMESTAMP = "timestamp DESC"
    const val SORT_BY_ASC_TIMESTAMP = "timestamp ASC"
    const val SORT_BY_ASC_CREATED_AT = "createdAt ASC"

    // URL query Parameters
    const val LIMIT = "limit"
    /**
     * Paging applies only to logs: "offset=20&limit=5" becomes the limit clause "20,5", and
     * missing values default to 0 and 10.
     */
    const val OFFSET = "offset"

    const val SORT_ASC = "ASC"
    const val SORT_DESC = "DESC"

    object WfxLogSession : BaseColumns {
        const val TABLE_NAME_LOG_SESSION = "WfxLogSession"

        const val COLUMN_ID = "id"
        const val COLUMN_CREATED_AT = "createdAt"
        const val COLUMN_ENDED_AT = "endedAt"
        const val COLUMN_EXTRAS = "extras"
        const val COLUMN_SDK_VERSION = "sdkVersion"
        const val COLUMN_APP_VERSION = "appVersion"

        /**
         * Because id is the primary key, inserting a repeated session id fails.
         */
        val CREATE_LOG_SESSION_TABLE = "CREATE TABLE ${TABLE_NAME_LOG_SESSION} (\n" +
                "    ${COLUMN_ID} TEXT NOT NULL PRIMARY KEY,\n" +
                "    ${COLUMN_CREATED_AT} INTEGER NOT NULL,\n" +
                "    ${COLUMN_ENDED_AT} INTEGER,\n" +
                "    ${COLUMN_EXTRAS} TEXT,\n" +
                "    ${COLUMN_SDK_VERSION} TEXT,\n" +
                "    ${COLUMN_APP_VERSION} TEXT\n" +
                ");"
    }

    object WfxLogEntry : BaseColumns {
        const val TABLE_NAME_LOG_ENTRY = "WfxLogEntry"

        const val COLUMN_ID = "id"
        const val COLUMN_SESSION_ID = "sessionId"
        const val COLUMN_TIMESTAMP = "timestamp"
        const val COLUMN_TYPE = "type"
        const val COLUMN_SUBTYPE = "subType"
        const val COLUMN_SDK = "sdk"
        const val COLUMN_TITLE = "title"
        const val COLUMN_SUB_TITLE = "subTitle"
        const val COLUMN_MESSAGE = "message"
        const val COLUMN_EXTRAS = "extras"

        val CREATE_LOG_ENTRY_TABLE = "CREATE TABLE ${TABLE_NAME_LOG_ENTRY} (\n" +
                "    ${COLUMN_ID} TEXT NOT NULL,\n" +
                "    ${COLUMN_SESSION_ID} TEXT NOT NULL,\n" +
                "    ${COLUMN_TIMESTAMP} INTEGER NOT NULL,\n" +
                "    ${COLUMN_TYPE} TEXT,\n" +
                "    ${COLUMN_SUBTYPE} TEXT,\n" +
                "    ${COLUMN_SDK} TEXT,\n" +
                "    ${COLUMN_TITLE} TEXT,\n" +
                "    ${COLUMN_SUB_TITLE} TEXT,\n" +
                "    ${COLUMN_MESSAGE} TEXT,\n" +
                "    ${COLUMN_EXTRAS} TEXT,\n" +
                "    FOREIGN KEY (${COLUMN_SESSION_ID}) REFERENCES ${WfxLogSession.TABLE_NAME_LOG_SESSION}(${WfxLogSession.COLUMN_ID}) ON DELETE CASCADE\n" +
                ");"
    }

}
