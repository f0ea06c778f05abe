/*
 * Buffers analytics events in an in-memory queue and also stores each one in a shared-preferences
 * store keyed by its "id" field, then posts them over HTTP with SSL pinning. addEvent stores the
 * event first and then queues it, sending the queued batch through sendEvent whenever the queue is
 * full. Crash events are posted one at a time by sendCrashEvent to a separate crash URL. A 200
 * response deletes the sent events from the store; any other status or a failure leaves them
 * there, so sendEventsInSharedPrefs can send them again later. Both send methods pass the same
 * ThreadExecutor to their requests.
 */
package is.leap.android.core.analytics;

import android.content.SharedPreferences;
import android.content.res.Resources;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.networking.BaseDownloadManager;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JSONUtil;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class AnalyticsSender extends BaseDownloadManager {
    private final ThreadExecutor threadExecutor;
    private final AnalyticsPayloadQueue analyticsPayloadQueue;
    private final Resources resources;

    AnalyticsSender(Resources resources) {
        this.resources = resources;
        this.threadExecutor = new ThreadExecutor();
        this.analyticsPayloadQueue = new AnalyticsPayloadQueue();
    }

    void addEvent(JSONObject json, String apiKey, String leapUID) {
        // The current batch is sent before this event is appended, so this event starts the next
        // batch.
        if (this.analyticsPayloadQueue.isQueueFull()) {
            LeapCoreLogger.debugAnalytics("Analytics Queue size full, flushing...");
            this.flushPendingEventsInQueue(apiKey, leapUID);
        }

        LeapCoreLogger.debugAnalytics("Adding event to analytics Queue: " + json.optString("eventName")
                + " : " + json.toString());

        // Storing the event before queueing it keeps a copy that outlives the in-memory queue
        // until a 200 response deletes it; payloads without an "id" are queued but not stored.
        this.addEventsToSharedPrefs(json);

        this.analyticsPayloadQueue.append(json);
    }

    void clearRuntimeQueue() {
        this.analyticsPayloadQueue.flush();
    }

    boolean isRuntimeQueueEmpty() {
        return this.analyticsPayloadQueue.isQueueEmpty();
    }

    void flushPendingEventsInQueue(String apiKey, String leapUID) {
        // flush hands back the queued payloads; a null or empty result means there is nothing to
        // send, and no request is made.
        List<JSONObject> analyticsPayLoads = this.analyticsPayloadQueue.flush();

        if (analyticsPayLoads == null || analyticsPayLoads.isEmpty()) {
            return;
        }

        LeapCoreLogger.debugAnalytics("Sending event from analytics Queue, size: " + analyticsPayLoads.size());
        this.sendEvent(analyticsPayLoads, apiKey, leapUID);
    }

    /**
     * Synchronized on this instance together with sendEvent, so only building and submitting the
     * request is serialized; the callbacks run later, outside the lock.
     */
    synchronized void sendCrashEvent(final JSONObject event, String apiKey, String leapUID) {
        Http.Request req = new Http.Request("POST")
                .withSSLPinning(this.resources)
                .url(AnalyticsSender.this.getCrashAnalyticsUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(event)
                .header(getAnalyticsHeader(apiKey, leapUID));

        req.execute(threadExecutor, new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response res) {
                int status = res.status;
                // Only exactly 200 counts as sent; any other status, even another 2xx, leaves the
                // event stored so it can be resent.
                if (status == 200 /*success*/) {
                    LeapCoreLogger.debugAnalytics("Crash event successfully sent");
                    AnalyticsSender.this.removeEventFromSharedPrefs(event);
                } else {
                    LeapCoreLogger.debugAnalytics("Crash event sending failed with code : " + status);
                }
            }

            @Override
            public void onFailure(Http.Request req, Http.Response res, Exception e) {
                LeapCoreLogger.debugAnalytics("Crash event sending failed: " + e.getMessage());
            }
        });
    }

    /**
     * The whole list goes out as one request body, and on success every event in the list is
     * deleted from the store by its id.
     */
    private synchronized void sendEvent(final List<JSONObject> eventList, final String apiKey, final String leapUID) {
        Http.Request req = new Http.Request("POST")
                .withSSLPinning(this.resources)
                .url(AnalyticsSender.this.getAnalyticsUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(eventList)
                .header(getAnalyticsHeader(apiKey, leapUID));

        req.execute(threadExecutor, new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response res) {
                int status = res.status;
                if (status == 200 /*success*/) {
                    LeapCoreLogger.debugAnalytics("Analytics event successfully sent");
                    AnalyticsSender.this.removeEventFromSharedPrefs(eventList);
                } else {
                    LeapCoreLogger.debugAnalytics("Analytics event sending failed with code : " + status);
                }
            }

            @Override
            public void onFailure(Http.Request req, Http.Response res, Exception e) {
                LeapCoreLogger.debugAnalytics("Analytics event sending failed: " + e.getMessage());
            }
        });
    }

    /**
     * Sends all the events saved in shared prefs.
     */
    void sendEventsInSharedPrefs(String apiKey, String leapUID) {
        SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
        if (analyticsSharedPref == null) {
            return;
        }

        Map<String, ?> sharedPrefsMap = analyticsSharedPref.getAll();
        if (sharedPrefsMap == null || sharedPrefsMap.isEmpty()) {
            return;
        }

        List<JSONObject> analyticalEvents = new ArrayList<>();
        for (Map.Entry<String, ?> entry : sharedPrefsMap.entrySet()) {
            // Each value is expected to be a JSON string as written by addEventsToSharedPrefs;
            // blank or unparsable entries are skipped but stay in the store.
            String payload = (String) entry.getValue();
            if (StringUtils.isNullOrEmpty(payload)) {
                continue;
            }

            JSONObject jsonObject = JSONUtil.getJSONFromString(payload);
            if (jsonObject == null) {
                continue;
            }

            // Crash events are split off because each one is posted separately to the crash URL;
            // for example, 2 crash entries and 5 other entries produce 3 requests.
            if (AnalyticsEvent.isCrashEvent(jsonObject)) {
                LeapCoreLogger.debugAnalytics("Sending crash events from shared prefs");
                this.sendCrashEvent(jsonObject, apiKey, leapUID);
            } else {
                analyticalEvents.add(jsonObject);
            }
        }

        if (!analyticalEvents.isEmpty()) {
            LeapCoreLogger.debugAnalytics("Sending remaining analytics events from shared prefs, size: "
                    + analyticalEvents.size());
            this.sendEvent(analyticalEvents, apiKey, leapUID);
        }
    }

    /**
     * Adds {@code payload} in shared prefs.
     *
     * @param payload JSON which needs to be stored in shared prefs.
     */
    void addEventsToSharedPrefs(JSONObject payload) {
        if (payload == null) {
            return;
        }

        SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();

        // The "id" field is the storage key, so storing a second payload with the same id replaces
        // the first.
        String eventId = getEventId(payload);
        if (StringUtils.isNullOrEmpty(eventId)) {
            return;
        }

        // apply() commits to memory at once and writes to disk asynchronously, so there is no
        // success result to check here.
        analyticsSharedPref.edit()
                .putString(eventId, payload.toString())
                .apply();
    }

    private String getEventId(JSONObject payload) {
        if (payload == null) {
            return null;
        }

        // A missing id becomes "" through the default and is then returned as null, which callers
        // treat as "do not store or remove".
        String eventId = payload.optString("id", "");
        if (StringUtils.isNullOrEmpty(eventId)) {
            return null;
        }

        return eventId;
    }

    /**
     * Removes events from the shared prefs.
     *
     * @param events List of {@link JSONObject} to be removed.
     */
    private void removeEventFromSharedPrefs(List<JSONObject> events) {
        if (events == null || events.isEmpty()) {
            return;
        }

        Map<String, ?> analyticsPrefsMap = LeapSharedPref.getAnalyticsSharedPref().getAll();
        // The whole removal is skipped only when the stored entries cannot be read.
        if (analyticsPrefsMap == null) {
            return;
        }

        // Each event is matched by its own id; events without an id are skipped, and the rest are
        // still removed.
        for (JSONObject jsonObject : events) {
            this.removeEventFromSharedPrefs(jsonObject);
        }
    }

    /**
     * Removes {@code jsonObject} from shared prefs if it exists.
     *
     * @param jsonObject JSON which needs to be removed from shared prefs.
     */
    private void removeEventFromSharedPrefs(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        String eventId = getEventId(jsonObject);
        if (StringUtils.isNullOrEmpty(eventId)) {
            return;
        }

        SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
        // Skips the edit when the id is already gone, for example when an earlier response has
        // removed it.
        if (!analyticsSharedPref.contains(eventId)) {
            return;
        }

        analyticsSharedPref.edit()
                .remove(eventId)
                .apply();
    }
}
