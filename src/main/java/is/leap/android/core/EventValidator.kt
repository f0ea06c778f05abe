/*
 * Turns analytics JSON into a map for the client's registered event callbacks and builds a
 * "survey_submit" payload from survey answer events. emitClientCallback stops with a log when the
 * JSON is null, when no callbacks are registered or when the built map is empty. toClientMap
 * copies every key except the ignored ones. For link deployments it exposes deploymentId as
 * projectId. The survey payload takes its shared fields from the first event and adds one answer
 * entry per event.
 */
package `is`.leap.android.core

import `is`.leap.android.core.data.model.ProjectParam
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EventValidator() {
    /**
     * These keys never reach the client map as they are; projectId may be added back from
     * deploymentId for link deployments.
     */
    private val ignoredKeys: Set<String> = setOf(
        "sessionId",
        "deploymentId",
        "projectId",
        "isDeploymentTypeLink",
        "selectedProjectId",
        "carouselSlideId",
        "carouselPreviousSlideId",
        "sdkVersionCode"
    )

    fun sendSurveyEvents(eventDataList: List<JSONObject>, projectParam: ProjectParam) {
        val payload = buildSurveyPayload(eventDataList, projectParam)
        emitClientCallback(payload)
    }

    fun emitClientCallback(analyticsJson: JSONObject?) {
        if (analyticsJson == null) {
            Logger.logAnalyticsDebug("EmitClientCallback: Analytics json is null, can't sent callback")
            return
        }
        val eventCallbacks = LeapCoreInternal.getEventCallbacks()
        if(eventCallbacks == null) {
            Logger.logAnalyticsDebug("EmitClientCallback: Client have not called setLeapEventCallbacks(), can't sent callback")
            return
        }
        // If toClientMap throws, eventMap stays this empty map, so the empty check below skips the
        // callback.
        var eventMap: MutableMap<String?, Any?> = HashMap()
        try {
            eventMap = toClientMap(analyticsJson)
        } catch (ignore: JSONException) {
        }
        if (eventMap.isEmpty()) {
            Logger.logAnalyticsDebug("EmitClientCallback: client callback map is empty, can't sent callback")
            return
        }

        Logger.logAnalyticsDebug("EmitClientCallback: Sending client callback for event: ${eventMap["eventName"]} : ${JSONObject(eventMap as Map<*, *>?)}")
        eventCallbacks.onEvent(eventMap)
    }

    @Throws(JSONException::class)
    private fun toClientMap(analyticsJson: JSONObject): MutableMap<String?, Any?> {
        val outputEventMap: MutableMap<String?, Any?> = HashMap()
        val iterator = analyticsJson.keys()
        // Read before the loop because both isDeploymentTypeLink and deploymentId are ignored keys
        // and are not copied.
        val isLinkDeployment = analyticsJson.optBoolean("isDeploymentTypeLink")
        var trackProjectId: String? = null
        if(isLinkDeployment) {
            trackProjectId = analyticsJson.optString("deploymentId")
        }
        while (iterator.hasNext()) {
            val key: String = iterator.next()
            if (!isIgnoredKey(key)) {
                // A JSON null value arrives here as JSONObject.NULL and is passed to the client
                // unchanged.
                val data: Any = analyticsJson.get(key)
                outputEventMap[key] = data
            }
        }
        // For example,
        // {"isDeploymentTypeLink":true,"deploymentId":"d1","projectId":"p1","eventName":"x"}
        // becomes {"eventName":"x","projectId":"d1"}; a missing deploymentId gives "" and adds no
        // projectId.
        if(isLinkDeployment && !trackProjectId.isNullOrEmpty()) {
            outputEventMap["projectId"] = trackProjectId
        }
        return outputEventMap
    }

    private fun isIgnoredKey(mapKey: String): Boolean {
        return ignoredKeys.contains(mapKey)
    }


    private fun buildSurveyPayload(
        eventDataList: List<JSONObject>,
        projectParam: ProjectParam
    ): JSONObject {
        val payload = JSONObject()
        // A missing required property makes getString throw, and the payload is returned with only
        // the fields set before the throw, possibly without "data".
        try {
            fillSurveyFields(eventDataList, payload, projectParam)

            val answers = JSONArray()
            for (eventJson in eventDataList) {
                answers.put(buildSurveyAnswer(eventJson))
            }
            payload.putOpt("data", answers)
        } catch (ignore: JSONException) {
        }

        return payload
    }

    @Throws(JSONException::class)
    private fun fillSurveyFields(
        eventDataList: List<JSONObject>,
        payload: JSONObject,
        projectParam : ProjectParam
    ) {
        // Requires a non-empty list whose first event has a "properties" object; its wfe_ fields
        // supply the id, timestamp, language and project name.
        val properties = eventDataList[0]["properties"] as JSONObject

        payload.putOpt("id", properties.getString("wfe_id"))
        payload.putOpt("timestamp", properties.getString("wfe_timestamp"))
        payload.putOpt("language", properties.getString("wfe_language"))
        payload.putOpt("projectName", properties.getString("wfe_survey_name"))

        payload.putOpt("deploymentVersion", projectParam.deploymentVersion)
        payload.putOpt("eventName", "survey_submit")
        payload.putOpt("projectId", projectParam.projectId)
        payload.putOpt("isDeploymentTypeLink", projectParam.isLinkDeployment)
    }

    @Throws(JSONException::class)
    private fun buildSurveyAnswer(eventJson: JSONObject): JSONObject {
        // Answers are added in list order, one per event, and each event must have its own
        // "properties" object.
        val answer = JSONObject()
        val properties = eventJson["properties"] as JSONObject

        answer.putOpt("questionId", properties.getString("wfe_survey_question_id"))
        answer.putOpt("question", properties.getString("wfe_survey_question"))
        answer.putOpt("answer", properties.getString("wfu_survey_answer"))

        return answer
    }

}
