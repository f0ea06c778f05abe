/*
 * Turns one survey response into a list of analytics event objects. createPayload captures project
 * fields, session id and user id in a SurveyEventPayload. That payload stamps one group UUID and
 * one UTC timestamp when it is constructed. setLanguage and setElementName must be called before
 * buildEvents to take effect. buildEvents walks the "body" array, adds shared wfe_ fields to each
 * object in place, renames the answer key and nests each result under "properties" through
 * wrapProperties.
 */
package `is`.leap.android.core

import `is`.leap.android.core.data.model.ProjectParam
import `is`.leap.android.core.util.AppUtils
import `is`.leap.android.core.util.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object SurveyEventBuilder {

    fun createPayload(
        surveyData: JSONObject,
        projectParam: ProjectParam?,
        sessionId: String?,
        leapUId: String?
    ): SurveyEventPayload {
        return SurveyEventPayload(surveyData, projectParam, sessionId, leapUId)
    }

    /**
     * Mutates the passed object, so its "required" key is gone for the caller too.
     */
    private fun wrapProperties(singleEvent: JSONObject): JSONObject {
        singleEvent.remove("required")
        val wrapper = JSONObject()
        try {
            wrapper.put("properties", singleEvent)
        } catch (e: JSONException) {
            // Won't happen
        }
        return wrapper
    }

    internal class SurveyEventPayload(
        private val surveyData: JSONObject,
        projectParam: ProjectParam?,
        private val sessionId: String?,
        private val userId: String?
    ) {
        /**
         * Shared by every event from one payload as wfe_id, while each event also gets its own
         * fresh wfe_event_id.
         */
        private val eventUuid: String = StringUtils.getRandomUUID()
        /**
         * Fixed when the payload is constructed, so every event it builds carries the same time.
         */
        private val timestamp: String = AppUtils.formatUtcDate(null)
        /**
         * Holds the same value as userId, so wfe_user_id and wfe_leap_id always match.
         */
        private val leapUserId: String? = userId
        private val surveyName: String? = projectParam?.projectName
        private val projectId: String? = projectParam?.projectId
        private val deploymentId: String? = projectParam?.deploymentId
        private val appId: String? = projectParam?.appId
        private val surveyId: String? = projectParam?.surveyId
        private val surveyDeploymentId: String? = projectParam?.surveyDeploymentId
        private val surveyDeploymentVersion: String? = projectParam?.surveyDeploymentVersion
        private var language: String? = null
        private var elementName: String? = null

        fun setLanguage(language: String?): SurveyEventPayload {
            this.language = language
            return this
        }

        fun setElementName(elementName: String?): SurveyEventPayload {
            this.elementName = elementName
            return this
        }

        /**
         * A second call on the same payload returns an empty list, because the first call already
         * removed wfe_survey_answer from those objects.
         */
        fun buildEvents(): List<JSONObject> {
            val events = arrayListOf<JSONObject>()

            try {
                // A missing "body" array throws here, and the method returns an empty list.
                val response = surveyData.getJSONArray("body")
                val size = response.length()
                for (i in 0 until size) {
                    val value = response[i]
                    // Elements of the array that are not objects are skipped.
                    if (value is JSONObject) {
                        val eventJson: JSONObject = value
                        // putOpt ignores null values, so absent project fields or an unset
                        // language are left out of the event rather than stored as null.
                        eventJson.putOpt("wfe_event_id", StringUtils.getRandomUUID())
                        eventJson.putOpt("wfe_id", eventUuid)
                        eventJson.putOpt("wfe_user_id", userId)
                        eventJson.putOpt("wfe_leap_id", leapUserId)
                        eventJson.putOpt("wfe_session_id", sessionId)
                        eventJson.putOpt("wfe_timestamp", timestamp)
                        eventJson.putOpt("wfe_language", language)
                        eventJson.putOpt("wfe_survey_language", language)
                        eventJson.putOpt("wfe_element_name", elementName)
                        eventJson.putOpt("wfe_survey_name", surveyName)
                        eventJson.putOpt("wfe_project_id", projectId)
                        eventJson.putOpt("wfe_deployment_id", deploymentId)
                        eventJson.putOpt("wfe_app_id", appId)
                        eventJson.putOpt("wfe_survey_id", surveyId)
                        eventJson.putOpt("wfe_survey_deployment_id", surveyDeploymentId)
                        eventJson.putOpt(
                            "wfe_survey_deployment_version",
                            surveyDeploymentVersion
                        )

                        // getString throws when the answer is missing; the catch below then ends
                        // the whole loop, so events built before this element are returned and the
                        // rest are dropped.
                        val surveyAnswer =
                            eventJson.getString("wfe_survey_answer")
                        eventJson.remove("wfe_survey_answer")
                        eventJson.putOpt("wfu_survey_answer", surveyAnswer)

                        val singleProcessedEvent =
                            SurveyEventBuilder.wrapProperties(eventJson)
                        singleProcessedEvent.putOpt("type", "wf_survey")
                        // For example, userId "u1" yields userIds ["u1"].
                        singleProcessedEvent.putOpt(
                            "userIds",
                            toJsonArray(userId)
                        )
                        events.add(singleProcessedEvent)
                    }
                }
            } catch (e: JSONException) {
            }
            return events
        }

        private fun toJsonArray(vararg list: String?): JSONArray {
            val jsonArray = JSONArray()
            for (s in list) jsonArray.put(s)
            return jsonArray
        }
    }
}
