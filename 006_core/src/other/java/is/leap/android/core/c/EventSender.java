/*
 * Delivers analytics events. queueEvent writes each event to the analytics SharedPreferences under
 * its id and adds it to an in-memory queue of five. A full queue, or flushQueue, drains it into
 * one POST to the analytics URL. A 200 response deletes the sent events from storage and a
 * transport failure writes them back, so storage keeps every event not yet confirmed.
 * sendStoredEvents replays that store, sending crash events individually to the crash URL and the
 * rest as one batch.
 */
package is.leap.android.core.c;

import android.content.SharedPreferences;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.CoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.networking.BaseHttpRequest;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class EventSender extends BaseHttpRequest {
    /**
     * Executor passed to every request built in this class.
     */
    private final ThreadExecutor executor = new ThreadExecutor();
    private final EventQueue queue = new EventQueue();

    /**
     * events is either the drained copy from EventQueue or a list built from storage, both new
     * lists, so the callbacks below work on a list no other code holds.
     */
    private synchronized void sendBatch(final List<JSONObject> events, final String appId, final String token) {
        new Http.Request("POST")
                .url(getAnalyticsUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(events)
                .header(getHeaders(appId, token))
                .execute(executor, new Http.HttpCb() {
                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        // Only status 200 counts as delivered. Any other status leaves the events
                        // in storage, where queueEvent or sendStoredEvents put them, for a later
                        // sendStoredEvents.
                        if (response.status == 200) {
                            CoreLogger.logAnalytics("Analytics event successfully sent");
                            //Remove successfully sent events from local store(sharedpref)
                            removeBatch(events);
                        } else {
                            CoreLogger.logAnalytics("Analytics event sending failed with code : " + response.status);
                        }
                    }

                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception e) {
                        CoreLogger.logAnalytics("Adding failed analytics events to shared prefs");
                        persistBatch(events);
                    }
                });
    }

    /**
     * Returns null for a null event or a missing or empty id, which makes the persist and remove
     * helpers skip that event.
     */
    private String getEventId(JSONObject eventJson) {
        if (eventJson == null) {
            return null;
        }
        String eventId = eventJson.optString("id", "");
        if (StringUtils.isNullOrEmpty(eventId)) {
            return null;
        }
        return eventId;
    }

    private void persistBatch(List<JSONObject> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        for (JSONObject event : events) {
            persistEvent(event);
        }
    }

    private void persistEvent(JSONObject event) {
        if (event == null) {
            return;
        }
        SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
        final String key = getEventId(event);
        if (StringUtils.isNullOrEmpty(key)) {
            return;
        }
        analyticsSharedPref.edit().putString(key, event.toString()).apply();
    }

    /**
     * Reads the whole store first. If it holds fewer entries than the batch, for example 2 stored
     * for a batch of 5, nothing is removed; otherwise each event is removed by id, and ids not
     * present are skipped.
     */
    private void removeBatch(List<JSONObject> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        Map<String, ?> allEvents = LeapSharedPref.getAnalyticsSharedPref().getAll();
        if (allEvents == null || allEvents.size() < events.size()) {
            return;
        }
        for (JSONObject event : events) {
            removeEvent(event);
        }
    }

    private void removeEvent(JSONObject event) {
        if (event == null) {
            return;
        }
        final String key = getEventId(event);
        if (StringUtils.isNullOrEmpty(key)) {
            return;
        }
        SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
        if (!analyticsSharedPref.contains(key)) {
            return;
        }
        analyticsSharedPref.edit().remove(key).apply();
    }


    /**
     * Flushes before adding, so the queue holds at most five after this call: with five queued, a
     * sixth call sends those five as one batch and leaves only the sixth. The event is written to
     * storage before it is queued, so it is not held only in memory while it waits.
     */
    void queueEvent(final JSONObject event, final String appId, final String token) {
        if (queue.isFull()) {
            CoreLogger.logAnalytics("Analytics Queue size full, flushing...");
            flushQueue(appId, token);
        }
        CoreLogger.logAnalytics("Adding event to analytics Queue: " + event.toString());
        cacheEvent(event);
        queue.enqueue(event);
    }

    boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    /**
     * The drain empties the queue before the send, so a failed send is recovered from storage, not
     * from the queue.
     */
    void flushQueue(String appId, String token) {
        List<JSONObject> events = queue.drain();
        if (events == null || events.isEmpty()) {
            return;
        }
        CoreLogger.logAnalytics("Sending event from analytics Queue, size: " + events.size());

        sendBatch(events, appId, token);

    }

    /**
     * On 200 the stored copy is removed. On a transport failure the event is written back under
     * the same id, which overwrites the entry rather than adding a second one.
     */
    synchronized void sendCrashEvent(final JSONObject event, final String appId, final String token) {
        new Http.Request("POST")
                .url(getCrashUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(event)
                .header(getHeaders(appId, token))
                .execute(executor, new Http.HttpCb() {
                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        if (response.status == 200) {
                            CoreLogger.logAnalytics("Crash event successfully sent");
                            removeEvent(event);
                        } else {
                            CoreLogger.logAnalytics("Crash event sending failed with code : " + response.status);
                        }
                    }

                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception e) {
                        CoreLogger.logAnalytics("Adding failed crash events to shared prefs");
                        cacheEvent(event);
                    }
                });
    }

    /**
     * Every value in the analytics store is cast to String. Entries that are empty or don't parse
     * as JSON are skipped and left in storage.
     */
    void sendStoredEvents(String appId, String token) {
        SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
        if (analyticsSharedPref == null) {
            return;
        }

        Map<String, ?> allEvents = analyticsSharedPref.getAll();
        if (allEvents == null || allEvents.isEmpty()) {
            return;
        }

        List<JSONObject> events = new ArrayList<>();

        for (Map.Entry<String, ?> entry : allEvents.entrySet()) {
            String eventJsonStr = (String) entry.getValue();
            if (StringUtils.isNullOrEmpty(eventJsonStr)) {
                continue;
            }
            JSONObject eventJson = JsonUtils.toJSONObject(eventJsonStr);
            if (eventJson == null) {
                continue;
            }

            if (EventFactory.isCrashEvent(eventJson)) {
                CoreLogger.logAnalytics("Sending crash events from shared prefs");
                sendCrashEvent(eventJson, appId, token);
                continue;
            }

            events.add(eventJson);
        }

        // Non-crash events go out as one POST whatever their count; the five-event limit applies
        // only to the in-memory queue.
        if (!events.isEmpty()) {
            CoreLogger.logAnalytics("Sending remaining analytics events from shared prefs, size: " + events.size());
            sendBatch(events, appId, token);
        }
    }

    /**
     * Writes the same way as persistEvent. Because the event id is the key, caching one event
     * twice keeps a single entry.
     */
    void cacheEvent(JSONObject event) {
        if (event == null) {
            return;
        }
        final SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
        final String key = getEventId(event);
        if (StringUtils.isNullOrEmpty(key)) {
            return;
        }
        analyticsSharedPref.edit().putString(key, event.toString()).apply();
    }
}
