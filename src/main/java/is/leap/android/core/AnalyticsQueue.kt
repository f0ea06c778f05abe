/*
 * Buffers analytics events in memory and also saves each one to the analytics shared preferences
 * under its "id", so an event is kept until the server accepts it. addEvent strips some keys,
 * saves the event and queues it, flushing first when the buffer is full; flushQueue drains the
 * buffer and posts the batch. sendSavedEvents resends everything stored in prefs: each crash event
 * goes through sendCrashEvent on its own, and the rest go out as one batch. An event is removed
 * from prefs only on HTTP 200, so a failed or rejected send leaves it stored for the next replay.
 */
package `is`.leap.android.core

import `is`.leap.android.LeapSharedPref
import `is`.leap.android.core.networking.QueueExecutor
import `is`.leap.android.core.networking.http.Http
import `is`.leap.android.core.networking.http.Http.Request
import `is`.leap.android.core.networking.http.Http.Response
import `is`.leap.android.core.networking.http.RequestDispatcher
import `is`.leap.android.core.networking.http.WfxPriorityCallable
import org.json.JSONObject
import java.net.HttpURLConnection

internal class AnalyticsQueue constructor() : ApiHelper() {
    /**
     * These keys are removed before the event is saved or queued, so neither the stored copy nor
     * the request body carries them.
     */
    private val removedKeys: Set<String> =
        setOf("isDeploymentTypeLink", "carouselSlideIndex", "carouselPreviousSlideIndex")

    /**
     * In-memory buffer; when it counts as full is decided by EventQueue.isFull.
     */
    private val queue = EventQueue()

    fun addEvent(eventJson: JSONObject, projectApiKey: String?, leapUID: String?) {
        // Flushing before enqueueing means the new event starts the next batch rather than being
        // added to a full one.
        if (queue.isFull()) {
            Logger.logAnalyticsDebug("Analytics Queue size full, flushing...")
            flushQueue(projectApiKey, leapUID)
        }

        Logger.logAnalyticsDebug("Adding event to analytics Queue: " + eventJson.optString("eventName") + ": " + eventJson)
        // Keys are removed before saving, so the stored copy matches what is later sent and
        // matched by id.
        removeIgnoredKeys(eventJson)
        // Saving comes before enqueueing so a saved copy exists before the in-memory one; an event
        // with no non-empty "id" is not saved but is still queued.
        saveEventToPrefs(eventJson)
        queue.enqueue(eventJson)
    }

    /**
     * Only the in-memory buffer is discarded; copies already in prefs stay and can still go out
     * through sendSavedEvents.
     */
    fun clearQueue() {
        queue.drainEvents()
    }

    fun flushQueue(projectApiKey: String?, leapUID: String?) {
        val eventList = queue.drainEvents()
        // An empty drain makes no request.
        if (eventList.isEmpty()) {
            return
        }
        Logger.logAnalyticsDebug("Sending event from analytics Queue, size: " + eventList.size)
        // No priority is passed, so the default of -1 sends the batch directly instead of through
        // a queue executor.
        sendEvents(eventList, projectApiKey, leapUID, "flushPendingEventsInQueue")
    }

    /**
     * Synchronized on this instance, so concurrent crash sends build and dispatch their requests
     * one at a time.
     */
    @Synchronized
    fun sendCrashEvent(crashEvent: JSONObject?, projectApiKey: String?, leapUID: String?) {
        // The crash event is removed from prefs only on status 200; any other status or a failure
        // leaves it stored for a later sendSavedEvents.
        val httpCallback: Http.HttpCb = object : Http.HttpCb {
            override fun onResponse(req: Request?, res: Response?) {
                val statusCode = res?.status
                if (statusCode == HttpURLConnection.HTTP_OK) { // 200
                    Logger.logAnalyticsDebug("Crash event successfully sent")
                    removeEventFromPrefs(crashEvent)
                } else {
                    Logger.logAnalyticsDebug("Crash event sending failed with code : $statusCode")
                    Logger.logAnalyticsDebug("Crash event sending failed, message : ${res?.message}")
                    Logger.logAnalyticsDebug("Crash event sending failed, data : ${res?.asString()}")
                }
            }

            override fun onFailure(req: Request?, res: Response?, e: java.lang.Exception?) {
                Logger.logAnalyticsDebug("Crash event sending failed: ${e?.message}")
            }
        }

        // Crash events go to the exception URL as a single object body, not to the analytics URL
        // as a list.
        val request = Request("POST").url(getExceptionUrl(projectApiKey)).addLogsInDb(false)
            .body(crashEvent).setHttpCb(httpCallback).header(buildHeadersWithLeapId(projectApiKey, leapUID))
        sendRequest(request)
    }

    fun isQueueEmpty(): Boolean {
        return queue.isEmpty()
    }

    /**
     * A priority of -1 sends the batch directly; any other value routes it through the public API
     * queue executor with that priority.
     */
    fun sendSavedEvents(projectApiKey: String?, leapUID: String?, callerMethodName: String, priority: Int) {
        // No prefs instance means nothing to send, and the method returns without logging.
        val analyticsPrefs = LeapSharedPref.getAnalyticsSharedPref() ?: return
        val eventListMap: Map<String, *>? = analyticsPrefs.all

        if (eventListMap.isNullOrEmpty()) {
            Logger.logAnalyticsDebug("No data in SharedPrefs to be sent for analytics.")
            return
        }

        val eventLists: MutableList<JSONObject> = ArrayList()
        for (entry in eventListMap.entries) {
            val eventJsonStr: String? = entry.value as String?

            if (!eventJsonStr.isNullOrEmpty()) {
                // Entries that are empty, or whose parse gives null, are skipped and remain in
                // prefs.
                val eventJson = JsonUtils.parseJsonObject(eventJsonStr)
                if (eventJson != null) {
                    // Send crash events separately for immediate sending
                    if (CrashEventBuilder.isCrashEvent(eventJson)) {
                        Logger.logAnalyticsDebug("Sending crash events from shared prefs: $eventJson")
                        // Each crash event gets its own request, while all other events share one
                        // batch request.
                        sendCrashEvent(eventJson, projectApiKey, leapUID)
                    } else {
                        eventLists.add(eventJson)
                    }
                }
            }
        }

        if (eventLists.isNotEmpty()) {
            Logger.logAnalyticsDebug("Sending remaining analytics events from shared prefs, size: $eventLists")
            sendEvents(eventLists, projectApiKey, leapUID, callerMethodName, priority)
        }
    }

    /**
     * Keyed by event id, so saving the same id again overwrites the entry instead of adding a
     * second one.
     */
    fun saveEventToPrefs(payloadJson: JSONObject?) {
        if (payloadJson == null) return
        val analyticsPrefs = LeapSharedPref.getAnalyticsSharedPref()
        val eventId = getEventId(payloadJson)
        if (eventId.isNullOrEmpty()) return
        analyticsPrefs.edit().putString(eventId, payloadJson.toString()).apply()

        Logger.logAnalyticsDebug("Event added to prefs: $payloadJson")
    }

    private fun removeIgnoredKeys(eventJson: JSONObject?) {
        for (key in removedKeys) {
            eventJson?.remove(key)
        }
    }

    /**
     * The default priority of -1 means a direct send; callers that want queuing pass a real
     * priority.
     */
    private fun sendEvents(
        eventJsonList: List<JSONObject>?,
        projectApiKey: String?,
        leapUID: String?,
        callerMethodName: String,
        priority: Int = -1
    ) {
        val url = getAnalyticsUrl(projectApiKey)
        // The callback keeps this same list, so a 200 response removes exactly these events' ids
        // from prefs.
        val eventSendCallback = EventSendCallback(priority, this, eventJsonList)

        Logger.logAnalyticsDebug("Sending analytics event: $eventJsonList")

        val request: Request = Request("POST").url(url).addLogsInDb(false)
            .body(eventJsonList).setHttpCb(eventSendCallback)
            .header(buildHeadersWithLeapId(projectApiKey, leapUID))
        //Queue disabled
        if (priority == -1) {
            sendRequest(request)
            return
        }
        // The tag "sendEvent:" plus the caller name labels the queued task, for example
        // "sendEvent:flushPendingEventsInQueue".
        RequestDispatcher().setRequest(request).sendInQueue(
            QueueExecutor.getPublicAPIQueueExecutorInstance(), "sendEvent:$callerMethodName", priority
        )
    }

    private fun sendRequest(request: Request) {
        RequestDispatcher().setRequest(request).send()
    }

    /**
     * Returns the non-empty "id", or null; both {"id":""} and a missing "id" give null, so such
     * events are never saved or removed.
     */
    private fun getEventId(eventJson: JSONObject?): String? {
        if (eventJson == null) return null
        val eventId: String? = eventJson.optString("id", "")
        return if (eventId.isNullOrEmpty()) null else eventId
    }

    private fun removeEventsFromPrefs(eventList: List<JSONObject>?) {
        if (eventList.isNullOrEmpty()) return
        val listAnalyticsPref = LeapSharedPref.getAnalyticsSharedPref()
        val eventListMap: Map<String, *> = listAnalyticsPref.all
        // If prefs hold no entries, there is nothing to remove.
        if (eventListMap.isEmpty()) return
        for (eventJson in eventList) {
            removeEventFromPrefs(eventJson)
        }
    }

    private fun removeEventFromPrefs(eventJson: JSONObject?) {
        if (eventJson == null) return
        val eventId = getEventId(eventJson)
        if (eventId.isNullOrEmpty()) return
        val analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref()
        // Returns early when the id is not stored, so no edit is made and no removal is logged.
        if (!analyticsSharedPref.contains(eventId)) return
        analyticsSharedPref.edit().remove(eventId).apply()
        Logger.logAnalyticsDebug("Event removed from prefs: $eventJson")
    }

    /**
     * Receives the response to a batch send and removes the batch from prefs when the status is
     * 200.
     */
    class EventSendCallback(
        val priority: Int, val owner: AnalyticsQueue, val eventList: List<JSONObject>?
    ) : Http.HttpCb {
        override fun onResponse(req: Request?, res: Response?) {
            // With a priority set, the response is handled as a task on the analytics queue
            // executor at that priority; otherwise it is handled at once on the calling thread.
            if (priority != -1) {
                QueueExecutor.getAnalyticsAPIQueueExecutorInstance().executeInQueue(
                    EventResponseTask(priority, this, res)
                )
                return
            }
            processResponse(res)
        }

        /**
         * A failure only logs, so the events stay in prefs.
         */
        override fun onFailure(req: Request?, res: Response?, e: Exception?) {
            Logger.logAnalyticsDebug("Analytics event sending failed: ${e?.message}")
        }

        private fun processResponse(res: Response?) {
            val statusCode = res?.status
            if (statusCode == HttpURLConnection.HTTP_OK) { // 200
                Logger.logAnalyticsDebug("Analytics event successfully sent")
                owner.removeEventsFromPrefs(eventList)
            } else {
                Logger.logAnalyticsDebug("Analytics event sending failed with code : $statusCode")
                Logger.logAnalyticsDebug("Analytics event sending failed, message : ${res?.message}")
                Logger.logAnalyticsDebug("Analytics event sending failed, data : ${res?.asString()}")
            }
        }

        /**
         * Runs processResponse as a prioritized callable; the empty string it returns carries no
         * meaning here.
         */
        class EventResponseTask internal constructor(
            priority: Int, private val callback: EventSendCallback, private val response: Response?
        ) : WfxPriorityCallable("sendEvent_response", priority) {
            override fun call(): Any {
                callback.processResponse(response)
                return ""
            }
        }
    }
}
