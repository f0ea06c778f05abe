/*
 * Builds crash events and recognizes them by the eventName "leap_crash". Each new event gets a
 * random UUID as its "id", which is the key AnalyticsQueue uses to store and remove it in prefs.
 * It also records the session, project and deployment details, device details and the exception
 * data.
 */
package `is`.leap.android.core

import `is`.leap.android.core.data.model.ProjectParam
import `is`.leap.android.core.util.AppUtils
import `is`.leap.android.core.util.StringUtils
import org.json.JSONException
import org.json.JSONObject

internal object CrashEventBuilder {

    fun isCrashEvent(eventJsonObject: JSONObject?): Boolean {
        // A null object or a missing eventName compares against "", so isCrashEvent returns false.
        return "leap_crash" == eventJsonObject?.optString("eventName", "")
    }

    fun buildCrashEvent(
        exceptionData: String?,
        projectParam: ProjectParam?,
        sessionId: String?,
        coreSdkVersion: String,
        deviceInfo: DeviceInfo?
    ): JSONObject {
        val crashEvent = JSONObject()
        // putOpt skips null values, so fields from a null projectParam or deviceInfo are simply
        // left out; if a JSONException is swallowed, the fields set up to that point are still
        // returned.
        try {
            crashEvent.putOpt("id", StringUtils.getRandomUUID())
            crashEvent.putOpt("sessionId", sessionId)
            crashEvent.putOpt("timestamp", AppUtils.formatUtcDate(null));
            crashEvent.putOpt("projectId", projectParam?.projectId)
            crashEvent.putOpt("deploymentId", projectParam?.deploymentId)
            crashEvent.putOpt("deploymentVersion", projectParam?.deploymentVersion)
            crashEvent.putOpt("deploymentName", projectParam?.deploymentName)

            crashEvent.putOpt("eventName", "leap_crash")
            crashEvent.putOpt("leapCoreSdkVersion", coreSdkVersion)

            crashEvent.putOpt("osVersion", deviceInfo?.osVersion)
            crashEvent.putOpt("manufacturer", deviceInfo?.manufacturer)
            crashEvent.putOpt("product", deviceInfo?.product)

            crashEvent.putOpt("data", exceptionData)
        } catch (ignore: JSONException) {
            // Swallow silently
        }
        return crashEvent
    }
}
