/*
 * Builds a JSON crash record: withBuilder makes a Builder and calls create, which copies the
 * Builder's fields and the given data string into a new JSONObject. Session, package and app
 * version come from LeapCreatorCache, the API key and current activity from LeapCreatorInternal,
 * and device details from Build.
 */
package `is`.leap.android.creator.model.crash

import android.os.Build
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.utils.AppUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

internal object ExceptionData {

    /**
     * Returns the current time as an ISO 8601 string to the second. Each call makes its own
     * SimpleDateFormat, so calls never share an instance of a class that is not thread-safe.
     */
    private fun getISO8601ForCurrentTimeStamp(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        // The trailing 'Z' marks UTC, so format in UTC
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    fun withBuilder(data: String?): JSONObject {
        return Builder(data)
            .create()
    }

    /**
     * All fields are evaluated in the constructor, so id and timestamp reflect when the Builder
     * was made, not when create runs.
     */
    internal class Builder internal constructor(private val data: String?) {

        private val id: String = UUID.randomUUID().toString()
        private val sessionId: String? = LeapCreatorCache.sessionId
        private val timestamp: String = getISO8601ForCurrentTimeStamp()
        private val leapCreatorSdkVersion: String = "2.2.4"
        private val packageName: String? = LeapCreatorCache.packageName
        private val appVersion: String? = LeapCreatorCache.appVersionName
        private val appVersionCode: String? = LeapCreatorCache.appVersionCode
        private val apiKey: String = LeapCreatorInternal.getAPIKey()
        private val osVersion: String = Build.VERSION.SDK_INT.toString()
        private val manufacturer: String = Build.MANUFACTURER
        private val product: String = Build.PRODUCT
        private val formFactor: String = AppUtils.getDeviceType(LeapCreatorInternal.getCurrentActivity())
        private val exceptionType: String = "CREATOR"

        /**
         * JSONObject.put with a null value removes the key, so a null sessionId, packageName,
         * appVersion, appVersionCode or data leaves that key out of the result.
         */
        fun create(): JSONObject {
            val jsonObject = JSONObject()
            // Any JSONException is swallowed, so the returned object may hold only the keys put
            // before the failure.
            try {
                jsonObject.put("id", id)
                jsonObject.put("sessionId", sessionId)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("leapCreatorSdkVersion", leapCreatorSdkVersion)
                jsonObject.put("packageName", packageName)
                jsonObject.put("appVersion", appVersion)
                jsonObject.put("appVersionCode", appVersionCode)
                jsonObject.put("apiKey", apiKey)
                jsonObject.put("osVersion", osVersion)
                jsonObject.put("manufacturer", manufacturer)
                jsonObject.put("product", product)
                jsonObject.put("formFactor", formFactor)
                jsonObject.put("exceptionType", exceptionType)
                jsonObject.put("data", data)
            } catch (ignored: JSONException) {
            }
            return jsonObject
        }
    }
}
