/*
 * Persists SDK values in two private SharedPreferences files: one for the API key, unique id and
 * last saved log id, and a separate one for developer-mode settings. A single instance is created
 * by init and returned by getInstance, which throws until init has run. Each property getter reads
 * with a default of null or false, and returns that default if the read throws. Each setter opens
 * its own editor and commits it with apply. Storing a null string removes the key, so the next
 * read returns null again.
 */
package `is`.leap.android.creator.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The constructor is private, so init is the only way to create an instance; the Context is used
 * only to open the two preference files.
 */
class LeapCreatorSharedPref private constructor(mContext: Context) {
    private val sharedPreferences: SharedPreferences =
        mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val devModeSharedPreferences: SharedPreferences =
        mContext.getSharedPreferences(DEV_MODE_SHARED_PREF_NAME, Context.MODE_PRIVATE)

    private fun save(editor: SharedPreferences.Editor, key: String, value: String?) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after a set sees the new value.
        editor.putString(key, value).apply()
    }

    private fun save(editor: SharedPreferences.Editor, key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    private fun readString(
        pref: SharedPreferences,
        key: String,
        defaultValue: String?
    ): String? {
        // Any exception from getString, such as a ClassCastException when the key holds another
        // type, yields defaultValue instead.
        return try {
            pref.getString(key, defaultValue)
        } catch (e: Exception) {
            defaultValue
        }
    }

    private fun readBoolean(pref: SharedPreferences, key: String, defaultValue: Boolean): Boolean {
        return try {
            pref.getBoolean(key, defaultValue)
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * Stored in the general file, not the developer-mode file, so clearing one file leaves values
     * in the other.
     */
    var lastSavedLogId: String?
        get() = readString(sharedPreferences, LAST_SAVED_LOG_ID_KEY, null)
        set(sessionLogId) {
            val editor = sharedPreferences.edit()

            save(editor, LAST_SAVED_LOG_ID_KEY, sessionLogId)
        }

    var apiKey: String?
        get() = readString(sharedPreferences, LEAP_API_KEY, null)
        set(apiKey) {
            val editor = sharedPreferences.edit()

            save(editor, LEAP_API_KEY, apiKey)
        }

    var leapUID: String?
        get() = readString(sharedPreferences, LEAP_UNIQUE_ID, null)
        set(uniqueId) {
            val editor = sharedPreferences.edit()

            save(editor, LEAP_UNIQUE_ID, uniqueId)
        }

    var devModeApiKey: String?
        get() = readString(devModeSharedPreferences, DEV_MODE_LEAP_API_KEY, null)
        set(devModeApiKey) {
            val editor = devModeSharedPreferences.edit()

            save(editor, DEV_MODE_LEAP_API_KEY, devModeApiKey)
        }

    var devModeBaseUrl: String?
        get() = readString(devModeSharedPreferences, DEV_MODE_LEAP_BASE_URL, null)
        set(devModeBaseUrl) {
            val editor = devModeSharedPreferences.edit()

            save(editor, DEV_MODE_LEAP_BASE_URL, devModeBaseUrl)
        }

    var devModeJsUrl: String?
        get() = readString(devModeSharedPreferences, DEV_MODE_LEAP_JS_URL, null)
        set(devModeJsUrl) {
            val editor = devModeSharedPreferences.edit()

            save(editor, DEV_MODE_LEAP_JS_URL, devModeJsUrl)
        }

    var devModeEmbedProjectId: String?
        get() = readString(devModeSharedPreferences, DEV_MODE_EMBED_PROJECT_ID, null)
        set(devModeEmbedProjectId) {
            val editor = devModeSharedPreferences.edit()

            save(editor, DEV_MODE_EMBED_PROJECT_ID, devModeEmbedProjectId)
        }

    /**
     * Reads false when the key was never written; LeapCreatorCache loads it in setAppDetails and
     * writes it when developer mode is enabled or disabled.
     */
    var isDeveloperModeEnabled: Boolean
        get() = readBoolean(devModeSharedPreferences, DEV_MODE_ENABLED_KEY, false)
        set(developerModeEnabled) {
            val editor = devModeSharedPreferences.edit()

            save(editor, DEV_MODE_ENABLED_KEY, developerModeEnabled)
        }

    var isDynamicJSEnabled: Boolean
        get() = readBoolean(devModeSharedPreferences, DEV_MODE_ENABLED_DYNAMIC_JS_KEY, false)
        set(dynamicJSEnabled) {
            val editor = devModeSharedPreferences.edit()

            save(editor, DEV_MODE_ENABLED_DYNAMIC_JS_KEY, dynamicJSEnabled)
        }

    /**
     * Holds the JSON text that LeapCreatorCache merges custom developer properties into; null when
     * nothing has been saved.
     */
    var devModeCustomProperties: String?
        get() = readString(devModeSharedPreferences, DEV_MODE_CUSTOM_PROPERTIES, null)
        set(devCustomProperties) {
            val editor = devModeSharedPreferences.edit()

            save(editor, DEV_MODE_CUSTOM_PROPERTIES, devCustomProperties)
        }

    companion object {
        private var instance: LeapCreatorSharedPref? = null

        private const val SHARED_PREFERENCES_NAME = "leap_creator_shared_pref"

        private const val LEAP_API_KEY = "leap_api_key"
        private const val LEAP_UNIQUE_ID = "leap_unique_id"

        private const val LAST_SAVED_LOG_ID_KEY = "last_saved_log_id"

        private const val DEV_MODE_SHARED_PREF_NAME = "leap_dev_mode_shared_pref"

        private const val DEV_MODE_LEAP_API_KEY = "dev_mode_leap_api_key"

        private const val DEV_MODE_LEAP_BASE_URL = "dev_mode_base_url"

        private const val DEV_MODE_LEAP_JS_URL = "dev_mode_js_url"

        private const val DEV_MODE_EMBED_PROJECT_ID = "dev_mode_embed_project_id"

        private const val DEV_MODE_ENABLED_KEY = "dev_mode_enabled"

        private const val DEV_MODE_ENABLED_DYNAMIC_JS_KEY = "dev_mode_dynamic_js_enabled"

        private const val DEV_MODE_CUSTOM_PROPERTIES = "dev_mode_custom_properties"

        /**
         * Only the first call creates the instance; later calls, even with a different Context,
         * change nothing.
         */
        @JvmStatic
        @Synchronized
        fun init(mContext: Context) {
            if (instance == null) {
                instance = LeapCreatorSharedPref(mContext)
            }
        }

        /**
         * The return type is nullable, but the function never returns null: it throws when init
         * has not run.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): LeapCreatorSharedPref? {
            return instance ?: throw RuntimeException("Make sure to call init at-least once.")
        }
    }
}
