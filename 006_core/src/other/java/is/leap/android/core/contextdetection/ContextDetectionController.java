/*
 * Routes Android activity lifecycle callbacks, UI events, network config callbacks and detector
 * notifications to a context detector, to page, stage, history, discovery and assist trackers, and
 * to an analytics reporter. Most decisions read or write static fields of LeapCoreCache, such as
 * the audio locale, the enabled flags and the sounds map, so that cache is the state these
 * callbacks share. Analytics events carry a deployment snapshot: flows and discoveries use the
 * discovery manager's cached state, and assists use the assist tracker's snapshot. Fetching a
 * config enables detection and loads the lists. An activity resume then starts detection on the
 * main thread, a pause records session time and stops detection, and a discovery stop disables
 * detection until the next config.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;
import android.util.Pair;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.CoreLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.c.AnalyticsTracker;
import is.leap.android.core.c.EventUtils;
import is.leap.android.core.analytics.crash.CrashHandler;
import is.leap.android.core.contextdetection.detector.ContextDetector;
import is.leap.android.core.contextdetection.detector.IdListener;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppConfig;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DeploymentInfo;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.SoundConfig;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.networking.HttpClient;
import is.leap.android.core.util.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ties detection, analytics and UI callbacks together and reports SDK crashes. Building one
 * replaces the process-wide default uncaught exception handler.
 */
public class ContextDetectionController implements ContextLifecycleListener, IdListener, HttpClient.Listener, UIContextContract.UIListener, PageHost, CrashHandler.CrashReporter {
    /**
     * Prefix for the messages written through CoreLogger.
     */
    private static final String TAG = "is.leap.android.core.contextdetection.c";
    /**
     * Built with the same manager instances as this controller, plus this controller as a
     * listener, so detection and the callbacks here act on one shared set of page, stage, history,
     * discovery and assist state.
     */
    private final ContextDetector detector;
    /**
     * Null until setContextListener is called, which also hands the same listener to the detector.
     */
    private UIContextContract.ContextListener contextListener;
    private final DetectionController detectionController;
    private final DiscoveryManager discoveryManager;
    private final AppExecutors appExecutors;
    private final HttpClient httpClient;
    private final PageManager pageManager;
    private final StageManager stageManager;
    private final AssistContextTracker assistTracker;
    private final HistoryManager historyManager;
    /**
     * Read once by onLanguageReady, which copies it into the audio locale and resets it to null.
     */
    private String pendingLocale = null;
    /**
     * Wall-clock milliseconds of the last resume or pause. onActivityPause measures the elapsed
     * time from it and then overwrites it with the pause time.
     */
    private long lastResumeMillis = -1L;
    /**
     * Receives every analytics report made here and is built on the background executor.
     */
    private final ContextEventListener analytics;

    /**
     * Managers are built in dependency order: PageManager takes this controller as its page host,
     * StageManager takes that PageManager, and the detector and DetectionController receive the
     * instances created above rather than new ones.
     */
    public ContextDetectionController(AppExecutors appExecutors, HttpClient httpClient) {
        this.appExecutors = appExecutors;
        this.httpClient = httpClient;
        this.discoveryManager = new DiscoveryManager();
        this.historyManager = new HistoryManager();
        this.pageManager = new PageManager(this);
        this.stageManager = new StageManager(pageManager);
        this.assistTracker = new AssistContextTracker();
        this.analytics = new AnalyticsTracker(appExecutors.bgThread());
        this.detector = new ContextDetector(appExecutors, discoveryManager, historyManager, pageManager, stageManager, assistTracker, this);
        this.detectionController = new DetectionController(discoveryManager, historyManager);
        // After construction this handler is reachable only through the installed default handler.
        new CrashHandler(this);
    }

    /**
     * Reports a flow stop, using the last page context's name as the before value and the current
     * stage's name as the now value.
     */
    private void reportContextChange() {
        LeapContext contextBefore = pageManager.getLastContext();
        LeapContext contextNow = stageManager.getCurrentStage();
        
        // Both the last page context and the current stage are needed; otherwise nothing is
        // reported.
        if (contextBefore == null || contextNow == null) {
            return;
        }
        
        analytics.reportFlowStop(discoveryManager.getCachedState(), LeapCoreCache.audioLocale, contextBefore.name, contextNow.name);
    }

    /**
     * Handles a finished flow. The UI gets an onSuccess event, completion is reported, and then
     * detection resumes with an emptied page cache and empty history. The completion report reads
     * the cached discovery state before handleSingleFlowDismiss runs.
     */
    @Override
    public void onPagesChanged() {
        CoreLogger.logLeapContext(TAG + " onFlowCompleted");

        if (contextListener != null) {
            contextListener.onLeapContextEvent("onSuccess");
        }

        analytics.reportCompletion(discoveryManager.getCachedState(), LeapCoreCache.audioLocale);
        discoveryManager.handleSingleFlowDismiss();
        detector.resumeDetection();
        detector.clearPageCache();
        historyManager.clear();
    }

    /**
     * The page host id is the history manager's current id.
     */
    @Override
    public int getHostId() {
        return historyManager.getCurrentId();
    }

    /**
     * Applies a preview config. Both early returns come before any cache write, so a parse error
     * or a null AppConfig leaves the cached config, sounds, session id and api key unchanged. On
     * success a fresh random session id is made and the api key is reloaded from shared
     * preferences.
     */
    @Override
    public void onPreviewConfigReceived(JSONObject config, JSONObject soundConfig) {
        AppConfig cfg = null;
        SoundConfig soundCfg = null;
        try {
            cfg = AppConfig.fromJson(config, true);
            if (cfg == null) {
                return;
            }
            soundCfg = SoundConfig.fromJson(soundConfig);
        } catch (JSONException e) {
            return;
        }
        // Flushes before the session id and api key are replaced, so queued events are sent with
        // the old values.
        analytics.flushEvents(LeapCoreCache.apiKey, LeapCoreCache.clientId);
        LeapCoreCache.setConfig(cfg);
        LeapCoreCache.setSoundConfig(soundCfg);
        LeapCoreCache.sessionId = StringUtils.getRandomUUID();
        LeapCoreCache.apiKey = LeapSharedPref.getInstance().getLeapApiKey();
        // Must be set before onConfigFetched, which returns early while Leap is disabled.
        LeapCoreCache.isLeapEnabled = true;
        onConfigFetched();
        // Runs after onConfigFetched, which clears soundsFetched, so the flag ends up true.
        onLanguageReady();
    }

    /**
     * Looks up the flow for the page id and reports a context event with the discovery snapshot
     * before pages, stages or history change.
     */
    @Override
    public void onFlowStarted(int pageId, boolean addToHistory) {
        Flow flow = LeapCoreCache.getFlow(pageId);
        analytics.reportContext(discoveryManager.getCachedState(), LeapCoreCache.audioLocale);
        // true adds the flow to history; false replaces history with it.
        if (addToHistory) {
            pageManager.onFlowAdded();
            // In both branches stages are reset after the page manager is told and before history
            // changes.
            stageManager.reset();
            historyManager.addEntry(flow);
        } else {
            pageManager.onFlowReplaced();
            stageManager.reset();
            historyManager.resetTo(flow);
        }
    }

    /**
     * Any type other than flow, including null, counts as an assist completion.
     */
    @Override
    public void onInstructionComplete(String type, Instruction instruction) {
        if ("flow".equals(type)) {
            stageManager.checkStagesFinished();
        } else {
            assistTracker.onAssistComplete();
        }
    }

    /**
     * For flows the discovery state is read after notifyIfChanged. For other handlers completed
     * assists are removed before the snapshot is taken.
     */
    @Override
    public void onAssistActionTaken(String handler, Instruction instruction, String action) {
        if ("flow".equals(handler)) {
            stageManager.notifyIfChanged();
            DeploymentInfo cachedState = discoveryManager.getCachedState();
            handleAssistAction(handler, instruction, cachedState, action);
        } else {
            assistTracker.removeCompleted();
            DeploymentInfo snap = assistTracker.getCurrentSnapshot();
            handleAssistAction(handler, instruction, snap, action);
        }
    }

    /**
     * An anchorClick with a null instruction falls to the else branch, matches no case there, and
     * reports nothing. On the anchor path onIdReceived picks its own snapshot by entity type.
     */
    public void handleAssistAction(String entityType, Instruction instruction, DeploymentInfo deploymentInfo, String action) {
        // An anchor click is reported only when EventUtils.isHighlightElement accepts the
        // instruction's assist info.
        if ("anchorClick".equals(action) && instruction != null) {
            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo != null && EventUtils.isHighlightElement(assistInfo.type, assistInfo.highlightAnchor, assistInfo.isDismissibleOnAnchorClick())) {
                onIdReceived(entityType);
            }
        } else if (!StringUtils.isNullOrEmpty(action)) {
            String mappedAction;
            // Dismiss-type actions are reported as "close" with no value. Other actions are not
            // reported here.
            switch (action) {
                case "crossClick":
                case "outsideAnchorClick":
                case "outsideClick":
                case "swipeToDismiss":
                    mappedAction = "close";
                    analytics.reportAction(deploymentInfo, LeapCoreCache.audioLocale, mappedAction, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The language event passes the new tag and LeapCoreCache.audioLocale as read before
     * setLanguageSelected runs.
     */
    @Override
    public void onLanguageSelected(String languageTag) {
        analytics.reportLanguage(discoveryManager.getCachedState(), languageTag, LeapCoreCache.audioLocale);
        // The language is stored in both branches. When sounds are still missing they are fetched
        // instead of notified.
        if (LeapCoreCache.soundsFetched) {
            LeapCoreCache.setLanguageSelected(languageTag);
            notifySoundConfig(languageTag);
        } else {
            LeapCoreCache.setLanguageSelected(languageTag);
            // In this branch no sounds are sent from here. They reach the UI only through a later
            // notifySoundConfig call.
            httpClient.fetchSounds();
        }
    }

    /**
     * Picks the entries for languageTag out of the cached sounds map through getSoundsForLocale
     * and hands them to the UI listener.
     */
    public void notifySoundConfig(String languageTag) {
        if (contextListener != null) {
            Map sounds = LeapCoreCache.soundsMap;
            // Nothing is sent until a listener is set and sounds are loaded.
            if (sounds == null || sounds.isEmpty()) {
                return;
            }
            contextListener.onSoundConfigFetched(LeapCoreCache.getSoundsForLocale(languageTag, sounds));
        }
    }

    /**
     * The stop is reported first, so reportContextChange reads the page and stage managers before
     * the detector resumes and its page cache is cleared.
     */
    @Override
    public void onStopClicked() {
        reportContextChange();
        detector.resumeDetection();
        detector.clearPageCache();
    }

    /**
     * Maps UI event names to detector calls, and unknown names do nothing. Opening the language
     * choice pauses and stops detection. Closing paths resend sounds for the current audio locale,
     * and all but langOptionDismissed also resume detection.
     */
    @Override
    public void onAction(String event, Object payload) {
        if ("disableAssistantClickEvent".equals(event)) {
            detector.pauseDetection();
        } else if ("changeLangClickedEvent".equals(event)) {
            detector.pauseDetection();
            detector.stopDetection();
        } else if ("langSelectedFromSettingEvent".equals(event)) {
            detector.resumeDetection();
            notifySoundConfig(LeapCoreCache.audioLocale);
        } else if ("langOptionDismissed".equals(event)) {
            notifySoundConfig(LeapCoreCache.audioLocale);
        } else if ("disableAssistantVisible".equals(event)) {
            // payload must be a non-null Boolean here. false resumes detection, true stops it.
            if (!((Boolean) payload).booleanValue()) {
                detector.resumeDetection();
                notifySoundConfig(LeapCoreCache.audioLocale);
            } else {
                detector.pauseDetection();
                detector.stopDetection();
            }
        }
    }

    /**
     * The opt-out is reported with the cached state read after discoveryManager.clear, and
     * analytics.clear runs only after that report.
     */
    @Override
    public void onDiscoveryOptOut() {
        discoveryManager.clear();
        analytics.reportOptOut(discoveryManager.getCachedState(), LeapCoreCache.audioLocale);
        analytics.clear();
    }

    /**
     * Null, empty and unrecognised types report nothing. For discovery, the single flow is marked
     * shown before its event is reported.
     */
    @Override
    public void onInstructionVisible(String type, Instruction instruction) {
        if (StringUtils.isNullOrEmpty(type)) {
            return;
        }
        switch (type) {
            case "assist":
                trackInstructionContext(assistTracker.getCurrentSnapshot(), instruction);
                break;
            case "discovery":
                discoveryManager.handleSingleFlowShown();
                trackInstruction(discoveryManager.getCachedState(), instruction);
                break;
            case "flow":
                trackInstructionFlow(discoveryManager.getCachedState(), instruction);
                break;
            default:
                break;
        }
    }

    /**
     * Reports the instruction's uniqueId with the given snapshot. A null instruction is skipped.
     */
    private void trackInstruction(DeploymentInfo info, Instruction instruction) {
        if (instruction == null) {
            return;
        }
        analytics.reportInstructionEvent(info, LeapCoreCache.audioLocale, instruction.uniqueId);
    }

    /**
     * Sends the current assist context's name with the instruction's uniqueId, tagged with the
     * snapshot the caller passes in.
     */
    private void trackInstructionContext(DeploymentInfo info, Instruction instruction) {
        LeapContext currentAssist;
        // Skipped when there is no instruction or no current assist.
        if (instruction == null || (currentAssist = assistTracker.getCurrent()) == null) {
            return;
        }
        analytics.reportAssistInstruction(info, LeapCoreCache.audioLocale, currentAssist.name, instruction.uniqueId);
    }

    /**
     * Uses the same before-and-now context pair as reportContextChange and adds the instruction's
     * uniqueId. If the instruction or either context is missing, no event is sent.
     */
    private void trackInstructionFlow(DeploymentInfo info, Instruction instruction) {
        if (instruction == null) {
            return;
        }

        LeapContext contextBefore = pageManager.getLastContext();
        LeapContext contextNow = stageManager.getCurrentStage();
        
        if (contextBefore == null || contextNow == null) {
            return;
        }
        
        analytics.reportFlowInstruction(info, LeapCoreCache.audioLocale, contextBefore.name, contextNow.name, instruction.uniqueId);
    }

    /**
     * The opt value goes unchanged to DetectionController.disableExperience, and then the disable
     * is reported with the discovery state.
     */
    @Override
    public void onLeapDisabled(int opt) {
        detectionController.disableExperience(opt);
        analytics.reportLeapDisabled(discoveryManager.getCachedState(), LeapCoreCache.audioLocale);
    }

    /**
     * actionPair.first is passed to reportAction as the event and second as the value. For assist
     * and flow the pair must not be null. Discovery only marks the single flow shown and reports
     * nothing here.
     */
    @Override
    public void onActionTaken(String handler, Pair<String, String> actionPair) {
        if (StringUtils.isNullOrEmpty(handler)) {
            return;
        }
        switch (handler) {
            case "assist":
                // Completed assists are removed before the snapshot for the report is taken.
                assistTracker.removeCompleted();
                analytics.reportAction(assistTracker.getCurrentSnapshot(), LeapCoreCache.audioLocale, actionPair.first, actionPair.second);
                break;
            case "discovery":
                discoveryManager.handleSingleFlowShown();
                break;
            case "flow":
                stageManager.notifyIfChanged();
                analytics.reportAction(discoveryManager.getCachedState(), LeapCoreCache.audioLocale, actionPair.first, actionPair.second);
                break;
            default:
                break;
        }
    }

    /**
     * The same listener goes to the detector as well, so both send UI callbacks to one object. A
     * null argument is forwarded too.
     */
    public void setContextListener(UIContextContract.ContextListener listener) {
        this.contextListener = listener;
        detector.setContextListener(listener);
    }

    /**
     * While enabled, clears soundsFetched so that onLanguageSelected fetches sounds until
     * onLanguageReady sets it again. It then enables detection, loads the assist and discovery
     * lists, tells the UI, starts content downloads and tries to send sounds.
     */
    @Override
    public void onConfigFetched() {
        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }
        CoreLogger.logConfig(TAG + " onConfigFetched");

        LeapCoreCache.soundsFetched = false;
        LeapCoreCache.contextDetectionEnabled = true;

        // The boolean marks the web list: false for assistList and true for webAssistList.
        assistTracker.setAssistList(LeapCoreCache.assistList, false);
        assistTracker.setAssistList(LeapCoreCache.webAssistList, true);
        discoveryManager.setDiscoveries(LeapCoreCache.discoveryList);

        if (contextListener != null) {
            contextListener.onConfigFetched(LeapCoreCache.iconSetting, LeapCoreCache.languageList, LeapCoreCache.auiConfig);
        }

        LeapCoreCache.downloadContent(LeapCoreCache.contentFiles);

        // Even with soundsFetched just cleared, this sends sounds if soundsMap already holds
        // entries for the listener.
        notifySoundConfig(LeapCoreCache.audioLocale);
    }

    /**
     * Both download status maps are cleared in preview and non-preview mode alike.
     */
    @Override
    public void onConfigUpdate(boolean isPreview) {
        // In preview, detection stays stopped. Otherwise the UI is told and detection restarts
        // with a cleared page cache.
        detector.stopDetection();
        LeapCoreCache.fileDownloadStatusMap.clear();
        LeapCoreCache.contextAliasDownloadStatus.clear();
        if (!isPreview) {
            UIContextContract.ContextListener listener = contextListener;
            if (listener != null) {
                listener.onLeapContextEvent("configUpdate");
            }
            detector.resumeDetection();
            detector.clearPageCache();
        }
    }

    @Override
    public void onLanguageReady() {
        // Set first, so from now on onLanguageSelected notifies sounds instead of fetching them.
        LeapCoreCache.soundsFetched = true;

        // A pending locale is applied before the sounds are sent, so the listener gets sounds for
        // it.
        if (pendingLocale != null) {
            LeapCoreCache.audioLocale = pendingLocale;
            pendingLocale = null;
        }

        notifySoundConfig(LeapCoreCache.audioLocale);
    }

    @Override
    public void onFlowStop() {
        HttpClient client = httpClient;
        // Registers this controller again as the HttpClient listener.
        if (client != null) {
            client.setListener(this);
        }
    }

    /**
     * The attach is posted, so it runs later on the main thread and not inside this callback.
     */
    @Override
    public void onActivityStart(final Activity activity) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                detector.attachActivity(activity, true);
            }
        });
    }

    /**
     * The posted runnable checks contextDetectionEnabled when it runs, not when it is posted, so
     * an onDiscoveryStop in between keeps detection from starting. Detection is resumed before it
     * is started.
     */
    @Override
    public void onActivityResume(final Activity activity) {
        // Recorded on the calling thread before the post, so the pause duration is measured from
        // this moment.
        lastResumeMillis = System.currentTimeMillis();
        CoreLogger.logCore(TAG + " onActivityResume");

        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (contextListener != null) {
                    contextListener.onActivityResume(activity);
                }
                // The UI is told of the resume even when detection is disabled.
                if (!LeapCoreCache.contextDetectionEnabled) {
                    return;
                }
                detector.resumeDetection();
                startDetection(activity);
            }
        });
    }

    /**
     * Events are flushed and detection stopped before the UI pause callback, which is posted to
     * the main thread. Stages are paused only when the UI is not in discovery.
     */
    @Override
    public void onActivityPause(Activity activity) {
        // Duration is in whole seconds and truncated: resumed at 10,000 ms and paused at 73,500 ms
        // gives 63. It is saved even when detection is disabled.
        long now = System.currentTimeMillis();
        long elapsedSeconds = (now - lastResumeMillis) / 1000L;
        lastResumeMillis = now;
        LeapCoreCache.addSessionDuration(elapsedSeconds);
        LeapCoreCache.saveSessionDuration();
        if (!LeapCoreCache.contextDetectionEnabled) {
            return;
        }

        CoreLogger.logCore(TAG + " onActivityPause");

        // Queued events are sent with the api key and client id held at pause time.
        analytics.flushEvents(LeapCoreCache.apiKey, LeapCoreCache.clientId);

        detector.stopDetection();

        // contextListener must be set by the time detection is enabled and an activity pauses; it
        // is not null-checked here.
        if (!contextListener.isInDiscovery()) {
            stageManager.onPause();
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
     * The detector is stopped, then reset, then has its page cache cleared.
     */
    @Override
    public void onDiscoveryStop() {
        // Later resumes skip detection until onConfigFetched enables it again.
        LeapCoreCache.contextDetectionEnabled = false;
        detector.stopDetection();
        detector.resetAll();
        detector.clearPageCache();
    }

    /**
     * Both the transition report and the raw report receive the current api key and client id.
     */
    @Override
    public void onContextRefresh() {
        // Discovery state is preferred; the assist snapshot is the fallback and may also be null.
        DeploymentInfo context = discoveryManager.getCachedState();
        if (context == null) {
            context = assistTracker.getCurrentSnapshot();
        }
        analytics.reportTransition(context, LeapCoreCache.apiKey, LeapCoreCache.clientId);
        analytics.reportRaw(LeapCoreCache.apiKey, LeapCoreCache.clientId);
    }

    /**
     * Passes data and value unchanged to analytics.reportRaw.
     */
    @Override
    public void onEventRaw(String data, String value) {
        analytics.reportRaw(data, value);
    }

    /**
     * Called by onActivityResume only after resumeDetection.
     */
    private void startDetection(Activity activity) {
        detector.start(activity);
    }

    @Override
    public void report(String crashReport) {
        // Called by the crash handler on the main thread. It uses the same discovery-then-assist
        // fallback, and the context may still be null.
        DeploymentInfo context = discoveryManager.getCachedState();
        if (context == null) {
            context = assistTracker.getCurrentSnapshot();
        }
        // The crash report carries the api key and client id held when the crash is handled.
        analytics.reportCrash(context, crashReport, LeapCoreCache.apiKey, LeapCoreCache.clientId);
    }

    /**
     * sessionType serves as the handler, so assist, discovery or flow selects the report, and any
     * other value reports nothing. action must not be null.
     */
    @Override
    public void onEndFlowFromAUI(String sessionType, WebContentAction action) {
        CoreLogger.logLeapContext(TAG + " onEndFlowFromAUI");
        // The action is reported before stopping, so it carries the state still active.
        onActionTaken(sessionType, action.getActionEventAndValuePair());
        onStopClicked();
    }

    /**
     * Handlers other than assist and flow, including null, report nothing. Assist clicks use the
     * assist snapshot, and flow clicks use the discovery state. Neither sends a value.
     */
    @Override
    public void onIdReceived(String handler) {
        if ("assist".equals(handler)) {
            analytics.reportAction(assistTracker.getCurrentSnapshot(), LeapCoreCache.audioLocale, "anchor_click", null);
        } else if ("flow".equals(handler)) {
            analytics.reportAction(discoveryManager.getCachedState(), LeapCoreCache.audioLocale, "anchor_click", null);
        }
    }
}
