/*
 * Sends survey analytics events and keeps unsent ones in a dedicated shared-preferences store,
 * keyed by each event's properties.wfe_event_id. sendEvents posts a list either directly or
 * through the analytics queue executor. On a non-200 status or a failure it saves the list, and on
 * 200 it deletes those ids from the store. sendSavedEvents reloads everything stored and passes it
 * back through sendEvents, so an event stays stored until a send that includes it succeeds. Saving
 * the same event again overwrites its entry rather than adding a copy.
 */
package `is`.leap.android.core

import `is`.leap.android.LeapSharedPref
import `is`.leap.android.core.networking.QueueExecutor
import `is`.leap.android.core.networking.http.Http.HttpCb
import `is`.leap.android.core.networking.http.Http.Request
import `is`.leap.android.core.networking.http.Http.Response
import `is`.leap.android.core.networking.http.RequestDispatcher
import `is`.leap.android.core.networking.http.WfxPriorityCallable
import `is`.leap.android.core.util.StringUtils
import java.net.HttpURLConnection
import org.json.JSONObject

internal class SurveyEventQueue : ApiHelper() {

    fun sendSavedEvents(apiKey: String?, leapUID: String?, callerMethodName: String, priority: Int) {
        // Nothing is sent when the store cannot be obtained.
        val surveyAnalyticsSharedPref =
            LeapSharedPref.getSurveyAnalyticsSharedPref() ?: return

        val all = surveyAnalyticsSharedPref.all

        if (all.isNullOrEmpty()) return

        val payload = ArrayList<JSONObject>()
        // Every stored value is cast to String and parsed as JSON; empty values are skipped.
        for (entry in all) {
            (entry.value as String).let {
                if (!StringUtils.isNullOrEmpty(it)) {
                    payload.add(JsonUtils.parseJsonObject(it))
                }
            }
        }

        if (payload.isNotEmpty()) {
            Logger.logAnalyticsDebug("Sending remaining survey events from shared prefs, size: ${payload.size}")
            // The reloaded events keep their original wfe_event_id, so a successful resend deletes
            // exactly the entries that were read.
            sendEvents(
                payload,
                apiKey,
                leapUID,
                callerMethodName,
                priority
            )
        }
    }

    /**
     * Priority -1 means send at once and handle the response in the callback; any other value
     * routes both the request and the response handling through the analytics queue executor with
     * that priority.
     */
    @Synchronized
    fun sendEvents(
        eventList: List<JSONObject>?,
        apiKey: String?,
        leapUID: String?,
        callerMethodName: String,
        priority: Int = -1
    ) {
        val surveyEventQueue = this
        val cb: HttpCb = object : HttpCb {
            override fun onResponse(req: Request?, res: Response?) {
                // Both branches have the same outcome; they differ only in where the handling
                // runs.
                if (priority != -1) {
                    QueueExecutor.getAnalyticsAPIQueueExecutorInstance()
                        .executeInQueue(object :
                            WfxPriorityCallable("sendSurveyEvent_response", priority) {
                            override fun call(): String {
                                onResponse()
                                return ""
                            }

                            fun onResponse() {
                                // A null response counts as failure here, since its status is then
                                // not HTTP_OK.
                                if (res?.status != HttpURLConnection.HTTP_OK) {
                                    surveyEventQueue.saveEvents(eventList)
                                    Logger.logAnalyticsDebug("Survey event sending failed with code : ${res?.status}")
                                } else {
                                    Logger.logAnalyticsDebug("Survey event successfully sent")
                                    surveyEventQueue.removeEvents(eventList)
                                }
                            }
                        })
                } else {
                    if (res?.status != HttpURLConnection.HTTP_OK) {
                        surveyEventQueue.saveEvents(eventList)
                        Logger.logAnalyticsDebug("Survey event sending failed with code : ${res?.status}")
                    } else {
                        Logger.logAnalyticsDebug("Survey event successfully sent")
                        surveyEventQueue.removeEvents(eventList)
                    }
                }
            }

            override fun onFailure(req: Request?, res: Response?, e: Exception?) {
                // A transport error saves the events just as a non-200 status does.
                surveyEventQueue.saveEvents(eventList)
                Logger.logAnalyticsDebug("Survey event sending failed: ${e?.message}")
            }
        }

        // The URL and headers come from the inherited ApiHelper methods, built from the API key
        // and leap id; the event list itself is the body.
        val request: Request = Request("POST")
            .url(getAnalyticsV2Url(apiKey))
            .addLogsInDb(false)
            .body(eventList)
            .setHttpCb(cb)
            .header(
                buildHeadersWithLeapId(
                    apiKey,
                    leapUID
                )
            )

        val requestDispatcher = RequestDispatcher()
        if (priority == -1) {
            requestDispatcher
                .setRequest(request)
                .send()
        } else {
            requestDispatcher
                .setRequest(request)
                .sendInQueue(
                    QueueExecutor.getAnalyticsAPIQueueExecutorInstance(),
                    callerMethodName,
                    priority
                )
        }
    }

    fun saveEvents(eventList: List<JSONObject>?) {
        if (eventList.isNullOrEmpty()) return
        val surveyAnalyticsSharedPref = LeapSharedPref.getSurveyAnalyticsSharedPref()
        for (eventJson in eventList) {
            val eventId = getEventId(eventJson)
            // Stops at the first event without an id, so that event and any after it in the list
            // are not stored.
            if (StringUtils.isNullOrEmpty(eventId)) break
            // Each event gets its own apply call; for example, an event whose
            // properties.wfe_event_id is "e1" is stored under key "e1" as its full JSON text.
            surveyAnalyticsSharedPref.edit().putString(eventId, eventJson.toString())
                .apply()
        }
    }

    private fun removeEvents(eventList: List<JSONObject>?) {
        if (eventList.isNullOrEmpty()) return
        val sharedPreferences = LeapSharedPref.getSurveyAnalyticsSharedPref()
        val allEventsInPrefs = sharedPreferences.all
        // Nothing is removed when no events are stored.
        if (allEventsInPrefs.isEmpty()) return

        for (event in eventList) {
            removeEvent(event)
        }
    }

    private fun getEventId(event: JSONObject?): String? {
        if (event == null) return null
        // Only the id nested under "properties" counts, matching the shape that wrapProperties
        // gives built events; an event without it yields null.
        val properties = event.optJSONObject("properties") ?: return null
        val eventId = properties.optString("wfe_event_id", "")
        return if (StringUtils.isNullOrEmpty(eventId)) null else eventId
    }

    private fun removeEvent(event: JSONObject?) {
        if (event == null) return

        val eventId = getEventId(event)
        if (StringUtils.isNullOrEmpty(eventId)) return

        val sharedPreferences =
            LeapSharedPref.getSurveyAnalyticsSharedPref()

        // Ids that are not in the store are skipped without opening an editor.
        if (!sharedPreferences.contains(eventId)) return

        sharedPreferences.edit()
            .remove(eventId)
            .apply()
    }
}
