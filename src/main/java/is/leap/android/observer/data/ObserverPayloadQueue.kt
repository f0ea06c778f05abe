/*
 * Buffers JSON payloads in memory until a caller drains them with flush, which returns a snapshot
 * list and clears the buffer so later appends leave that list unchanged.
 */
package `is`.leap.android.observer.data

import org.json.JSONObject

class ObserverPayloadQueue {

  companion object {
    private const val DEFAULT_QUEUE_SIZE = 50
  }

  private val payloadQueue: MutableList<JSONObject> = mutableListOf()
  private var flushMaxSize = DEFAULT_QUEUE_SIZE

  fun isQueueFull(): Boolean {
    // Full means at least flushMaxSize items; with the default of 50, the 50th append makes the
    // queue full.
    return payloadQueue.size >= flushMaxSize
  }

  fun isQueueEmpty(): Boolean {
    return payloadQueue.isEmpty()
  }

  // Append to the Queue
  fun append(eventPayload: JSONObject) {
    payloadQueue.add(eventPayload)
  }

  fun setFlushMaxSize(flushMaxSize: Int) {
    this.flushMaxSize = flushMaxSize
  }

  // Returns a copy of the queued payloads and empties the queue
  fun flush(): List<JSONObject> {
    val completedList = payloadQueue.toList()
    payloadQueue.clear()
    return completedList
  }
}
