/*
 * Holds compile-time string labels: two SDK identifiers in the companion object, plus nested
 * objects that each define a TYPE string, with PublicMethod adding sub-type strings.
 */
package `is`.leap.android.core.logging

class LogConstants {

    /**
     * Companion members are reached as LogConstants.CORE_SDK with no instance; nested-object
     * members need their object name, as in LogConstants.Network.TYPE.
     */
    companion object{
        const val CORE_SDK = "CORE"
        const val AUI_SDK = "DAP"
    }

    object Network {
        const val TYPE = "Network"
    }

    object PublicMethod {
        const val TYPE = "Public"

        /**
         * Being const val, each value is inlined where it is used, so callers must be recompiled
         * to see a change.
         */
        const val SUB_TYPE_START = "start"
        const val SUB_TYPE_START_PROJECT = "startProject"
        const val SUB_TYPE_EMBED_PROJECT = "embedProject"
        const val SUB_TYPE_LEAP_EVENT_CALLBACKS = "setLeapEventCallbacks"
        const val SUB_TYPE_LEAP_ELEMENT_ACTION_CALLBACKS = "addLeapElementActionCallbacks"
        const val SUB_TYPE_SET_UNIQUE_USER_ID = "setUniqueUserId"
        const val SUB_TYPE_ENABLE_WEB = "enableWeb"
        const val SUB_TYPE_UPDATE_WEB_VIEW_SCALE = "updateWebViewScale"
        const val SUB_TYPE_DISABLE = "disable"
        const val SUB_TYPE_LOGOUT = "logout"
        const val SUB_TYPE_SET_APP_LOCALE = "setAppLocale"
        const val SUB_TYPE_FLUSH = "flush"
        const val SUB_TYPE_OFFLINE_SYNC = "offlineSync"
        const val SUB_TYPE_API_KEY = "apiKey"
        const val SUB_TYPE_SELF_HOSTING = "selfHosting"
    }
}
