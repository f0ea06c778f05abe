/*
 * Coordinates context detection by taking callbacks from the UI, the config fetcher, page stages
 * and the activity lifecycle, and passing them to shared trackers and an analytics reporter. The
 * constructor builds one set of trackers and gives the same instances to the ContextDetector, so
 * state changed here is the state detection sees. Config arrives through onPreviewConfigReceived
 * or onConfigReady, which fill LeapCoreCache and the assist and discovery trackers.
 * onActivityResume then posts detection onto the main thread, and onActivityPause stops it. Most
 * analytics calls take project parameters from the discovery tracker, while assist events take
 * them from the assist tracker.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;
import android.util.Pair;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLog;
import is.leap.android.core.c.AnalyticsTracker;
import is.leap.android.core.c.InstructionValidator;
import is.leap.android.core.helper.lifecycle.ActivityLifecycleWatcher;
import is.leap.android.core.contextdetection.detector.ContextDetector;
import is.leap.android.core.contextdetection.detector.DetectorHost;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DiscoverySounds;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectConfig;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.networking.ConfigFetcher;
import is.leap.android.core.util.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextDetectionManager
        implements UIContextContract.UIListener, FlowStateListener, ConfigFetcher.Listener, StageListener,
        ActivityLifecycleWatcher.Listener, DetectorHost {

    private static final String TAG = "is.leap.android.core.contextdetection.c";
    private final AppExecutors appExecutors;
    private final DisableHandler disableHandler;
    private final ContextDetector detector;

    private final EventReporter eventReporter;
    private final ConfigFetcher configFetcher;

    private final DiscoveryManager discoveryTracker;
    private final ContextStateManager flowTracker;
    private final AssistContextTracker assistTracker;

    private final PageStateManager pageStateManager;
    private final StageStateManager contextStore;

    private UIContextContract.ContextListener contextListener;
    /**
     * Only read in onSoundsReady, which copies a non-null value into LeapCoreCache.audioLocale and
     * then clears it.
     */
    private String pendingLanguage = null;
    /**
     * Wall-clock milliseconds of the last resume, read by onActivityPause. It stays -1 until the
     * first resume.
     */
    private long lastTimestamp = -1;

    public ContextDetectionManager(final AppExecutors appExecutors, final ConfigFetcher configFetcher) {
        this.appExecutors = appExecutors;
        this.configFetcher = configFetcher;

        this.discoveryTracker = new DiscoveryManager();
        this.pageStateManager = new PageStateManager();
        // The stage store is built before the flow tracker because the flow tracker wraps it, and
        // the store takes this manager as its callback target.
        this.contextStore = new StageStateManager(this);
        this.flowTracker = new ContextStateManager(contextStore);
        this.assistTracker = new AssistContextTracker();
        this.eventReporter = new AnalyticsTracker(appExecutors.bgThread());
        // The detector gets the same tracker instances that the callbacks below use, so both share
        // one state.
        this.detector = new ContextDetector(appExecutors, discoveryTracker, pageStateManager,
                contextStore, flowTracker, assistTracker, this);

        this.disableHandler = new DisableHandler(discoveryTracker, pageStateManager);

        // The watcher is given this manager as its listener, and no reference to it is kept here.
        new ActivityLifecycleWatcher(this);
    }

    private void reportContextPair() {
        final LeapContext requestedContext = contextStore.getRequestedContext();
        final LeapContext matchedAssistOrFlow = flowTracker.getMatchedContext();

        // Nothing is reported unless both a requested context and a matched assist or flow exist.
        if (requestedContext == null || matchedAssistOrFlow == null) return;
        eventReporter.trackFlowStop(discoveryTracker.getProjectParameters(), LeapCoreCache.audioLocale, requestedContext.name, matchedAssistOrFlow.name);
    }

    private void reportDiscoveryInstruction(final ProjectParameters projectParameters, final Instruction instruction) {
        if (instruction == null) return;
        eventReporter.trackDiscoveryInstruction(projectParameters, LeapCoreCache.audioLocale, instruction.uniqueId);
    }

    private void reportAssistInstruction(final ProjectParameters projectParameters, final Instruction instruction) {
        if (instruction == null) return;
        final LeapContext matchedAssist = assistTracker.getCurrentAssist();
        if (matchedAssist == null) return;

        eventReporter.trackAssistInstruction(projectParameters, LeapCoreCache.audioLocale, matchedAssist.name, instruction.uniqueId);
    }

    private void reportFlowInstruction(final ProjectParameters projectParameters, final Instruction instruction) {
        if (instruction == null) return;
        final LeapContext requestedContext = contextStore.getRequestedContext();
        final LeapContext matchedAssistOrFlow = flowTracker.getMatchedContext();

        if (requestedContext == null || matchedAssistOrFlow == null) return;

        eventReporter.trackFlowInstruction(projectParameters, LeapCoreCache.audioLocale,
                requestedContext.name, matchedAssistOrFlow.name, instruction.uniqueId);
    }

    private void detectInActivity(final Activity activity) {
        detector.detect(activity);
    }

    /**
     * The listener and analytics are told first, and the analytics call reads the discovery
     * tracker's parameters before that tracker receives onFlowCompleted. The detector is then
     * reset and refreshed, and the page state is told last.
     */
    @Override
    public void onFlowCompleted() {
        LeapLog.verbose(TAG + " onFlowCompleted");
        if (contextListener != null) {
            contextListener.onLeapContextEvent("onSuccess");
        }
        eventReporter.trackFlowComplete(discoveryTracker.getProjectParameters(), LeapCoreCache.audioLocale);

        discoveryTracker.onFlowCompleted();
        detector.resetState();
        detector.refresh();
        pageStateManager.onFlowCompleted();
    }

    @Override
    public int getCurrentPage() {
        return pageStateManager.getCurrentPage();
    }

    /**
     * Both JSON objects are parsed before anything is written, so a null project config or a parse
     * error leaves the cache untouched. Leap is marked enabled before onConfigReady runs, because
     * that method returns early otherwise. Each call also starts a new random session id.
     */
    @Override
    public void onPreviewConfigReceived(final JSONObject configJson, final JSONObject soundConfig) {
        ProjectConfig projectConfig = null;
        DiscoverySounds discoverySounds = null;
        try {
            // A null config returns before any cache state changes. A JSONException also returns
            // before any cache state changes.
            if ((projectConfig = ProjectConfig.fromJson(configJson)) == null) return;
            discoverySounds = DiscoverySounds.fromJson(soundConfig);
        } catch (JSONException ignored) {
            return;
        }
        LeapCoreCache.setProjectConfig(projectConfig);
        LeapCoreCache.setDiscoverySounds(discoverySounds);
        LeapCoreCache.sessionId = StringUtils.getRandomUUID();
        LeapCoreCache.apiKey = LeapSharedPref.getInstance().getLeapApiKey();
        LeapCoreCache.isLeapEnabled = true;
        onConfigReady();
        onSoundsReady();
    }

    /**
     * Both origins tell the stage store first and then reset the flow tracker. They differ only in
     * which store and page-state methods run.
     */
    @Override
    public void onFlowStarted(final int flowId, final boolean isFromWeb) {
        Flow flow = LeapCoreCache.getFlow(flowId);
        eventReporter.trackFlowStart(discoveryTracker.getProjectParameters(), LeapCoreCache.audioLocale);

        if (isFromWeb) {
            contextStore.onWebFlowStarted();

            flowTracker.reset();

            pageStateManager.startWebFlow(flow);
        } else {
            contextStore.onNativeFlowStarted();
            flowTracker.reset();
            pageStateManager.startNativeFlow(flow);
        }
    }

    /**
     * Any type other than flow, including null, is handled as an assist completion.
     */
    @Override
    public void onInstructionComplete(final String instructionType,
                                      final Instruction instruction) {
        if ("flow".equals(instructionType)) {
            flowTracker.onInstructionComplete();
        } else {
            assistTracker.onAssistComplete();
        }
    }

    /**
     * Flow actions report with the discovery tracker's parameters. Other types first remove an
     * assist flagged removed-on-action, then report with the assist tracker's parameters.
     */
    @Override
    public void onAssistActionTaken(final String instructionType,
                                    final Instruction instruction, String clickEvent) {
        if ("flow".equals(instructionType)) {
            flowTracker.onActionTaken();
            reportClickAction(instructionType, instruction, discoveryTracker.getProjectParameters(), clickEvent);
        } else {
            assistTracker.removeCompletedAssist();
            reportClickAction(instructionType, instruction, assistTracker.getProjectParameters(), clickEvent);
        }
    }

    /**
     * An anchorClick is reported only when the instruction is non-null and the validator finds its
     * assist info dismissible on anchor click. The four dismiss events all map to one close action
     * with no value; for example, swipeToDismiss sends trackAction(parameters, locale, close,
     * null). Any other value, including null or empty, sends nothing.
     */
    public void reportClickAction(final String instructionType, final Instruction instruction,
                                  final ProjectParameters projectParameters, final String clickEvent) {
        if ("anchorClick".equals(clickEvent)) {
            if (instruction == null) return;
            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo != null
                    && InstructionValidator.isAnchorDismissible(assistInfo.type, assistInfo.highlightAnchor, assistInfo.isDismissibleOnAnchorClick())) {
                reportAnchorClick(instructionType);
            }
        } else {
            if (StringUtils.isNullOrEmpty(clickEvent)) return;
            switch (clickEvent) {
                case "crossClick":
                case "outsideAnchorClick":
                case "outsideClick":
                case "swipeToDismiss":
                    eventReporter.trackAction(projectParameters, LeapCoreCache.audioLocale, "close", null);
                    break;
            }
        }
    }

    /**
     * The language change is tracked before setLanguageSelected runs, using the audio locale as it
     * is at that moment. When sounds are already fetched the listener is notified at once;
     * otherwise a sound config fetch starts, and the notification waits for onSoundsReady.
     */
    @Override
    public void onLanguageSelected(final String selectedLanguage) {
        eventReporter.trackLanguageChange(discoveryTracker.getProjectParameters(), selectedLanguage, LeapCoreCache.audioLocale);
        if (LeapCoreCache.isSoundConfigFetched) {
            LeapCoreCache.setLanguageSelected(selectedLanguage);
            notifySoundConfigFetched(selectedLanguage);
            return;
        }
        LeapCoreCache.setLanguageSelected(selectedLanguage);
        configFetcher.fetchSoundConfig();
    }

    /**
     * Sends nothing when no listener is set or the cached sound config is null or empty. Otherwise
     * it passes the sounds for the given language.
     */
    public void notifySoundConfigFetched(final String language) {
        if (contextListener != null) {
            Map soundConfig = LeapCoreCache.soundConfig;
            if (soundConfig == null || soundConfig.isEmpty()) return;
            contextListener.onSoundConfigFetched(LeapCoreCache.getSoundsForLanguage(language, soundConfig));
        }
    }

    @Override
    public void onStopClicked() {
        reportContextPair();
        detector.resetState();
        detector.refresh();
    }

    /**
     * A null name is ignored, as is any name not listed here.
     */
    @Override
    public void onAction(String actionName, Object extras) {
        if (actionName == null) return;
        switch (actionName) {
            case "disableAssistantClickEvent":
                detector.pause();
                break;
            case "langSelectedFromSettingEvent":
                detector.resetState();
                notifySoundConfigFetched(LeapCoreInternal.getCurrentActivity());
                break;
            case "langOptionDismissed":
                notifySoundConfigFetched(LeapCoreInternal.getCurrentActivity());
                break;
            case "disableAssistantVisible":
                // extras must be a non-null Boolean for this event. False resets detection and
                // sends the sounds again, while true pauses and stops the detector as
                // changeLangClickedEvent does.
                if (!(Boolean) extras) {
                    detector.resetState();
                    notifySoundConfigFetched(LeapCoreInternal.getCurrentActivity());
                    break;
                }
                // visible: handled like a language change click
                detector.pause();
                detector.stop();
                break;
            case "changeLangClickedEvent":
                detector.pause();
                detector.stop();
                break;
        }
    }

    /**
     * The opt-out is recorded after the tracker is told, and the reporter is flushed straight
     * away.
     */
    @Override
    public void onDiscoveryOptOut() {
        discoveryTracker.onOptOut();
        eventReporter.trackDiscoveryOptOut(discoveryTracker.getProjectParameters(), LeapCoreCache.audioLocale);
        eventReporter.flush();
    }

    /**
     * For discovery, the discovery is marked seen before it is reported. Flow instructions report
     * with the discovery tracker's parameters, and unknown types are ignored.
     */
    @Override
    public void onInstructionVisible(String instructionType, Instruction instruction) {
        if (StringUtils.isNullOrEmpty(instructionType)) return;
        switch (instructionType) {
            case "assist":
                reportAssistInstruction(assistTracker.getProjectParameters(), instruction);
                break;
            case "discovery":
                discoveryTracker.markSeen();
                reportDiscoveryInstruction(discoveryTracker.getProjectParameters(), instruction);
                break;
            case "flow":
                reportFlowInstruction(discoveryTracker.getProjectParameters(), instruction);
                break;
        }
    }

    @Override
    public void onLeapDisabled(final int flowId) {
        disableHandler.disable(flowId);
        eventReporter.trackLeapDisabled(discoveryTracker.getProjectParameters(), LeapCoreCache.audioLocale);
    }

    /**
     * actionEventPair is read only for assist and flow, where it must not be null. Discovery only
     * marks the discovery seen and records no action.
     */
    @Override
    public void onActionTaken(String instructionType, Pair<String, String> actionEventPair) {
        if (StringUtils.isNullOrEmpty(instructionType)) return;
        switch (instructionType) {
            case "discovery":
                discoveryTracker.markSeen();
                break;
            case "assist":
                assistTracker.removeCompletedAssist();
                eventReporter.trackAction(assistTracker.getProjectParameters(), LeapCoreCache.audioLocale, actionEventPair.first, actionEventPair.second);
                break;
            case "flow":
                flowTracker.onActionTaken();
                eventReporter.trackAction(discoveryTracker.getProjectParameters(), LeapCoreCache.audioLocale, actionEventPair.first, actionEventPair.second);
                break;
        }
    }

    public void setContextListener(final UIContextContract.ContextListener contextListener) {
        this.contextListener = contextListener;
        this.detector.setContextListener(contextListener);
    }

    /**
     * Does nothing while Leap is disabled. The sound-fetched flag is cleared here, so a language
     * choice fetches sounds again until onSoundsReady sets the flag. Each setAssistList call
     * clears the assist tracker's current and side assists, so both lists start fresh.
     */
    @Override
    public void onConfigReady() {
        if (!LeapCoreCache.isLeapEnabled) return;
        LeapLog.info(TAG+" onConfigFetched");
        LeapCoreCache.isSoundConfigFetched = false;
        LeapCoreCache.isContextDetectionEnabled = true;

        assistTracker.setAssistList(LeapCoreCache.nativeAssists, false);
        assistTracker.setAssistList(LeapCoreCache.webAssists, true);

        discoveryTracker.setDiscoveries(LeapCoreCache.discoveries);

        if (contextListener != null) {
            contextListener.onConfigFetched(LeapCoreCache.appConfig,
                    LeapCoreCache.languageOptions, LeapCoreCache.featureConfig);
        }
        LeapCoreCache.cacheLocalizedStrings(LeapCoreCache.localizedStrings);
        notifySoundConfigFetched(LeapCoreInternal.getCurrentActivity());
    }

    /**
     * In either case, detection is stopped and the download status maps are cleared. Only when
     * updated is false is the listener told configUpdate and the detector reset and refreshed.
     */
    @Override
    public void onConfigUpdated(final boolean updated) {
        detector.stop();
        LeapCoreCache.fileDownloadStatusMap.clear();
        LeapCoreCache.contextAliasDownloadStatus.clear();
        if (updated) return;
        if (contextListener != null) {
            contextListener.onLeapContextEvent("configUpdate");
        }
        detector.resetState();
        detector.refresh();
    }

    /**
     * Marks sounds as fetched, applies any pending language to the audio locale, and notifies the
     * listener for that locale.
     */
    @Override
    public void onSoundsReady() {
        LeapCoreCache.isSoundConfigFetched = true;
        if (pendingLanguage != null) {
            LeapCoreCache.audioLocale = pendingLanguage;
            pendingLanguage = null;
        }
        notifySoundConfigFetched(LeapCoreCache.audioLocale);
    }

    @Override
    public void registerConfigListener() {
        if (configFetcher != null) {
            configFetcher.setListener(this);
        }
    }

    /**
     * The timestamp is taken at once, but the listener call and detection run in a task posted to
     * the main thread. The listener is told even when detection is disabled, and detection resets
     * state before it runs.
     */
    @Override
    public void onActivityResume(final Activity activity) {
        lastTimestamp = System.currentTimeMillis();
        LeapLog.debug(TAG + " onActivityResume");
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (contextListener != null) {
                    contextListener.onActivityResume(activity);
                }
                if (!LeapCoreCache.isContextDetectionEnabled) return;
                detector.resetState();
                detectInActivity(activity);
            }
        });
    }

    @Override
    public void onActivityPause(Activity activity) {
        long currentTimestamp = System.currentTimeMillis();
        // Time since the last resume in whole seconds, truncated. For example, a resume at 10000
        // ms and a pause at 75500 ms gives 65.
        long delta = (currentTimestamp - lastTimestamp) / 1000L;
        lastTimestamp = delta;
        // Time spent and last-session time are stored before the detection check, so they are kept
        // even when detection is off.
        LeapCoreCache.addTimeSpentOnApp(delta);
        LeapCoreCache.setLastSessionTime(System.currentTimeMillis() / 1000L);
        if (!LeapCoreCache.isContextDetectionEnabled) return;
        LeapLog.debug(TAG + " onActivityPause");
        eventReporter.trackAppPause(LeapCoreCache.apiKey, LeapCoreCache.clientId);

        detector.stop();
        // The flow tracker keeps running while the listener reports being in a discovery.
        if (!contextListener.isInDiscovery()) {
            flowTracker.stop();
        }
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (contextListener != null) {
                    contextListener.onActivityPause();
                }
            }
        });
    }

    /**
     * Clears the enabled flag first so the resume and pause callbacks skip detection. It then
     * stops the detector, clears its contexts and refreshes it.
     */
    @Override
    public void disableDetection() {
        LeapCoreCache.isContextDetectionEnabled = false;
        detector.stop();
        detector.clearContexts();
        detector.refresh();
    }

    /**
     * Project parameters come from the discovery tracker, or from the assist tracker's current
     * assist when that is null, and may still be null.
     */
    @Override
    public void reportSessionEnd() {
        ProjectParameters sessionProject = discoveryTracker.getProjectParameters();
        if (sessionProject == null) {
            sessionProject = assistTracker.getProjectParameters();
        }
        eventReporter.trackProjectSession(sessionProject, LeapCoreCache.apiKey, LeapCoreCache.clientId);
        eventReporter.trackSession(LeapCoreCache.apiKey, LeapCoreCache.clientId);
    }

    @Override
    public void reportSession(String apiKey, String clientId) {
        eventReporter.trackSession(apiKey, clientId);
    }

    /*
     * Runs detection on the main thread with assist checking enabled for retries.
     * */
    @Override
    public void retryDetection(final Activity activity) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                boolean checkAssistInRetry = true;
                detector.detectWithRetry(activity, checkAssistInRetry);
            }
        });
    }

    /**
     * The action is tracked before onStopClicked runs its context-pair report and detector reset.
     */
    @Override
    public void onEndFlowFromAUI(String instructionType, WebContentAction webContentAction) {
        LeapLog.verbose(TAG + " onEndFlowFromAUI");
        onActionTaken(instructionType, webContentAction.getActionEventAndValuePair());
        onStopClicked();
    }

    /**
     * Falls back from discovery to assist project parameters in the same way as reportSessionEnd.
     */
    @Override
    public void reportClick(String clickEvent) {
        ProjectParameters sessionProject = discoveryTracker.getProjectParameters();
        if (sessionProject == null) {
            sessionProject = assistTracker.getProjectParameters();
        }
        eventReporter.trackClick(sessionProject, clickEvent, LeapCoreCache.apiKey, LeapCoreCache.clientId);
    }

    /**
     * Only the assist and flow types are reported, and any other type sends nothing.
     */
    @Override
    public void reportAnchorClick(String instructionType) {
        if ("assist".equals(instructionType)) {
            eventReporter.trackAction(assistTracker.getProjectParameters(), LeapCoreCache.audioLocale, "anchor_click", null);
        } else if ("flow".equals(instructionType)) {
            eventReporter.trackAction(discoveryTracker.getProjectParameters(), LeapCoreCache.audioLocale, "anchor_click", null);
        }
    }
}
