/*
 * Reads state that is persisted in three SharedPreferences files and turns it into creator-side
 * views. These views cover user properties, per-project termination and trigger status, the
 * log-recording flag, the user id and the app locale. Project lookups parse a JSON blob stored
 * under a key starting with "userState". They pick the entry for the current user id, or the first
 * user when that id has no entry. The preference files are opened lazily on first use.
 * getProjectList runs on a dedicated background thread, while the other accessors run on the
 * caller's thread.
 */
package `is`.leap.android.creator.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.model.debug.UserProperty
import `is`.leap.android.creator.model.debug.coreConfig.ProjectInfo
import `is`.leap.android.creator.model.debug.coreConfig.TerminationFrequency
import `is`.leap.android.creator.utils.AppUtils

import java.util.ArrayList
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

internal class LeapCoreData(context : Context) {

    /**
     * This file holds the user id, the locale, the log-recording flag and the userState blobs read
     * below.
     */
    private val coreSharedPref: SharedPreferences by lazy {
        context.getSharedPreferences("leap_shared_pref", Context.MODE_PRIVATE)
    }
    private val userProfileSharedPref: SharedPreferences by lazy {
        context.getSharedPreferences(
            "leap_user_profile_shared_pref", Context.MODE_PRIVATE
        )
    }
    private val propertySharedPref : SharedPreferences by lazy{
        context.getSharedPreferences(
            "leap_property_shared_pref", Context.MODE_PRIVATE
        )
    }
    /**
     * The thread starts at construction. getProjectList posts to its Looper, so that callback runs
     * on this thread rather than the caller's.
     */
    private val backgroundHandler: Handler = run {
        val handlerThread = HandlerThread("LeapCoreDataThread")
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    private fun getBooleanCoreDataFromPrefs(key: String): Boolean {
        return coreSharedPref.getBoolean(key, false)
    }

    private fun setBooleanValueInCoreDataPrefs(key: String,value:Boolean){
        coreSharedPref.edit().putBoolean(key, value).apply()
    }

    private fun getStringCoreDataFromPrefs(key: String): String? {
        return coreSharedPref.getString(key, null)
    }

    /**
     * A missing key gives -1, and defaultPropertyList uses it unchanged, so for example a missing
     * sessionCount is reported as "-1".
     */
    private fun getLongPropertyFromPrefs(key: String): Long {
        return propertySharedPref.getLong(key, -1)
    }

    private fun getIntPropertyFromPrefs(key: String): Int {
        return propertySharedPref.getInt(key, -1)
    }

    private fun getStringPropertyFromPrefs(key: String) : String?{
        return propertySharedPref.getString(key, null)
    }

    /**
     * Returns the first String value whose key starts with "userState". If several keys match, the
     * winner depends on the map's iteration order.
     */
    private fun getUserState(): String? {
        if(coreSharedPref.all == null) return null
        for (entry in coreSharedPref.all) {
            val key = entry.key
            val userState = entry.value
            if(key.startsWith("userState") && userState != null && userState is String){
                return userState
            }
        }

        return null
    }

    // Uses the current user's state, or the first stored one when the current user has none
    private fun getUserData() : JSONObject?{
        // When no state is stored, the result is an empty object rather than null, so the callers'
        // optJSONObject chains just find nothing.
        val userState = getUserState() ?: return JSONObject()

        // JSONObject(String) throws JSONException when the stored text is not valid JSON, and the
        // exception is not caught here.
        val userStateObj = JSONObject(userState)
        val curLeapUserId = LeapCreatorInternal.getInstance().leapCoreData.leapUserIdFromCore
        val userStatesJsonObject = userStateObj.optJSONObject("userStates") ?: return JSONObject()
        val userDataJsonObj: JSONObject? = if (userStatesJsonObject.has(
                curLeapUserId
            )
        ) {
            userStatesJsonObject.optJSONObject(curLeapUserId)
        } else {
            // For example, with userStates {"u1":{…},"u2":{…}} and a current id of "u3", this
            // returns u1's object.
            val keys = userStatesJsonObject.keys()
            if (keys.hasNext()) {
                val firstKey = keys.next()
                userStatesJsonObject.optJSONObject(firstKey)
            } else {
                JSONObject()
            }
        }

        return userDataJsonObj
    }

    /**
     * Gives the amount of the key's quota that has been used: the initial value minus the current
     * value, or -1 if either is absent. For example, an initial perApp of 5 and a current value of
     * 3 give 2.
     */
    private fun getIntTerminationUsed(initialTerminationJson: JSONObject?, terminationStatusJson: JSONObject?, key: String): Int{
        val initialValue = initialTerminationJson?.optInt(key, -1) ?: -1
        if(initialValue == -1) return -1
        val currentValue = terminationStatusJson?.optInt(key, -1) ?: -1
        if(currentValue == -1) return -1
        return initialValue - currentValue
    }

    /**
     * Parsing and the callback both run on the background thread, so callers that touch views must
     * switch back to the main thread.
     */
    fun getProjectList(onProjectFetched: (List<ProjectInfo>) -> Unit) {
        backgroundHandler.post {
            val userData: JSONObject? = getUserData()
            onProjectFetched(getProjectWithInfo(userData))
        }
    }

    val customPropertyList: List<UserProperty>
        get() {
            // A missing key and unparsable JSON both yield an empty list.
            val userPropertyJson =
                getStringPropertyFromPrefs("leap_custom_user_properties")
                    ?: return ArrayList()

            return try {
                val userPropertyJo = JSONObject(userPropertyJson)
                return convertJSONObjectToUserProperties(userPropertyJo)
            } catch (e: JSONException) {
                ArrayList()
            }
        }
    val leapUserIdFromCore: String?
        get() {
            return getStringCoreDataFromPrefs("leap_id")
        }

    fun enableRecordingLogsInDb(isEnabled: Boolean) {
         setBooleanValueInCoreDataPrefs("should_record_logs_in_db", isEnabled)
    }

    /**
     * This is false until it has been set.
     */
    val isLogRecordingEnabled: Boolean
        get() = getBooleanCoreDataFromPrefs("should_record_logs_in_db")

    /**
     * The list is rebuilt on every read from the stored timestamps and counters, and every value
     * is stored as a string.
     */
    val defaultPropertyList: List<UserProperty>
        get() {
            val userProperties: MutableList<UserProperty> = ArrayList()
            val firstEventTimeStamp =
                getLongPropertyFromPrefs("timeElapsedSinceFirstSession")
            val currentTime = System.currentTimeMillis()
            // For example, now = 10000 and a stored value of 4000 give 6000 ms. A missing
            // timestamp (-1) gives now + 1.
            val timeDiffMillis = currentTime - firstEventTimeStamp
            val timeSpentSinceFirstSessionStarted = convertMillisToTime(timeDiffMillis)
            userProperties.add(
                UserProperty(
                    "timeElapsedSinceFirstSession",
                    "Long",
                    timeSpentSinceFirstSessionStarted
                )
            )

            val lastEventTimeStamp = getLongPropertyFromPrefs("timeElapsedSinceLastSession")
            val timeDiffForLastSession = System.currentTimeMillis() - lastEventTimeStamp
            val timeSpentSinceLastSessionStarted = convertMillisToTime(timeDiffForLastSession)
            userProperties.add(
                UserProperty(
                    "timeElapsedSinceLastSession",
                    "Long",
                    timeSpentSinceLastSessionStarted
                )
            )


            val deviceLanguage: String? = getStringPropertyFromPrefs("deviceLanguage")
            userProperties.add(
                UserProperty(
                    "deviceLanguage",
                    "String",
                    deviceLanguage.toString()
                )
            )

            val deviceLanguageCode: String? =
                getStringPropertyFromPrefs("deviceLanguageCode")
            userProperties.add(
                UserProperty(
                    "deviceLanguageCode",
                    "String",
                    deviceLanguageCode.toString()
                )
            )

            val sessionCount = getIntPropertyFromPrefs("sessionCount")
            userProperties.add(
                UserProperty(
                    "sessionCount",
                    "Int",
                    sessionCount.toString()
                )
            )

            val timeSpentOnAppInSession = getLongPropertyFromPrefs("totalTimeSpentOnAppInSession")
            // The stored total is multiplied by 1000, which treats it as seconds, unlike the
            // millisecond timestamps above. For example, 90 becomes 90000, and a missing value
            // becomes -1000.
            val totalTimeSpentOnAppInSession = convertMillisToTime(timeSpentOnAppInSession * 1000)
            userProperties.add(
                UserProperty(
                    "totalTimeSpentOnAppInSession",
                    "Long",
                    totalTimeSpentOnAppInSession
                )
            )

            val packageInfo = AppUtils.getPackageInfo(LeapCreatorInternal.getInstance().context)
            // Install and update dates are added only when package info is available.
            if (packageInfo != null) {
                val installDateInTimeStampInSec: String
                val installDate: Date = Date(packageInfo.firstInstallTime)
                installDateInTimeStampInSec = AppUtils.getTimestampInSec(installDate)
                userProperties.add(
                    UserProperty(
                        "firstInstall",
                        "Date",
                        installDateInTimeStampInSec
                    )
                )
                val lastUpdateDate = Date(packageInfo.lastUpdateTime)
                val lastUpdateDateTimeStampInSec: String = AppUtils.getTimestampInSec(lastUpdateDate)
                userProperties.add(
                    UserProperty(
                        "lastUpdate",
                        "Date",
                        lastUpdateDateTimeStampInSec
                    )
                )
            }

            return userProperties
        }

    val appLocaleFromCore: String?
        get() {
            return getStringCoreDataFromPrefs("client_app_locale")
        }

    /**
     * Takes the project's stored nSession value and, for non-assist projects only, its perApp
     * usage, then lets terminationFrequency produce the value. A null frequency gives null.
     */
    fun getPropertyValueOnDevice(isAssist: Boolean, id: String?, connectedProjectedSet : Set<String>?, terminationFrequency: TerminationFrequency?) : String? {
        val userData = getUserData()
        val projectsStatus = userData?.optJSONObject("projectsStatus")
        val projStatus = projectsStatus?.optJSONObject(id)
        val initialTerminationJson = projStatus?.optJSONObject("initialTerminationStatus")
        val terminationStatusJson = projStatus?.optJSONObject("terminationStatus")
        // nSession is read as stored, with -1 when missing, instead of as the
        // initial-minus-current difference used for perApp.
        val nSessionUsed = terminationStatusJson?.optInt("nSession", -1) ?: -1
        val perAppUsed: Int? = if(isAssist) null else getIntTerminationUsed(initialTerminationJson, terminationStatusJson, "perApp")
        val isTerminated = projStatus?.optBoolean("isTerminated") ?: false
        val terminatedByIcon = projStatus?.optBoolean("terminatedByIcon") ?: false
        // A project dismissed by dragging the icon counts as not terminated. For example,
        // isTerminated true and terminatedByIcon true pass false.
        return terminationFrequency?.getPropertyValueOnDevice(nSessionUsed, isTerminated && !terminatedByIcon, perAppUsed)
    }

    /**
     * Returns false when no status is stored for id.
     */
    fun isProjectDismissedByDraggingIcon(id: String?): Boolean{
        val userData = getUserData()
        val projectsStatus = userData?.optJSONObject("projectsStatus")
        val projStatus = projectsStatus?.optJSONObject(id)
        return projStatus?.optBoolean("terminatedByIcon") ?: false
    }

    /**
     * A null type or id returns false. Otherwise the result depends only on the project's
     * isFlowTriggered flag.
     */
    fun isTriggerCompletedOnDevice(type:String?, id: String?, connectedProjSet : Set<String>?): Boolean {
        if(id == null || type == null) return false
        val userData = getUserData()
        val projectsStatus = userData?.optJSONObject("projectsStatus")
        val projStatus = projectsStatus?.optJSONObject(id)
        return projStatus?.optBoolean("isFlowTriggered") ?: false
    }



}
