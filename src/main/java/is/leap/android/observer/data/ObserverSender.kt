/*
 * Sends event payloads to the observer API while keeping a persisted copy of each one. addEvent
 * writes every event both to LeapObserverSharedPref and to the in-memory queue, and a full queue
 * is first drained and sent. Persisted copies are deleted only when the server answers HTTP 200.
 * Failed sends therefore stay stored, and sendEventsInSharedPrefs can resend them later from the
 * stored map.
 */
package `is`.leap.android.observer.data

import android.util.Log
import `is`.leap.android.observer.api.ObserverApi
import `is`.leap.android.observer.api.http.Http
import `is`.leap.android.observer.api.http.HttpClient
import `is`.leap.android.observer.internal.LeapObserverSharedPref
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

class ObserverSender {

  private val observerPayloadQueue: ObserverPayloadQueue = ObserverPayloadQueue()

  /**
   * If the in memory payload queue is full, flush all the events first,
   * then store the event in the SharedPreferences and the run time queue
   */
  fun addEvent(json: JSONObject, apiKey: String, leapUID: String) {
    // Checked before appending, so the new event goes into a fresh queue and the batch being sent
    // never includes it.
    if (observerPayloadQueue.isQueueFull()) {
      flushPendingEventsInQueue(apiKey, leapUID)
    }
    LeapObserverSharedPref.addEvent(json)
    observerPayloadQueue.append(json)
  }

  fun clearRuntimeQueue() {
    // Discards queued events without sending them; their stored copies stay in SharedPreferences.
    observerPayloadQueue.flush()
  }

  /**
   * Flush any pending events in the runtime queue
   */
  fun flushPendingEventsInQueue(apiKey: String?, leapUID: String?) {
    // Empties the queue before sending, so a failed request loses these events from memory and
    // only their stored copies survive.
    val analyticsPayLoads = observerPayloadQueue.flush()
    if (analyticsPayLoads.isEmpty()) {
      return
    }
    sendEvent(analyticsPayLoads, apiKey, leapUID)
  }

  private fun sendEvent(
      eventList: List<JSONObject>,
      apiKey: String?,
      leapUID: String?
  ) {
    val httpCb =
        object : Http.HttpCb {
          override fun onResponse(req: Http.Request?, res: Http.Response?) {
            if (res?.status == HttpURLConnection.HTTP_OK) {
              // Removes the stored copies by their message_id; any other status or a failure
              // leaves them in place for a later resend.
              LeapObserverSharedPref.removeListOfEvents(eventList)
            }
          }

          override fun onFailure(req: Http.Request?, res: Http.Response?, e: Exception?) {
          }
        }

    val req =
        ObserverApi.getRequest(
            apiKey,
            leapUID,
            eventList,
            httpCb
        )
    val httpClient = HttpClient()
    httpClient.newCall(req).execute()
  }

  private fun log(message: String) {
    Log.d("AnalyticsSender", message)
  }

  /**
   * Send all the pending events in the SharedPreferences
   */
  fun sendEventsInSharedPrefs(
      apiKey: String?,
      leapUID: String?
  ) {
    val sharedPrefsMap = LeapObserverSharedPref.getEventMap()
    sharedPrefsMap ?: return
    if (sharedPrefsMap.isNullOrEmpty()) {
      return
    }
    val analyticalEvents = mutableListOf<JSONObject>()
    sharedPrefsMap.entries.forEach {
      // Stored values are cast to String; entries that are empty or are not valid JSON are
      // skipped.
      val payload = it.value as String?
      if (!payload.isNullOrEmpty()) {
        val event = getJSONFromString(payload) ?: return@forEach
        analyticalEvents.add(event)
      }
    }
    if (analyticalEvents.isNotEmpty()) {
      sendEvent(
          eventList = analyticalEvents,
          apiKey = apiKey,
          leapUID = leapUID
      )
    }
  }

  /**
   * Convert the obtained string to JSON Object
   */
  private fun getJSONFromString(eventStr: String?): JSONObject? {
    if (eventStr.isNullOrEmpty()) {
      return null
    }
    return try {
      JSONObject(eventStr)
    } catch (e: JSONException) {
      null
    }
  }
}
