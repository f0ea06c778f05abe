/*
 * Holds analytics payloads in memory until a caller flushes them, and reports full once the count
 * reaches a configurable threshold (five by default).
 */
package is.leap.android.core.analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class AnalyticsPayloadQueue {

    private static final int DEFAULT_QUEUE_SIZE = 5;
    private int flushMaxSize = DEFAULT_QUEUE_SIZE;
    private final List<JSONObject> payloadQueue;

    AnalyticsPayloadQueue() {
        this.payloadQueue = new ArrayList<>();
    }

    void append(JSONObject eventPayload) {
        payloadQueue.add(eventPayload);
    }

    boolean isQueueFull() {
        // Full at or above the limit, for example right after the fifth append with the default
        // size.
        return payloadQueue.size() >= flushMaxSize;
    }

    /**
     * Returns a copy and empties the queue, so later appends do not change the returned list.
     */
    public List<JSONObject> flush() {
        List<JSONObject> completedList =  new ArrayList<>(payloadQueue);
        payloadQueue.clear();
        return completedList;
    }

    public boolean isQueueEmpty() {
        return payloadQueue.isEmpty();
    }

    void setFlushMaxSize(int flushMaxSize) {
        this.flushMaxSize = flushMaxSize;
    }
}
