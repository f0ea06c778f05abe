/*
 * Holds events in memory in insertion order until drained. enqueue never refuses an event; isFull
 * only reports five or more, and the caller decides when to flush.
 */
package is.leap.android.core.c;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class EventQueue {
    private final List<JSONObject> events;
    private int maxSize = 5;

    EventQueue() {
        events = new ArrayList<>();
    }

    void enqueue(JSONObject event) {
        events.add(event);
    }

    boolean isFull() {
        return events.size() >= maxSize;
    }

    /**
     * Copies, then clears, so the caller owns the returned list.
     */
    public List<JSONObject> drain() {
        List<JSONObject> drained = new ArrayList<>(events);
        events.clear();
        return drained;
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }
}
