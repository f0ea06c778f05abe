/*
 * Turns SDK context events into analytics events. Each report method checks the deployment info on
 * the calling thread, then posts work to the shared handler, which builds the event JSON with
 * EventFactory and passes it to dispatchEvent or trackEvent. Those two drop everything in preview
 * mode. Otherwise they hand the event to the client callback as a string map and to EventSender,
 * which persists it and queues it for batched upload. A single lastTrackedKey field, written on
 * the calling thread, suppresses back-to-back duplicates for three of the methods until clear
 * resets it. reportContext only stores a crash event, while reportRaw and reportLanguage post
 * uploads of the stored and the queued events.
 */
package is.leap.android.core.c;


import is.leap.android.LeapEventCallbacks;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.CoreLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.ContextEventListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DeploymentInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker implements ContextEventListener {
    private final AppExecutors.ThreadHandler handler;
    /**
     * Last dedup key accepted by reportAnchorAction, reportInstructionEvent or reportActionTaken.
     * The three share it, so a key only blocks a call that produces the identical string, and any
     * different key, from any of them, replaces it. It is null after clear.
     */
    private String lastTrackedKey;
    /**
     * Owns the in-memory queue and the SharedPreferences store of unsent events; every event this
     * class emits goes through it.
     */
    private final EventSender eventSender;

    public AnalyticsTracker(AppExecutors.ThreadHandler handler) {
        this.handler = handler;
        this.eventSender = new EventSender();
    }

    /**
     * Gives the app's registered LeapEventCallbacks the event as a flat string map, with the
     * session, project and deployment ids removed by EventUtils.toParamMap. It does nothing if no
     * callback is registered.
     */
    private void dispatchClientCallback(JSONObject eventJson) {
        final LeapEventCallbacks eventCallbacks = LeapCoreInternal.getEventCallbacks();
        if (eventCallbacks == null) {
            return;
        }

        Map<String, String> inputParams = new HashMap<>();
        // If the conversion throws, the assignment never happens and the map stays the empty one
        // created above, so the empty check below skips the callback.
        try {
            inputParams = EventUtils.toParamMap(eventJson);
        } catch (JSONException ignored) {
        }
        if (inputParams == null || inputParams.isEmpty()) {
            return;
        }
        CoreLogger.logAnalytics("Sending client callback : " + new JSONObject(inputParams).toString());
        eventCallbacks.onEvent(inputParams);
    }

    /**
     * Shared guard for the report methods. It returns true and logs when there is no deployment
     * info, because EventFactory reads that object's fields.
     */
    private boolean isProjectMissing(DeploymentInfo projectParam) {
        if (projectParam == null) {
            CoreLogger.logAnalytics("projectParam not available, so can't send analytics");
            return true;
        }
        return false;
    }

    /**
     * Same path as dispatchEvent, but it uploads with the caller's appId and token instead of the
     * ones cached in LeapCoreCache.
     */
    private void trackEvent(JSONObject event, String appId, String token) {
        // Preview mode is read when the posted runnable runs, not when the report method was
        // called, so the flag's value at run time decides whether the event is kept.
        if (LeapCoreCache.isPreviewModeON) {
            return;
        }
        dispatchClientCallback(event);
        eventSender.queueEvent(event, appId, token);
    }

    private void dispatchEvent(JSONObject eventJson) {
        if (LeapCoreCache.isPreviewModeON) {
            return;
        }
        dispatchClientCallback(eventJson);
        // If the queue already holds five events, this call first flushes them using the cached
        // appId and token.
        eventSender.queueEvent(eventJson, LeapCoreCache.appId, LeapCoreCache.token);
    }

    @Override
    public void reportCrossClick(DeploymentInfo projectParam, String language) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        // The event is built inside the runnable, so its id, session id and timestamp are captured
        // on the handler thread when the task runs, not when this method is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJson = EventFactory.newBuilder("flow_success", projectParam)
                        .setLanguage(language)
                        .build();
                CoreLogger.logAnalytics("flow_success: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportAssistEvent(DeploymentInfo projectParam, String appId, String token) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // leap_sdk_disable carries no language. Outside preview mode, trackEvent leaves
                // the queue non-empty, so the reportLanguage call below posts a flush in a later
                // handler task. That uploads this event with the given appId and token instead of
                // waiting for the queue to fill.
                final JSONObject eventJson = EventFactory.newBuilder("leap_sdk_disable", projectParam).build();
                CoreLogger.logAnalytics("leap_sdk_disable: " + eventJson.toString());
                trackEvent(eventJson, appId, token);
                reportLanguage(appId, token);
            }
        });
    }

    @Override
    public void reportEvent(DeploymentInfo projectParam, String language) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJson = EventFactory.newBuilder("flow_opt_in", projectParam)
                        .setLanguage(language)
                        .build();
                CoreLogger.logAnalytics("flow_opt_in: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportVisibility(DeploymentInfo projectParam, String language) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJson = EventFactory.newBuilder("flow_opt_out", projectParam)
                        .setLanguage(language)
                        .build();
                CoreLogger.logAnalytics("flow_opt_out: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportAnchorAction(DeploymentInfo projectParam, String language, String elementName, String source) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        //Track only if tracking key doesn't match last tracking key.
        String trackingKey = source;
        if (trackingKey.equals(lastTrackedKey)) {
            return;
        } else {
            lastTrackedKey = trackingKey;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJson = EventFactory.newBuilder("element_seen", projectParam)
                        .setLanguage(language)
                        .setElementName(elementName)
                        .build();
                CoreLogger.logAnalytics("element_seen: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportInstructionEvent(DeploymentInfo projectParam, String language, String source) {
        // Key example: source "step2" with language "hi" gives "step2_hi". A second call with the
        // same pair is dropped until another key is recorded or clear runs, while the same source
        // in a new language is reported.
        String trackingKey = source + "_" + language;
        if (isProjectMissing(projectParam)) {
            return;
        }

        // The key is recorded before posting, so a blocked call never reaches the handler, and the
        // key stays recorded even if the posted event is later dropped in preview mode.
        if (trackingKey.equals(lastTrackedKey)) {
            return;
        } else {
            lastTrackedKey = trackingKey;
        }


        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJson = EventFactory.newBuilder("flow_start", projectParam)
                        .setLanguage(language)
                        .build();
                CoreLogger.logAnalytics("flow_start: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportFlowAction(DeploymentInfo projectParam, String language, String pageName, String elementName) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJson = EventFactory.newBuilder("flow_stop", projectParam)
                        .setLanguage(language)
                        .setPageName(pageName)
                        .setElementName(elementName)
                        .build();
                CoreLogger.logAnalytics("flow_stop: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportActionTaken(DeploymentInfo projectParam, String language, String pageName, String elementName, String source) {
        // Uses the same source_language key format as reportInstructionEvent. A flow_start
        // followed directly by an element_seen for the same source and language therefore reports
        // only the first.
        String trackingKey = source + "_" + language;
        if (isProjectMissing(projectParam)) {
            return;
        }

        if (trackingKey.equals(lastTrackedKey)) {
            return;
        } else {
            lastTrackedKey = trackingKey;
        }


        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJson = EventFactory.newBuilder("element_seen", projectParam)
                        .setLanguage(language)
                        .setPageName(pageName)
                        .setElementName(elementName)
                        .build();
                CoreLogger.logAnalytics("element_seen: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportTransition(DeploymentInfo projectParam, String language, String previousLanguage) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        // No event is sent when the language did not change; language must be non-null, since
        // equals is called on it.
        if (language.equals(previousLanguage)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJSON = EventFactory.newBuilder("flow_language_change", projectParam)
                        .setLanguage(language)
                        .setPreviousLanguage(previousLanguage)
                        .build();
                CoreLogger.logAnalytics("flow_language_change: " + eventJSON.toString());
                dispatchEvent(eventJSON);
            }
        });
    }

    @Override
    public void reportCompletion(DeploymentInfo projectParam, String language, String actionType, String value) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // element_action carries the action type and value alongside the language; putOpt
                // omits whichever of them is null.
                final JSONObject eventJson = EventFactory.newBuilder("element_action", projectParam)
                        .setLanguage(language)
                        .setActionEventType(actionType)
                        .setActionEventValue(value)
                        .build();
                CoreLogger.logAnalytics("element_action: " + eventJson.toString());
                dispatchEvent(eventJson);
            }
        });
    }

    @Override
    public void reportDismiss(DeploymentInfo projectParam, String language) {
        if (isProjectMissing(projectParam)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject eventJSON = EventFactory.newBuilder("flow_disable", projectParam)
                        .setLanguage(language)
                        .build();
                CoreLogger.logAnalytics("flow_disable: " + eventJSON.toString());
                dispatchEvent(eventJSON);
            }
        });

    }

    @Override
    public void reportContext(DeploymentInfo projectParam, String context, String language, String source) {
        // The crash event is built and written to SharedPreferences right here on the calling
        // thread, without the queue or the client callback. It is uploaded by itself to the crash
        // URL the next time reportRaw runs sendStoredEvents.
        if (isProjectMissing(projectParam) || context == null) {
            return;
        }

        JSONObject eventJson = EventFactory.createCrashEvent(context, projectParam);
        eventSender.cacheEvent(eventJson);
    }

    /**
     * After this, the next report with any key is sent, even one identical to the last accepted
     * key.
     */
    @Override
    public void clear() {
        //reset last tracked key here
        this.lastTrackedKey = null;
    }


    /**
     * Uploads everything persisted in SharedPreferences from the handler thread, crash events one
     * by one and the rest as one batch. This includes events still waiting in the in-memory queue,
     * because queueEvent persists each one as it queues it.
     */
    @Override
    public void reportRaw(final String widgetId, final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CoreLogger.logAnalytics("flushCachedEvents()");
                eventSender.sendStoredEvents(widgetId, token);
            }
        });
    }

    @Override
    public void reportLanguage(final String widgetId, final String token) {
        // The emptiness check runs on the calling thread, so nothing is posted when the queue is
        // empty at call time. The posted task drains whatever the queue holds when it runs.
        if (eventSender.isQueueEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CoreLogger.logAnalytics("flushPendingEventsInQueue()");
                eventSender.flushQueue(widgetId, token);
            }
        });
    }
}
