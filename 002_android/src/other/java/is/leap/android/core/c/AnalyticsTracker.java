/*
 * Turns context-detection callbacks into analytics event JSON and hands it to an EventSender,
 * first passing each queued event to the app's registered LeapEventListener. Each callback checks
 * the project parameters on the calling thread. It then posts the event building and enqueueing to
 * the supplied ThreadHandler. The lastKey field is shared by onElementSeen, onFlowStart and
 * onElementSeenOnPage, and it drops a repeat of the most recently accepted key until
 * clearLastEventKey resets it. Crash events skip the queue and the client listener and go to
 * EventSender.sendCrashEvent. The SDK-disable event is queued with the caller's credentials and
 * then followed by a queue flush.
 */
package is.leap.android.core.c;


import is.leap.android.LeapEventListener;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLog;
import is.leap.android.core.contextdetection.ContextDetectionListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParameters;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker implements ContextDetectionListener {

    /**
     * Last dedup key accepted by a keyed callback. It is null after construction or
     * clearLastEventKey, so the next keyed event is then never treated as a repeat. It is read and
     * written on the caller's thread, not inside the posted tasks.
     */
    private String lastKey;
    /**
     * Every event build, enqueue and flush in this class runs as a task posted here; only the
     * dedup checks and the queue-emptiness check run on the caller's thread.
     */
    private final AppExecutors.ThreadHandler handler;
    private final EventSender eventSender;

    public AnalyticsTracker(AppExecutors.ThreadHandler handler) {
        this.handler = handler;
        // The sender is created per tracker and owns the event queue, so all events from this
        // tracker share one queue.
        this.eventSender = new EventSender();
    }

    /**
     * Converts the event to a string map for the app's listener. It returns at once when no
     * listener is registered. A JSONException leaves the empty map built above, so the listener is
     * skipped; a null or empty map from the conversion also skips it.
     */
    private void notifyClientListener(JSONObject jsonObject) {
        final LeapEventListener clientCallback = LeapCoreInternal.getEventListener();
        if (clientCallback == null) {
            return;
        }
        Map<String, String> eventMap = new HashMap<>();
        try {
            eventMap = InstructionValidator.toEventMap(jsonObject);
        } catch (JSONException ignore) {
        }
        if (eventMap != null && !eventMap.isEmpty()) {
            LeapLog.log("Sending client callback : " + new JSONObject(eventMap).toString());
            clientCallback.onEvent(eventMap);
        }
    }

    /**
     * Returns true, after logging, when there are no project parameters; every caller then returns
     * without building or posting an event.
     */
    private boolean isProjectParamMissing(ProjectParameters projectParam) {
        if (projectParam == null) {
            LeapLog.log("projectParam not available, so can't send analytics");
            return true;
        }
        return false;
    }

    /**
     * Used where the caller supplies the credentials, so the event is queued under those rather
     * than the cached ones.
     */
    private void enqueueEvent(JSONObject eventJson, String appKey, String leapUid) {
        notifyClientListener(eventJson);
        eventSender.enqueue(eventJson, appKey, leapUid);
    }

    /**
     * The app key and uid are read from LeapCoreCache when the posted task runs, not when the
     * callback was made.
     */
    private void enqueueDefaultEvent(JSONObject eventJson) {
        notifyClientListener(eventJson);
        eventSender.enqueue(eventJson, LeapCoreCache.appKey, LeapCoreCache.leapUid);
    }

    @Override
    public void onFlowSuccess(ProjectParameters projectParam, final String language) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        // Building the event inside the task means the id and timestamp are taken when the handler
        // runs it, not at the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("flow_success", projectParam).setLanguage(language).toJson();
                LeapLog.log("flow_success: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onLeapSdkDisable(ProjectParameters projectParam, final String appKey, final String leapUid) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("leap_sdk_disable", projectParam).toJson();
                LeapLog.log("leap_sdk_disable: " + event.toString());
                // The disable event is queued first, so the flush requested next includes it.
                enqueueEvent(event, appKey, leapUid);
                // Called from inside the handler task, this finds the queue non-empty and posts a
                // further task. The drain therefore runs after this task finishes.
                flushPendingEventsInQueue(appKey, leapUid);
            }
        });
    }

    @Override
    public void onFlowOptIn(ProjectParameters projectParam, final String language) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("flow_opt_in", projectParam).setLanguage(language).toJson();
                LeapLog.log("flow_opt_in: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onFlowOptOut(ProjectParameters projectParam, final String language) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("flow_opt_out", projectParam).setLanguage(language).toJson();
                LeapLog.log("flow_opt_out: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onElementSeen(ProjectParameters projectParam, final String language, final String instructionName, String key) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        // Unlike the other keyed callbacks, the key is compared as given, with no language suffix.
        // An equal key to the last accepted one sends nothing.
        if (key.equals(lastKey)) {
            return;
        }
        // lastKey is updated before posting, so an identical call made before the task runs is
        // already dropped.
        lastKey = key;
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("element_seen", projectParam)
                        .setLanguage(language)
                        .setInstructionName(instructionName)
                        .toJson();
                LeapLog.log("element_seen: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onFlowStart(ProjectParameters projectParam, final String language, String flowKey) {
        // Flow key and language make one dedup key; for example "tour" in "en" gives "tour_en", so
        // the same flow started in "hi" is a new key and is sent.
        String key = flowKey + "_" + language;
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        if (key.equals(lastKey)) {
            return;
        }
        lastKey = key;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the language is added here; the flow key is used for deduplication and does
                // not go into the event.
                JSONObject event = EventFactory.createEventBuilder("flow_start", projectParam).setLanguage(language).toJson();
                LeapLog.log("flow_start: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onFlowStop(ProjectParameters projectParam, final String language, final String pageName, final String instructionName) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("flow_stop", projectParam)
                        .setLanguage(language)
                        .setPageName(pageName)
                        .setInstructionName(instructionName)
                        .toJson();
                LeapLog.log("flow_stop: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onElementSeenOnPage(ProjectParameters projectParam, final String language, final String pageName, final String instructionName, String elementKey) {
        // Same key scheme as onFlowStart; for example "btn" in "en" becomes "btn_en". It shares
        // lastKey with the other keyed callbacks, so a flow start between two sightings of the
        // same element lets the second one through.
        String key = elementKey + "_" + language;
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        if (key.equals(lastKey)) {
            return;
        }
        lastKey = key;
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("element_seen", projectParam)
                        .setLanguage(language)
                        .setPageName(pageName)
                        .setInstructionName(instructionName)
                        .toJson();
                LeapLog.log("element_seen: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onLanguageChange(ProjectParameters projectParam, String language, String previousLanguage) {
        // A change to the same language, such as "en" to "en", sends nothing.
        if (isProjectParamMissing(projectParam) || language.equals(previousLanguage)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("flow_language_change", projectParam)
                        .setLanguage(language)
                        .setPreviousLanguage(previousLanguage)
                        .toJson();
                LeapLog.log("flow_language_change: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onElementAction(ProjectParameters projectParam, final String language, final String actionEventType, final String actionEventValue) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("element_action", projectParam)
                        .setLanguage(language)
                        .setActionEventType(actionEventType)
                        .setActionEventValue(actionEventValue)
                        .toJson();
                LeapLog.log("element_action: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onFlowDisable(ProjectParameters projectParam, final String language) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.createEventBuilder("flow_disable", projectParam).setLanguage(language).toJson();
                LeapLog.log("flow_disable: " + event.toString());
                enqueueDefaultEvent(event);
            }
        });
    }

    @Override
    public void onCrash(ProjectParameters projectParam, String crashInfo, final String appKey, final String leapUid) {
        if (isProjectParamMissing(projectParam)) {
            return;
        }
        // A null crash text sends nothing. Otherwise the crash is built and sent directly,
        // bypassing the queue and the client listener.
        if (crashInfo == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = EventFactory.buildCrashEvent(crashInfo, projectParam);
                LeapLog.log("leap_crash: " + event.toString());
                eventSender.sendCrashEvent(event, appKey, leapUid);
            }
        });
    }

    @Override
    public void clearLastEventKey() {
        // After this, the next keyed event is sent even if it repeats the one before.
        lastKey = null;
    }

    @Override
    public void flushCachedEvents(final String appKey, final String leapUid) {
        // Resends events kept in shared preferences from earlier failed sends, as a task on the
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LeapLog.log("flushCachedEvents()");
                eventSender.flushSavedEvents(appKey, leapUid);
            }
        });
    }

    @Override
    public void flushPendingEventsInQueue(final String appKey, final String leapUid) {
        // Checked on the caller's thread; when the queue is empty no task is posted at all.
        if (eventSender.isQueueEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                LeapLog.log("flushPendingEventsInQueue()");
                eventSender.flushQueue(appKey, leapUid);
            }
        });
    }

}
