/*
 * Persists event payloads in a private SharedPreferences file, keyed by each payload's message_id,
 * so events survive until a send succeeds. init must run first; until then the preferences and
 * editor are null, writes and removals do nothing, and getEventMap returns null.
 */
package `is`.leap.android.observer.internal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object LeapObserverSharedPref {

  private const val LEAP_OBSERVER_SDK_CACHE = "leap_observer_sdk_shared_pref"
  private var sharedPreferences: SharedPreferences? = null
  private var editor: SharedPreferences.Editor? = null

  @JvmStatic
  fun init(context: Context) {
    sharedPreferences = context.getSharedPreferences(LEAP_OBSERVER_SDK_CACHE, Context.MODE_PRIVATE)
    editor = sharedPreferences?.edit()
  }

  @JvmStatic
  fun addEvent(payload: JSONObject?) {
    if (payload == null) {
      return
    }
    val eventId = getEventId(payload)
    if (eventId.isNullOrEmpty()) return // Invalid event
    // A second payload with the same message_id overwrites the first; apply writes to disk
    // asynchronously.
    editor?.putString(eventId, payload.toString())?.apply()
  }

  private fun getEventId(payload: JSONObject?): String? {
    // A missing message_id yields an empty string, which callers treat as invalid and skip.
    return payload?.optString("message_id", "")
  }

  @JvmStatic
  fun removeListOfEvents(payloads: List<JSONObject>?) {
    if (payloads.isNullOrEmpty()) {
      return
    }
    val analyticsPrefsMap = sharedPreferences?.all
    if (analyticsPrefsMap.isNullOrEmpty()) {
      return
    }
    payloads.forEach {
      removeSingleEvent(it)
    }
  }

  @JvmStatic
  fun removeSingleEvent(jsonObject: JSONObject?) {
    jsonObject ?: return
    val eventId = getEventId(jsonObject)
    if (eventId.isNullOrEmpty()) return // Invalid event
    editor?.remove(eventId)?.apply()
  }

  fun getEventMap(): Map<String, *>? {
    return sharedPreferences?.all
  }
}
