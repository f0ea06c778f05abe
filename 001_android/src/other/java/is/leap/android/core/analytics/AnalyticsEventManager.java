/*
 * Turns SDK lifecycle callbacks into analytics events. Each handler drops the call when the
 * project parameters are null. Otherwise it posts a task to the background handler, which builds
 * the JSON with AnalyticsEvent's builder and passes it to sendEvent. sendEvent does nothing in
 * preview mode; otherwise it gives the event to the app's registered event callback as a string
 * map, then queues it on the AnalyticsSender for upload with the cached API key and user id.
 * SDK-disable and crash events are written straight to shared-preferences storage instead. Two
 * pieces of state are shared across handlers: the session id set by onSessionStarted and the last
 * instruction id used to suppress repeated seen/start events.
 */
package is.leap.android.core.analytics;

import android.content.res.Resources;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.contextdetection.AnalyticsEventListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParam;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventManager implements AnalyticsEventListener {
    /**
     * Set by onSessionStarted and read when each posted task runs, not when the handler is called,
     * so a task still waiting when a new session starts carries the new id.
     */
    private String sessionId;
    /**
     * Event building and sending run on this handler, while the guard checks before each post run
     * on the caller's thread.
     */
    private final AppExecutors.ThreadHandler bgThread;
    /**
     * Holds both the runtime queue used by sendEvent and the shared-preferences store used for
     * disable and crash events.
     */
    private final AnalyticsSender analyticsSender;

    // To check whether the same instruction's view is opened twice
    private String lastInstructionId;

    public AnalyticsEventManager(Resources resources,
                                 AppExecutors.ThreadHandler bgThread) {
        this.bgThread = bgThread;
        this.analyticsSender = new AnalyticsSender(resources);

    }

    @Override
    public void onSessionStarted(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onProjectTerminated(ProjectParam projectParam, String locale, String terminationRule) {
        String projectTerminationEvent = "project_termination";
        // A null projectParam would fail inside the builder, which reads its fields, so it is
        // rejected here before anything is posted.
        if (isProjectParamInValid(projectTerminationEvent, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                // Locale and termination rule may be null; null fields are left out of the JSON.
                JSONObject event = AnalyticsEvent.withBuilder(projectTerminationEvent, projectParam, sessionId)
                        .setLocale(locale)
                        .setTerminationRule(terminationRule)
                        .create();

                sendEvent(event);
            }
        });

    }

    /**
     * Delivers the event to the app-level LeapEventCallbacks, if one is registered. A
     * JSONException during conversion is swallowed and leaves the map empty. A null or empty map
     * means nothing is delivered, so a failed conversion does not stop sendEvent from queuing the
     * event afterwards.
     */
    private void emit(final JSONObject json) {
        LeapEventCallbacks eventListener = LeapCoreInternal.getLeapEventListener();
        if (eventListener == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        try {
            map = AnalyticsUtils.getClientCallbackMapFromJSON(json);
        } catch (JSONException ignored) {
        }

        if (map == null || map.isEmpty()) {
            return;
        }

        LeapCoreLogger.debugAnalytics("Sending client callback for event: " + map.get("eventName") + " : " +
                new JSONObject(map).toString());
        eventListener.onEvent(map);
    }

    @Override
    public void onFlowSuccess(String parentProjectId, String parentProjectName, String parentDeploymentVersion,
                              ProjectParam projectParam,
                              String locale,
                              String selectedFlowTitle, String selectedProjectId) {
        String eventName = "flow_success";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                // Carries the selected flow title and project id alongside the parent project
                // fields; any that are null are omitted.
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setSelectedFlow(selectedFlowTitle)
                        .setParentProjectId(parentProjectId)
                        .setSelectedProjectId(selectedProjectId)
                        .setParentDeploymentVersion(parentDeploymentVersion)
                        .setParentProjectName(parentProjectName)
                        .create();

                sendEvent(event);
            }
        });
    }

    @Override
    public void onLeapSdkDisable(ProjectParam projectParam, final String apiKey, final String leapUID) {
        String eventName = "leap_sdk_disable";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        // Here the preview check comes before posting, because this path writes to storage
        // directly and never passes through sendEvent.
        if (LeapCoreCache.isPreviewModeON) {
            return;
        }


        bgThread.post(new Runnable() {
            @Override
            public void run() {
                // Order matters: the disable event is persisted first, the runtime queue is then
                // cleared, and finally a flush of the stored backlog is posted. That backlog
                // upload therefore includes the disable event.
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .create();
                analyticsSender.addEventsToSharedPrefs(event);
                analyticsSender.clearRuntimeQueue();
                flushCachedEvents(apiKey, leapUID);
            }
        });
    }

    @Override
    public void onFlowOptIn(ProjectParam projectParam, String locale, String parentProjectID, String parentProjectName) {
        String eventName = "flow_opt_in";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setParentProjectId(parentProjectID)
                        .setParentProjectName(parentProjectName)
                        .create();
                sendEvent(json);
            }
        });
    }

    /**
     * Plain opt-in reuses the four-argument form with no parent project, so the parent fields are
     * omitted from the JSON.
     */
    @Override
    public void onFlowOptIn(ProjectParam projectParam, String locale) {
        onFlowOptIn(projectParam, locale, null, null);
    }

    @Override
    public void onFlowMenuOptIn(ProjectParam projectParam, String locale, String flowTitle, String selectedProjectId) {
        // Menu opt-ins report the same flow_opt_in name as plain opt-ins; they differ only by
        // carrying selectedFlow and selectedProjectId.
        String eventName = "flow_opt_in";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setSelectedFlow(flowTitle)
                        .setSelectedProjectId(selectedProjectId)
                        .create();
                sendEvent(json);
            }
        });
    }

    /**
     * Returns true, after logging, only when projectParam is null; the event handlers call it
     * before posting any work.
     */
    private boolean isProjectParamInValid(String eventName, ProjectParam projectParam) {
        if (projectParam == null) {
            LeapCoreLogger.debugAnalytics(eventName + " : projectParam not available, so can't send analytics");
            return true;
        }
        return false;
    }

    @Override
    public void onFlowOptOut(ProjectParam projectParam, String locale) {
        String eventName = "flow_opt_out";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .create();
                sendEvent(json);
            }
        });
    }

    @Override
    public void onElementSeen(ProjectParam projectParam, String locale, final String instructionName, String instructionId) {
        String eventName = "element_seen";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        // A repeat call for the instruction last reported is dropped, and the id is recorded on
        // the caller's thread before posting. This overload compares the raw id, while the other
        // onElementSeen and onFlowStart append the locale first, so their keys take a different
        // form.
        if (instructionId.equals(lastInstructionId)) {
            return;
        } else {
            lastInstructionId = instructionId;
        }
        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setElementName(instructionName)
                        .create();

                sendEvent(event);
            }
        });
    }

    @Override
    public void onFlowStart(ProjectParam projectParam, String locale, String instructionId) {
        // Appending the locale makes the dedup key language-specific: instruction "welcome" in
        // "en" becomes "welcome_en". Replaying it after a switch to "hi" gives "welcome_hi", so it
        // is reported again.
        if (instructionId != null) {
            instructionId = instructionId + "_" + locale;
        }

        // The name is only used for the log line here; the delegated overload derives it again.
        String eventName = (projectParam != null && projectParam.isProjectTypeFlowMenu())
                            ? "flow_menu_start" : "flow_start";
        if (isProjectParamInValid(eventName, projectParam) ||
                (instructionId != null && instructionId.equals(lastInstructionId))) {
            return;
        }

        // A null instruction id neither updates nor matches the key, so such starts are never
        // suppressed.
        if (instructionId != null) {
            lastInstructionId = instructionId;
        }

        // Delegates to the two-argument form, which reports without parent project fields.
        onFlowStart(projectParam, locale);
    }

    @Override
    public void onFlowStart(ProjectParam projectParam, String locale, String parentProjectID, String parentProjectName) {
        // Flow-menu projects report flow_menu_start and all others report flow_start. A null
        // projectParam picks flow_start and is then rejected by the check below.
        String eventName = (projectParam != null && projectParam.isProjectTypeFlowMenu())
                ? "flow_menu_start" : "flow_start";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setParentProjectId(parentProjectID)
                        .setParentProjectName(parentProjectName)
                        .create();

                sendEvent(event);
            }
        });
    }

    @Override
    public void onFlowStart(ProjectParam projectParam, String locale) {
        onFlowStart(projectParam, locale, null, null);
    }

    @Override
    public void onFlowStop(ProjectParam projectParam, String locale, String pageName, String instructionName) {
        String eventName = "flow_stop";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setPageName(pageName)
                        .setElementName(instructionName)
                        .create();

                sendEvent(event);
            }
        });
    }

    @Override
    public void onElementSeen(final String parentProjectId, final String parentProjectName, final String parentDeploymentVersion,
                              final ProjectParam projectParam,
                              final String locale,
                              final String pageName, final String instructionName, String instructionId,
                              final String selectedFlowTitle, final String selectedProjectId) {
        String eventName = "element_seen";
        // The locale is appended before the checks, giving keys like "step1_en" in the same form
        // as onFlowStart's. A start and a seen for the same instruction and locale therefore
        // suppress each other.
        instructionId = instructionId + "_" + locale;
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        if (instructionId.equals(lastInstructionId)) {
            return;
        } else {
            lastInstructionId = instructionId;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setPageName(pageName)
                        .setElementName(instructionName)
                        .setSelectedFlow(selectedFlowTitle)
                        .setSelectedProjectId(selectedProjectId)
                        .setParentProjectId(parentProjectId)
                        .setParentDeploymentVersion(parentDeploymentVersion)
                        .setParentProjectName(parentProjectName)
                        .create();
                sendEvent(event);
            }
        });
    }

    @Override
    public void onFlowLanguageChange(final ProjectParam projectParam,
                                     final String locale,
                                     final String previousLocale) {
        String eventName = "flow_language_change";
        // No event is sent when the language did not actually change, for example "en" to "en".
        if (isProjectParamInValid(eventName, projectParam)
                || locale.equals(previousLocale)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setPreviousLocale(previousLocale)
                        .create();
                sendEvent(event);
            }
        });
    }

    @Override
    public void onElementAction(final String parentProjectId, final String parentProjectName, final String parentDeploymentVersion,
                                final ProjectParam projectParam, final String pageName,
                                final String instructionName, final String locale,
                                final String actionEventType, final String actionEventValue,
                                final String selectedFlowTitle, final String selectedProjectId) {
        String eventName = "element_action";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                // Carries element, page, locale, action type and value, plus the menu and parent
                // fields; null ones are omitted.
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setElementName(instructionName)
                        .setPageName(pageName)
                        .setLocale(locale)
                        .setActionEventType(actionEventType)
                        .setActionEventValue(actionEventValue)
                        .setSelectedFlow(selectedFlowTitle)
                        .setSelectedProjectId(selectedProjectId)
                        .setParentProjectId(parentProjectId)
                        .setParentDeploymentVersion(parentDeploymentVersion)
                        .setParentProjectName(parentProjectName)
                        .create();
                sendEvent(event);
            }
        });
    }

    @Override
    public void onElementAction(final ProjectParam projectParam, final String locale,
                                final String actionEventType, final String actionEventValue) {
        String eventName = "element_action";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .setActionEventType(actionEventType)
                        .setActionEventValue(actionEventValue)
                        .create();
                sendEvent(event);
            }
        });
    }

    @Override
    public void onFlowDisableEvent(ProjectParam projectParam, String locale) {
        String eventName = "flow_disable";
        if (isProjectParamInValid(eventName, projectParam)) {
            return;
        }

        bgThread.post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = AnalyticsEvent.withBuilder(eventName, projectParam, sessionId)
                        .setLocale(locale)
                        .create();
                sendEvent(event);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and stamps the sessionId argument rather than the
     * field. The event bypasses sendEvent: there is no preview-mode check and no client callback,
     * and it goes into shared preferences rather than the runtime queue.
     */
    @Override
    public void onCrashEvent(ProjectParam projectParam, String exceptionData,
                             final String apiKey,
                             final String leapUID,
                             String sessionId, String coreSdkVersion, String auiSdkVersion,
                             DeviceInfo deviceInfo) {
        String eventName = "leap_crash";
        if (isProjectParamInValid(eventName, projectParam) ||
                exceptionData == null) {
            return;
        }

        JSONObject event = AnalyticsEvent.getCrashEvent(exceptionData, projectParam, sessionId,
                coreSdkVersion, auiSdkVersion, deviceInfo);

        analyticsSender.addEventsToSharedPrefs(event);
    }

    @Override
    public void resetLastInstructionId() {
        // After a reset, the next seen or start for the same instruction is reported again.
        lastInstructionId = null;
    }

    /**
     * Uploads the persisted backlog on the background handler; onLeapSdkDisable also calls this as
     * its last step.
     */
    @Override
    public void flushCachedEvents(final String apiKey, final String leapUID) {
        bgThread.post(new Runnable() {
            @Override
            public void run() {
                LeapCoreLogger.debugAnalytics("flushCachedEvents()");
                analyticsSender.sendEventsInSharedPrefs(apiKey, leapUID);
            }
        });
    }

    @Override
    public void sendPendingEventsInRuntimeQueue(final String apiKey, final String leapUID) {
        // The emptiness check runs on the caller's thread, so nothing is posted when the runtime
        // queue is empty at call time.
        if (analyticsSender.isRuntimeQueueEmpty()) {
            return;
        }
        bgThread.post(new Runnable() {
            @Override
            public void run() {
                LeapCoreLogger.debugAnalytics("flushPendingEventsInQueue()");
                analyticsSender.flushPendingEventsInQueue(apiKey, leapUID);
            }
        });
    }

    /**
     * Final common step for the posted events, run on the background handler. emit converts the
     * event before isDeploymentTypeLink is removed, so the flag is stripped only from what is
     * queued for upload. The key and user id are read from LeapCoreCache at this moment, not when
     * the handler was called.
     */
    private void sendEvent(JSONObject event) {
        if (LeapCoreCache.isPreviewModeON) {
            return;
        }

        // emit client callback
        emit(event);

        // non visible params
        event.remove("isDeploymentTypeLink");

        // send to analytics endpoint
        analyticsSender.addEvent(event, LeapCoreCache.apiKey, LeapCoreCache.leapUID);

    }

}
