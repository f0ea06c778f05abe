/*
 * Holds JSON events in memory until a batch is due; callers enqueue, poll isFull, then drain every
 * queued event at once.
 */
package `is`.leap.android.core

import org.json.JSONObject

internal class EventQueue {
    private val events: MutableList<JSONObject> = ArrayList()

    // Number of queued events that makes a full batch
    private var batchSize = 5

    fun enqueue(eventPayload: JSONObject) {
        events.add(eventPayload)
        Logger.log("append(): Queue size now: ${events.size}")
    }

    fun isFull(): Boolean = events.size >= batchSize

    fun drainEvents(): List<JSONObject> {
        // Copy first, so the returned batch survives clearing.
        val copy = ArrayList(events)
        events.clear()
        return copy
    }

    fun isEmpty(): Boolean = events.isEmpty()
}
