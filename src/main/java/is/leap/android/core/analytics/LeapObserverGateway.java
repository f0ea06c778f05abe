/*
 * Passes analytics events, device dimensions, the API key and logger settings to LeapObserver, and
 * filters repeated finder-event batches. A caller opens a batch with startFinderEvents, adds
 * events with appendFinderEvent and ends it with flushFinderEvents. A flush sends the batch only
 * when it differs from the remembered previous batch, then remembers it. init must run first
 * because it creates both lists. All state is static and shared.
 */
package is.leap.android.core.analytics;

import android.app.Application;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.observer.LeapObserver;
import is.leap.android.observer.api.ObserverApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class LeapObserverGateway {

    /**
     * Matched by exact name. Map sizes are still compared first, so an ignored key present in only
     * one event makes the events differ.
     */
    public static final List<String> ignoredKeys = new ArrayList<>(Arrays.asList(
            // Ignored when comparing finder events
            "string.created_at",
            "long.timestamp"
    ));

    public static List<Map<String, Object>> previousFinderEvents;
    public static List<Map<String, Object>> currentFinderEvents;

    public static void init(Application mApp, String leapId,
                            String sessionId, Map<String, Object> deviceInfoMap, String sdkVersionName,
                            int sdkVersionCode, String apiKey){
        // The base URL is copied only here, so later changes to LeapCoreCache.apiBaseUrl are not
        // passed on by this class.
        ObserverApi.CORE_BASE_URL = LeapCoreCache.apiBaseUrl;
        LeapObserver.init(mApp, leapId, sessionId, deviceInfoMap, sdkVersionName, sdkVersionCode, apiKey);
        // Re-running init forgets the remembered batch, so the next flush sends again.
        previousFinderEvents = new ArrayList<>();
        currentFinderEvents = new ArrayList<>();
    }

    public static void sendEvent(Map<String, Object> eventMap) {
        if(isEventSendingDisabled())
            return;
        LeapObserver.sendEvent(eventMap, false);
    }

    /**
     * Only sendEvent consults this check; flushFinderEvents sends through it.
     */
    public static boolean isEventSendingDisabled() {
        return LeapCoreInternal.getInstance().getApiKey() == null ||
               LeapCoreInternal.getInstance().getApiKey().isEmpty() ||
               LeapCoreCache.disableEventSending || !LeapCoreCache.isLeapEnabled;
    }

    public static void startFinderEvents() {
        currentFinderEvents = new ArrayList<>();
    }

    public static void appendFinderEvent(Map<String, Object> event) {
        currentFinderEvents.add(event);
    }

    public static void clearPreviousFinderEvents() {
        previousFinderEvents.clear();
    }

    /**
     * After [A,B] is flushed, [A2,B] where A2 differs only in created_at or timestamp sends
     * nothing. An empty batch sends nothing but empties the snapshot, so the next [A,B] goes out
     * again.
     */
    public static void flushFinderEvents() {
        try {
            // The copies are shallow: new lists and maps whose values are shared with the
            // originals.
            List<Map<String, Object>> currentFinderEventsCopy = copyEventList(currentFinderEvents);
            List<Map<String, Object>> previousFinderEventsCopy = copyEventList(previousFinderEvents);

            if (!finderEventsEqual(currentFinderEventsCopy, previousFinderEventsCopy)) {
                for(Map<String, Object> currentEvent: currentFinderEventsCopy)
                    if(currentEvent != null)
                        sendEvent(currentEvent);
                snapshotCurrentEvents();
            }
            // Clear the queue
            currentFinderEvents = new ArrayList<>();
        } catch (Exception ignored) {
        }
    }

    public static List<Map<String, Object>> copyEventList(List<Map<String, Object>> events) {
        List<Map<String, Object>> copiedFinderEventList = new ArrayList<>();
        for (Map<String, Object> eventMap : events) {
            copiedFinderEventList.add(copyEventMap(eventMap));
        }
        return copiedFinderEventList;
    }

    public static void snapshotCurrentEvents() {
        previousFinderEvents.clear();
        for (Map<String, Object> currentEvent : currentFinderEvents) {
            previousFinderEvents.add(copyEventMap(currentEvent));
        }
    }

    public static Map<String, Object> copyEventMap(Map<String, Object> originalMap) {
        Map<String, Object> eventMapCopy = new HashMap<>();
        for (Map.Entry<String, Object> pair : originalMap.entrySet()) {
            eventMapCopy.put(pair.getKey(), pair.getValue());
        }
        return eventMapCopy;
    }

    /**
     * Comparison is positional, so [A,B] and [B,A] differ; an exception while comparing counts as
     * a difference.
     */
    public static boolean finderEventsEqual(List<Map<String, Object>> currentEvents, List<Map<String, Object>> previousEvents) {
        if (currentEvents == null && previousEvents == null) return true;
        if (currentEvents == null || previousEvents == null) return false;

        int currentSize = currentEvents.size();
        if (currentSize != previousEvents.size()) return false;

        for (int i = 0; i < currentSize; i++) {
            try {
                if (!eventMapsEqual(currentEvents.get(i), previousEvents.get(i))) return false;
            } catch (Exception ignored) {
                return false;
            }
        }

        return true;
    }

    /**
     * After the size check, a key absent from the previous map compares its value against null.
     */
    public static boolean eventMapsEqual(Map<String, Object> currentEventsMap, Map<String, Object> previousEventsMap) {
        if (currentEventsMap == null && previousEventsMap == null) return true;
        if (currentEventsMap == null || previousEventsMap == null) return false;

        int currentSize = currentEventsMap.size();
        if (currentSize != previousEventsMap.size()) return false;

        for (String key : currentEventsMap.keySet()) {
            if (ignoredKeys.contains(key)) continue;
            if (!Objects.equals(currentEventsMap.get(key), previousEventsMap.get(key))) return false;
        }

        return true;
    }

    public static void saveDeviceDimensions(int deviceWidth, int deviceHeight) {
        LeapObserver.saveDeviceDimensions(deviceWidth, deviceHeight);
    }

    public static void setApiKey(String apiKey) {
        LeapObserver.setApiKey(apiKey);
    }

    public static void setLoggerConfig(JSONObject loggerConfig){
        LeapObserver.setLoggerConfig(loggerConfig);
    }
}
