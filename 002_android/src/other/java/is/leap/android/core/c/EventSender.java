/*
 * Sends analytics events in batches to the analytics URL and crash events one at a time to the
 * exception URL. Both are POSTs run on this class's own ThreadExecutor, with identity headers
 * built from the given app key and uid. Regular events wait in an EventQueue and are drained into
 * one batch when the queue is full or when flushQueue is called. Events whose request fails are
 * stored in the analytics shared preferences keyed by their "id", and a 200 response removes any
 * stored copy. flushSavedEvents reads all stored entries back and resends them, crash events one
 * by one and the rest as one batch.
 */
package is.leap.android.core.c;

import android.content.SharedPreferences;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapLog;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.networking.BaseApiClient;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class EventSender extends BaseApiClient {

    private final ThreadExecutor executor = new ThreadExecutor();
    private final EventQueue queue = new EventQueue();

    /**
     * On 200 each event's stored copy, if any, is removed. Another status only logs, and the
     * events are not stored. onFailure stores every event in the batch so flushSavedEvents can
     * retry it.
     */
    private synchronized void sendBatch(final List<JSONObject> events, String appKey, String leapUid) {
        new Http.Request("POST")
                .url(analyticsUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(events)
                .header(identityHeaders(appKey, leapUid))
                .execute(executor, new Http.HttpCb() {
                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        int code;
                        if ((code = response.status) == 200) {
                            LeapLog.log("Analytics event successfully sent");
                            removeEvents(events);
                        } else {
                            LeapLog.log("Analytics event sending failed with code : " + code);
                        }
                    }

                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception exception) {
                        LeapLog.log("Adding failed analytics events to shared prefs");
                        saveEvents(events);
                    }
                });
    }

    /**
     * Skips null events and events without an id. The JSON string is stored under the id, so
     * saving the same crash twice overwrites one entry.
     */
    private void saveCrashEvent(JSONObject eventJson) {
        if (eventJson == null) {
            return;
        }
        SharedPreferences sharedPreferences = LeapSharedPref.getAnalyticsSharedPref();
        String eventId = getEventId(eventJson);
        if (StringUtils.isNullOrEmpty(eventId)) {
            return;
        }
        sharedPreferences.edit().putString(eventId, eventJson.toString()).apply();
    }

    /**
     * A missing or empty "id" gives null, so such an event is never stored or removed.
     */
    private String getEventId(JSONObject eventJson) {
        if (eventJson == null) {
            return null;
        }
        String id = eventJson.optString("id", "");
        if (StringUtils.isNullOrEmpty(id)) {
            return null;
        }
        return id;
    }

    /**
     * Empty or null lists do nothing; each event is stored separately under its own id.
     */
    private void saveEvents(List<JSONObject> eventJsonList) {
        if (eventJsonList == null || eventJsonList.isEmpty()) {
            return;
        }
        for (JSONObject eventJson : eventJsonList) {
            saveEvent(eventJson);
        }
    }

    /**
     * Skips null events and events without an id. A later save with the same id replaces the
     * stored entry.
     */
    private void saveEvent(JSONObject eventJson) {
        if (eventJson == null) {
            return;
        }
        SharedPreferences sharedPreferences = LeapSharedPref.getAnalyticsSharedPref();
        String eventId = getEventId(eventJson);
        if (StringUtils.isNullOrEmpty(eventId)) {
            return;
        }
        sharedPreferences.edit().putString(eventId, eventJson.toString()).apply();
    }

    private void removeEvents(List<JSONObject> eventJsonList) {
        if (eventJsonList == null || eventJsonList.isEmpty()) {
            return;
        }
        for (JSONObject eventJson : eventJsonList) {
            removeEvent(eventJson);
        }
    }

    /**
     * Events queued and sent at the first try were never stored, so the contains check skips them
     * without an edit.
     */
    private void removeEvent(JSONObject eventJson) {
        if (eventJson == null) {
            return;
        }
        String eventId = getEventId(eventJson);
        if (StringUtils.isNullOrEmpty(eventId)) {
            return;
        }
        SharedPreferences sharedPreferences = LeapSharedPref.getAnalyticsSharedPref();
        if (!sharedPreferences.contains(eventId)) return;
        sharedPreferences.edit().remove(eventId).apply();
    }

    /**
     * When the queue is full, its current contents are drained and sent first, so the new event
     * starts the next batch.
     */
    void enqueue(JSONObject event, String appKey, String leapUid) {
        if (queue.isFull()) {
            LeapLog.log("Analytics Queue size full, flushing...");
            flushQueue(appKey, leapUid);
        }
        LeapLog.log("Adding event to analytics Queue: " + event.toString());
        queue.add(event);
    }

    boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    /**
     * Drains the queue into one list. A null or empty result sends nothing.
     */
    void flushQueue(final String appKey, final String leapUid) {
        List<JSONObject> eventJsonList = queue.drain();
        if (eventJsonList == null || eventJsonList.isEmpty()) {
            return;
        }
        LeapLog.log("Sending event from analytics Queue, size: " + eventJsonList.size());
        sendBatch(eventJsonList, appKey, leapUid);
    }

    /**
     * Stores the crash before the request, so it stays stored if no response ever comes. A 200
     * removes it; another status leaves the stored copy for flushSavedEvents; onFailure writes it
     * again under the same id.
     */
    synchronized void sendCrashEvent(final JSONObject crashEvent, String appKey, String leapUid) {
        saveCrashEvent(crashEvent);
        new Http.Request("POST")
                .url(exceptionUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(crashEvent)
                .header(identityHeaders(appKey, leapUid))
                .execute(executor, new Http.HttpCb() {
                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        int code;
                        if ((code = response.status) == 200) {
                            LeapLog.log("Crash event successfully sent");
                            removeEvent(crashEvent);
                        } else {
                            LeapLog.log("Crash event sending failed with code : " + code);
                        }
                    }

                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception exception) {
                        LeapLog.log("Adding failed crash events to shared prefs");
                        saveCrashEvent(crashEvent);
                    }
                });
    }

    /**
     * Stored values are read as JSON strings; empty or unparsable ones are skipped and stay
     * stored. Crash events are resent one at a time through sendCrashEvent. The others go in a
     * single batch, and each entry is removed only after a 200 response.
     */
    void flushSavedEvents(String appKey, String leapUid) {
        SharedPreferences sharedPreferences = LeapSharedPref.getAnalyticsSharedPref();
        if (sharedPreferences == null) {
            return;
        }
        Map<String, ?> analyticsEvents = sharedPreferences.getAll();
        if (analyticsEvents == null || analyticsEvents.isEmpty()) {
            return;
        }
        List<JSONObject> eventJsonList = new ArrayList<>();
        for (Map.Entry<String, ?> entry : analyticsEvents.entrySet()) {
            String eventData = (String) entry.getValue();
            if (StringUtils.isNullOrEmpty(eventData)) {
                continue;
            }
            JSONObject eventJson = JsonUtils.toJsonObject(eventData);
            if (eventJson == null) {
                continue;
            }
            if (EventFactory.isCrashEvent(eventJson)) {
                LeapLog.log("Sending crash events from shared prefs");
                sendCrashEvent(eventJson, appKey, leapUid);
                continue;
            }
            eventJsonList.add(eventJson);
        }
        if (!eventJsonList.isEmpty()) {
            LeapLog.log("Sending remaining analytics events from shared prefs, size: " + eventJsonList.size());
            sendBatch(eventJsonList, appKey, leapUid);
        }
    }

}
