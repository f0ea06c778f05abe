/*
 * Runs a repeating background scan of an activity's top window that finds which Leap context
 * applies and hands its instruction to the UI. Each tick builds a view tree and looks for a web
 * view. In discovery mode it matches assists and discoveries; otherwise it matches the active
 * flow's menu, page and stage. Detector results arrive in listener objects built in the
 * constructor, which update the managers and pass instructions through two PointerDetector
 * instances whose listeners forward them to contextListener. Shared fields (the last sent
 * instructions, weak references to the window and web view, injection state, rotation) let each
 * tick tell new results from repeats. Several paths call contextListener without a null check, so
 * setContextListener is expected before start.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.AssistManager;
import is.leap.android.core.Analytics;
import is.leap.android.core.ContextFilter;
import is.leap.android.core.ContextTracker;
import is.leap.android.core.DiscoveryManager;
import is.leap.android.core.DownloadStatusTracker;
import is.leap.android.core.FlowSessionState;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.Logger;
import is.leap.android.core.PageManager;
import is.leap.android.core.PageConfig;
import is.leap.android.core.Stage;
import is.leap.android.core.StageManager;
import is.leap.android.core.ViewInfo;
import is.leap.android.core.ViewFinder2;
import is.leap.android.core.ViewTreeBuilder;
import is.leap.android.core.WebViewFinder;
import is.leap.android.core.WindowUtil;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns every detector and its listener; the managers and trackers are passed in and shared with
 * the rest of the SDK.
 */
public class ContextDetector {

    public final DiscoveryManager discoveryManager;
    public final FlowSessionState flowSessionState;
    public final PageManager pageTracker;
    public final StageManager stageTracker;
    public final AssistManager assistManager;
    public final PageDetector pageDetector;
    public final StageDetector stageDetector;
    /**
     * Turns flow stage instructions into pointer-ready instructions; its results arrive in
     * auiPointerListener.
     */
    public final PointerDetector auiPointerDetector;
    public final FlowMenuDetector flowMenuDetector;
    public final StageDetector.StageListener stageListener;
    public final PageDetector.PageListener pageListener;
    public final PointerDetector.InstructionListener auiPointerListener;
    /**
     * Receives assist instructions from assistPointerDetector; kept apart from auiPointerListener
     * so assists and flows each keep their own last instruction.
     */
    public final PointerDetector.InstructionListener assistPointerListener;
    public final FlowMenuDetector.FlowMenuStartScreenListener flowMenuListener;
    /**
     * Self-rescheduling scan loop. The delay comes from LeapCoreCache.getLoopDurationMillis(), not
     * a fixed second. It is replaced on each startDetection and nulled by stop().
     */
    public Runnable oneSecLoopRunnable;
    /**
     * Last flow instruction sent to contextListener, compared with equals so a stage matched on
     * every tick is not re-sent. Nulling it forces the next instruction out again, even an equal
     * one.
     */
    public Instruction flowInstruction = null;
    /**
     * Same role as flowInstruction for assist instructions, cleared whenever assist state is
     * cleared or the window changes.
     */
    public Instruction assistInstruction = null;
    // Root view of the window currently being scanned
    public WeakReference<View> anchorView;
    /**
     * Last web view reported to contextListener, compared by identity in rememberWebView.
     */
    public WeakReference<WebView> webView;
    public UIContextContract.ContextListener contextListener = null;
    /**
     * Starts at -1, so the first checkOrientation call always stores the real rotation; whether
     * that first call also notifies depends on AppUtils.isRotationFlip.
     */
    public int screenRotation = -1;

    public final AssistDetector discoveryDetector;
    public final PointerDetector assistPointerDetector;
    public final AnchorChangeDetector anchorDetector;
    public final AnchorChangeDetector.AnchorViewChangeListener anchorListener;
    public final AssistDetector.AssistDetectionListener discoveryListener;

    /**
     * Last injection state reported, so onPlatformInjectionChanged fires only when the web/native
     * decision flips, not on every tick.
     */
    public boolean platformInjected;
    public final AppExecutors.ThreadHandler bgThread;
    public final AppExecutors.ThreadHandler mainThread;


    /**
     * The listeners are built first because each detector is constructed with its listener. Inside
     * them, discoveryManager, flowSessionState, pageTracker, stageTracker and assistManager are
     * the constructor parameters, while detector fields such as anchorDetector are read only when
     * a callback runs, after the constructor has assigned them.
     */
    public ContextDetector(AppExecutors appExecutors, DiscoveryManager discoveryManager, FlowSessionState flowSessionState, PageManager pageTracker, StageManager stageTracker, AssistManager assistManager, Analytics analytics) {


        // Each callback forwards the fixed event string in its body to contextListener when one is
        // set; nothing else is changed.
        flowMenuListener = new FlowMenuDetector.FlowMenuStartScreenListener() {
            @Override
            public void onStartScreenShown() {
                Logger.debug("Flow menu start screen not detected");

                if (contextListener != null) {
                    contextListener.onLeapContextEvent("onFlowMenuStartScreenNotDetected");
                }
            }

            @Override
            public void onStartScreenHidden() {
                Logger.debug("Flow menu start screen detected");

                if (contextListener != null) {
                    contextListener.onLeapContextEvent("onFlowMenuStartScreenDetected");
                }
            }
        };
        anchorListener = new AnchorChangeDetector.AnchorViewChangeListener() {
            @Override
            public void onAnchorViewChanged(View anchorView) {
                // No null check here, so anchor changes must only be detected once a listener is
                // set.
                contextListener.onAnchorViewChanged(anchorView);
            }
        };
        // Handles discoveryDetector results in discovery mode. onContextReady routes by runtime
        // type: a ContextTracker is an assist, a LeapFlowDiscovery is a discovery, and any other
        // LeapContext is ignored.
        discoveryListener = new AssistDetector.AssistDetectionListener() {
            @Override
            public void onCleared() {
                // Runs when nothing matched, and the scan loop also calls it directly when there
                // is nothing to match. It notifies, drops assist state, tells the discovery
                // manager nothing is current and stops anchor tracking; any failure is reported
                // rather than thrown back into the detector.
                try {
                    ContextFilter.logMessage("No Project detected");
                    Logger.debug("No Discovery or Assist detected");
                    notifyContextNotDetected();
                    clearAssistState();
                    discoveryManager.onNoDiscoveryDetected();
                    anchorDetector.reset();
                } catch (Exception ex) {
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:onDiscoveryContextNotDetected");
                }
            }

            @Override
            public void onAnchorTouched(String contextType) {
                // Only assist contexts complete an assist action; a touched anchor of any other
                // context type is ignored.
                if ("assist".equals(contextType)) {
                    assistManager.onAssistActionComplete();
                }
            }

            @Override
            public void onContextReady(LeapContext leapContext, ViewInfo viewInfo, WebView touchThroughWebView) {

                if (leapContext instanceof ContextTracker) {
                    try {
                        handleAssistDetected((ContextTracker) leapContext, viewInfo, touchThroughWebView);
                    } catch (Exception ex) {
                        LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:onDiscoveryContextDetected: handleAssistDetected failed");
                    }
                } else if (leapContext instanceof LeapFlowDiscovery) {
                    try {
                        handleDiscoveryDetected((LeapFlowDiscovery) leapContext);
                    } catch (Exception ex) {
                        LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:onDiscoveryContextDetected: handleDiscoveryDetected failed");
                    }
                }
            }

            // Anchor tracking is armed before the same-id check, so an anchored discovery keeps
            // being tracked on every tick, while the rest runs only when the discovery id changes
            // and it has an instruction.
            public final void handleDiscoveryDetected(LeapFlowDiscovery discovery) {

                if (discovery.instruction != null && discovery.instruction.isAnchoredAssist()) {
                    anchorDetector.detectAnchorChange(discovery.instruction.assistInfo.identifier);
                }

                ContextFilter.logMessage("Detected: " + discovery.name);
                Logger.debug("Detected Discovery: " + discovery.name + ", id: " + discovery.id);

                if (discoveryManager.isCurrentDiscovery(discovery.id)) {
                    Logger.debug("Same Flow Discovery Detected. Returning ");
                    return;
                }

                if (discovery.instruction == null)
                    return;

                List<String> supportedLocaleCodes = discovery.localeCodes;

                // The discovery's supported locale list chooses the language; an assist instead
                // sets its single locale directly.
                LeapCoreCache.selectLanguageFromList(supportedLocaleCodes);
                // A discovery replaces any shown assist, so the UI is told the assist is gone
                // before assist state is cleared.
                contextListener.onLeapContextEvent("onAssistNotDetected");

                clearAssistState();

                // The discovery becomes current and the flag is set, so isCurrentDiscovery returns
                // early for the same id on later ticks.
                discoveryManager.setCurrentDiscovery(discovery);
                discoveryManager.setDiscoveryFlag(true);

                // Embedded projects are disabled unless the detected discovery is one of them
                String deploymentId = discovery.projectParam.deploymentId;
                LeapCoreCache.disableIfNotEmbedded(deploymentId);
                if (contextListener != null) {
                    contextListener.onLeapFlowDiscovery(discovery);
                }
            }


            // Anchor tracking is set up before the repeat check, as for discoveries; an assist
            // already current stops there and is not dispatched again.
            public final void handleAssistDetected(ContextTracker leapAssist, ViewInfo viewInfo, WebView touchThroughWebView) {

                if (leapAssist.instruction != null && leapAssist.instruction.isAnchoredAssist()) {
                    anchorDetector.detectAnchorChange(leapAssist.instruction.assistInfo.identifier);
                }

                ContextFilter.logMessage("Detected: " + leapAssist.name);
                Logger.debug("Detected Assist: " + leapAssist.name + ",id: " + leapAssist.id);

                if (assistManager.isCurrentAssist(leapAssist.id)) {
                    Logger.debug("Same Assist Detected. Returning ");
                    return;
                }

                // Store the locale of the selected assist
                String assistLocale = leapAssist.localeCode;
                // The assist locale is stored as the selected language and also passed on as the
                // pointer detector's locale.
                LeapCoreCache.setLanguageSelected(assistLocale);

                contextListener.onLeapContextEvent("onAssistDetected");


                // The assist becomes current and enabled, and the discovery manager is told no
                // discovery applies, so an assist and a discovery are not current at the same
                // time.
                assistManager.onAssistDetected(leapAssist);

                assistManager.setCurrentAssistEnabled(true);
                discoveryManager.onNoDiscoveryDetected();

                // Embedded projects are disabled unless the detected assist is one of them
                String deploymentId = leapAssist.projectParam.deploymentId;
                LeapCoreCache.disableIfNotEmbedded(deploymentId);

                // Pointer resolution happens in assistPointerDetector, whose result comes back to
                // assistPointerListener with the assist locale and trigger delay.
                assistPointerDetector.dispatchInstruction(leapAssist, leapAssist.uniqueID, viewInfo, leapAssist.instruction, touchThroughWebView, assistLocale, leapAssist.getTriggerDelay());
            }

            // Nulling assistInstruction first means the next assist instruction is sent even if it
            // equals the old one.
            public final void clearAssistState() {
                clearAssistInstruction();
                assistManager.removeCompletedAssists();
                assistManager.reset();
            }
        };

        // Handles pageDetector results in flow mode. A null pageConfig means no page matched;
        // otherwise the page is recorded and stage detection runs against that page's stage list.
        pageListener = new PageDetector.PageListener() {
            @Override
            public void onPageDetected(ViewInfo viewInfo, boolean isWebView, PageConfig pageConfig, WebView webView) {
                try {
                    // Without a flow session nothing is recorded for this result.
                    if (flowSessionState == null) return;

                    if (pageConfig == null) {
                        Logger.debug("Page Not Detected");

                        notifyContextNotDetected();
                        // No page means no stage, so the flow instruction, current page and anchor
                        // tracking are all dropped and a no-page finder event is queued.
                        clearFlowInstruction();
                        pageTracker.onPageDetected((PageConfig) null);
                        anchorDetector.reset();


                        // Finder event keys carry a type prefix that matches the value stored
                        // under them, such as long for the timestamp and int for numeric ids.
                        Map<String, Object> event = new HashMap<String, Object>() {

                            {
                                put("string.category", "finder");
                                put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                                put("string.event_name", "on_no_page_detected");
                                put("long.timestamp", System.currentTimeMillis());
                            }
                        };
                        LeapObserverGateway.appendFinderEvent(event);
                        return;
                    }

                    Logger.debug("Detected Page: " + pageConfig.name + ", id: " + pageConfig.id);
                    Map<String, Object> event = new HashMap<String, Object>();
                    event.put("string.category", "finder");
                    event.put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                    event.put("string.event_name", "on_page_detected");
                    event.put("string.project_id", pageConfig.projectParam.projectId);
                    event.put("string.project_name", pageConfig.projectParam.projectName);
                    event.put("string.deployment_id", pageConfig.projectParam.deploymentId);
                    event.put("int.deployment_version", pageConfig.projectParam.deploymentVersion);
                    event.put("string.project_type", pageConfig.projectParam.projectType);
                    event.put("string.page_name", pageConfig.name);
                    event.put("int.page_id", pageConfig.id);
                    event.put("string.page_unique_id", pageConfig.uniqueID);
                    event.put("long.timestamp", System.currentTimeMillis());

                    LeapObserverGateway.appendFinderEvent(event);
                    // Only a change of page resets the stage tracker; staying on the same page
                    // keeps the current stage across ticks.
                    if (pageTracker.isDifferentPage(pageConfig)) {
                        pageTracker.onPageDetected(pageConfig);
                        stageTracker.reset();
                    }

                    // Read after the page tracker was updated, so this is the stage list of the
                    // page just detected; an empty or null list ends the tick as not detected.
                    List stagesConfig = pageTracker.getStageList();

                    if (stagesConfig == null || stagesConfig.isEmpty()) {
                        notifyContextNotDetected();
                        return;
                    }

                    // Web identifiers are used for stages only when this page has a web identifier
                    // stage and the window has a web view; for example a web stage on a
                    // native-only screen is matched as native.
                    if (pageTracker.hasWebIdentifierStage() && isWebView) {
                        stageDetector.detectStage(viewInfo, isWebView, true, stagesConfig, LeapCoreCache.getWebView());
                    } else {
                        stageDetector.detectStage(viewInfo, isWebView, false, stagesConfig, LeapCoreCache.getWebView());
                    }

                    if (contextListener != null) {
                        // The page's unique id and the asset URIs for the current audio locale go
                        // to the listener once stage detection has been started.
                        contextListener.onPageContext(pageConfig.uniqueID, DownloadStatusTracker.collectAssistFileUris(pageConfig, LeapCoreCache.getAudioLocale()));
                    }

                } catch (Exception ex) {
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:auiPageDetectorListener: onPageDetected");
                }
            }
        };

        // Handles stageDetector results. A null stage clears the flow instruction, the tracked
        // stage and anchor tracking; a found stage is recorded and its instruction dispatched.
        stageListener = new StageDetector.StageListener() {
            @Override
            public void onStageDetected(ViewInfo viewInfo, Stage stage, WebView touchThroughWebView) {
                try {
                    if (stage == null) {

                        ContextFilter.logMessage("Step Not Detected");

                        Logger.debug("Stage Not Detected");

                        Map<String, Object> event = new HashMap<String, Object>() {

                            {
                                put("string.category", "finder");
                                put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                                put("string.event_name", "on_no_step_detected");
                                put("long.timestamp", System.currentTimeMillis());
                            }
                        };
                        LeapObserverGateway.appendFinderEvent(event);

                        clearFlowInstruction();
                        notifyContextNotDetected();
                        stageTracker.setStage(null);
                        anchorDetector.reset();
                        return;
                    }

                    ContextFilter.logMessage("Detected: " + stage.name);

                    Logger.debug("Detected Stage: " + stage.name + ", id: " + stage.id);

                    Map<String, Object> event = new HashMap<String, Object>() {

                        {
                            put("string.category", "finder");
                            put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                            put("string.event_name", "on_step_detected");
                            put("string.project_id", stage.projectParam.projectId);
                            put("string.project_name", stage.projectParam.projectName);
                            put("string.deployment_id", stage.projectParam.deploymentId);
                            put("int.deployment_version", stage.projectParam.deploymentVersion);
                            put("string.project_type", stage.projectParam.projectType);
                            put("string.step_name", stage.name);
                            put("int.step_id", stage.id);
                            put("string.step_unique_id", stage.uniqueID);
                            put("long.timestamp", System.currentTimeMillis());
                        }
                    };
                    LeapObserverGateway.appendFinderEvent(event);

                    if (stage.instruction != null && stage.instruction.isAnchoredAssist()) {
                        anchorDetector.detectAnchorChange(stage.instruction.assistInfo.identifier);
                    }

                    LeapContext currentStage = stageTracker.getStage();

                    // The tracker is updated only when the stage id differs, but the instruction
                    // is dispatched on every detection; repeats are filtered in auiPointerListener
                    // by comparing with flowInstruction.
                    if (currentStage == null || currentStage.id != stage.id) {
                        stageTracker.setStage(stage);
                        Logger.debug("Same Stage Detected. Returning.");
                    }

                    dispatchStageInstruction(stage, viewInfo, stage.instruction, touchThroughWebView);
                } catch (Exception ex) {
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:auiStageDetectorListener: onStageDetected");
                }
            }

            @Override
            public void onNoMatch() {
                // A tick with no stage match lets the stage tracker skip ahead.
                stageTracker.skipStage();
            }

            // Stage instructions use the cached audio locale, whereas assist instructions carry
            // the assist's own locale; a stage without an instruction dispatches nothing.
            public final void dispatchStageInstruction(Stage stage, ViewInfo viewInfo, Instruction instruction, WebView touchThroughWebView) {

                if (instruction == null)
                    return;

                String audioLocale = LeapCoreCache.getAudioLocale();

                auiPointerDetector.dispatchInstruction(stage, stage.uniqueID, viewInfo, instruction, touchThroughWebView, audioLocale, stage.getTriggerDelay());
            }
        };


        // Forwards a resolved assist instruction to contextListener only when it differs from
        // assistInstruction, so the same anchor found again on each tick is shown once.
        assistPointerListener = new PointerDetector.InstructionListener() {
            @Override
            public void onInstructionReady(LeapContext originContext, String originContextUniqueID, ViewInfo viewInfo, Instruction instruction, WebView touchThroughWebView, boolean isForWeb, String locale, long triggerDelay) {

                try {
                    Logger.debug("assistPointerDetectorListener : ");

                    if (assistInstruction == null || !assistInstruction.equals(instruction)) {
                        if (contextListener != null) {
                            // Earlier detection results are dropped before the new instruction is
                            // shown, so the assist detector starts fresh for it.
                            discoveryDetector.resetDetections();
                            boolean isForWebInstruction = isWebInstruction(isForWeb, instruction);

                            // The flag is set on the instruction before it is sent, so the
                            // listener sees whether touches on the anchor should be tracked.
                            instruction.setShouldTrackTouchOnAUI(isInstructionShowable(instruction));

                            contextListener.onInstruction(originContextUniqueID, instruction, "assist", locale, triggerDelay);

                            // For anchor-type instructions in a web view, and for native anchors the
                            // UI does not catch, the context map is also pushed back to the assist detector.
                            if (isForWebInstruction || instruction.shouldTrackTouchOnAUI()) {
                                dispatchContext(originContext, true);
                            }
                        }
                    }

                    // Stored even when no listener is set, so that instruction counts as delivered
                    // and is not sent later until it is cleared.
                    assistInstruction = instruction;

                } catch (Exception ex) {
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:assistPointerDetectorListener: onInstructionDetected");
                }
            }
        };

        // Same pattern as assistPointerListener for flow instructions. Here
        // stageDetector.resetDetections runs on a change even when no listener is set.
        auiPointerListener = new PointerDetector.InstructionListener() {
            @Override
            public void onInstructionReady(LeapContext context, String contextUniqueID, ViewInfo viewInfo, Instruction instruction, WebView touchThroughWebView, boolean isForWeb, String locale, long triggerDelay) {
                try {
                    Logger.debug("auiPointerDetectorListener : isWeb : " + isForWeb);

                    // Unlike the assist path, only web instructions push their context back for
                    // event dispatch; a native anchor is not pushed back even when
                    // shouldTrackTouchOnAUI is true.
                    if (flowInstruction == null || !flowInstruction.equals(instruction)) {
                        stageDetector.resetDetections();

                        if (contextListener != null) {
                            boolean isForWebInstruction = isWebInstruction(isForWeb, instruction);

                            instruction.setShouldTrackTouchOnAUI(isInstructionShowable(instruction));
                            contextListener.onInstruction(contextUniqueID, instruction, "flow", locale, triggerDelay);

                            if (isForWebInstruction) {
                                dispatchContext(context, true);
                            }
                        }
                    }

                    // Recorded after the forward, so a later tick with an equal instruction does
                    // nothing until clearFlowInstruction runs.
                    flowInstruction = instruction;

                } catch (Exception ex) {
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:auiPointerDetectorListener: onInstructionDetected");
                }
            }
        };

        // Assigned after the listeners; the listeners already hold the parameter values, so these
        // fields serve outside callers and methods outside the constructor.
        this.discoveryManager = discoveryManager;
        this.flowSessionState = flowSessionState;
        this.pageTracker = pageTracker;
        this.stageTracker = stageTracker;
        this.assistManager = assistManager;

        // Each detector reports to the listener created above; the two PointerDetector instances
        // keep the flow and assist paths apart.
        pageDetector = new PageDetector(pageListener, appExecutors);
        stageDetector = new StageDetector(stageListener, appExecutors, analytics);
        auiPointerDetector = new PointerDetector(auiPointerListener);
        flowMenuDetector = new FlowMenuDetector(flowMenuListener, appExecutors);
        discoveryDetector = new AssistDetector(discoveryListener, appExecutors, analytics);
        assistPointerDetector = new PointerDetector(assistPointerListener);
        anchorDetector = new AnchorChangeDetector(anchorListener);

        // Scanning runs on bgThread; dispatchContext posts detector event dispatch to mainThread.
        bgThread = appExecutors.bgThread();
        mainThread = appExecutors.mainThread();
    }

    /**
     * Sends a lifecycle event, records the screen size, and then posts a new scan loop to the
     * background thread.
     */
    public void startDetection(Activity activity) {
        try {

            // Lifecycle events are sent at once through sendEvent, while finder events are queued
            // per tick and flushed at its end.
            Map<String, Object> event = new HashMap<String, Object>() {

                {
                    put("string.category", "lifecycle");
                    put("string.event_name", "on_context_detection_started");
                    put("string.sdk_name", "leap_sdk");
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                    put("long.timestamp", System.currentTimeMillis());
                }
            };
            LeapObserverGateway.sendEvent(event);

            Logger.debug("ContextDetector start");
            LeapCoreCache.saveDeviceDimensions(AppUtils.getScreenSize(activity));

            // The pending run of the previous loop is removed so its rescheduling does not run
            // alongside the new loop.
            if (oneSecLoopRunnable != null) {
                bgThread.removeCallbacks(oneSecLoopRunnable);
            }
        } catch (Exception ex) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:start: before oneSecLoopRunnable = new Runnable()");
        }

        // Held weakly so the loop does not keep the activity alive; while it is gone the loop
        // keeps rescheduling until stop is called.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);

        oneSecLoopRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // Each tick opens a finder event batch that is flushed before the next tick is
                    // scheduled.
                    LeapObserverGateway.startFinderEvents();
                    Logger.debug("ContextDetector: oneSecLoopRunnable: started");

                    // With Leap disabled the tick returns without rescheduling, so the loop ends
                    // until startDetection runs again.
                    if (!LeapCoreCache.isLeapEnabled) {
                        return;
                    }

                    ContextFilter.flushEntries();

                    Activity activity = activityRef.get();

                    // A missing activity or top window skips this tick but keeps the loop alive.
                    if (activity == null) {
                        scheduleLoopDelayed();
                        return;
                    }

                    View currentTopView = WindowUtil.getTopWindowView(activity);


                    if (currentTopView == null) {
                        scheduleLoopDelayed();
                        return;
                    }

                    // Rotation is checked on every tick, before any window or context handling.
                    checkOrientation(activity);

                    View oldTopView = getAnchorView();

                    // A new top window is reported, and both instructions are cleared so the
                    // current instructions are sent again for it. Without a listener anchorView is
                    // not updated.
                    if (contextListener != null && oldTopView != currentTopView) {
                        contextListener.onWindowDetected(currentTopView);

                        clearFlowInstruction();
                        clearAssistInstruction();
                        anchorView = new WeakReference<>(currentTopView);
                    }

                    // While an automatic sub flow start is pending and no flow was picked from the
                    // menu, the tick only reschedules itself; once both flags are set, both are
                    // cleared and detection continues.
                    if (LeapCoreCache.isAutoSubFlowStartCalled) {
                        if (!LeapCoreCache.isFlowSelectedFromMenu) {
                            bgThread.setDelay(LeapCoreCache.getLoopDurationMillis()).executeDelayed(oneSecLoopRunnable);
                            return;
                        }

                        LeapCoreCache.isAutoSubFlowStartCalled = false;
                        LeapCoreCache.isFlowSelectedFromMenu = false;
                    }

                    // Per-tick data from the previous scan (the cached identifier views and the view
                    // registry) is cleared before matching.
                    Map<?, ?> viewIdentifierMap = LeapCoreCache.viewIdentifierMap;
                    if (viewIdentifierMap != null) {
                        viewIdentifierMap.clear();
                    }

                    LeapCoreCache.viewTree = null;

                    // The mode is chosen by the listener; with no listener the flow branch is
                    // taken.
                    boolean inDiscovery = contextListener != null && contextListener.isInDiscovery();
                    List<ContextTracker> assists = assistManager.getAssistsToShow();
                    List<LeapFlowDiscovery> discoveries = discoveryManager.getDiscoveries();

                    // The early exit needs both lists non-null and empty; a null list does not
                    // count as empty and detection goes on.
                    if (inDiscovery && assists != null && assists.isEmpty() && discoveries != null && discoveries.isEmpty()) {
                        ContextFilter.logMessage("No Project to detect");
                        Logger.debug("No Discovery/Assist to detect.");
                        Map<String, Object> event1 = new HashMap<String, Object>() {

                            {
                                put("string.category", "finder");
                                put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                                put("string.event_name", "on_no_project_detected");
                                put("string.reason", "no_projects_found");
                                put("long.timestamp", System.currentTimeMillis());
                            }
                        };

                        LeapObserverGateway.appendFinderEvent(event1);

                        // The empty case is handled as a no-match result, so the same clearing as
                        // a failed discovery scan applies.
                        discoveryListener.onCleared();
                        LeapObserverGateway.flushFinderEvents();
                        scheduleLoopDelayed();
                        return;
                    }

                    // The view tree and the web view search both start from the same top window,
                    // so they describe the same screen.
                    ViewInfo viewInfo = ViewTreeBuilder.buildViewTree(activity, currentTopView, LeapCoreCache.screenWidth);
                    WebView newWebView = WebViewFinder.findWebView(LeapCoreCache.clientKey, activity, currentTopView, LeapCoreInternal.getResources(), LeapCoreCache.webViewIdList);

                    // A null result leaves both the cached web view and the webView field
                    // unchanged.
                    rememberWebView(newWebView);


                    boolean inWebView = newWebView != null;

                    if (inDiscovery) {
                        Logger.debug("Discovery/Assist detection mode");
                        // Web matching needs both web identifiers and a web view; for example
                        // identifiers present but no web view gives isWeb false.
                        if (discoveryManager.hasWebIdentifiers() || assistManager.hasWebIdentifiers()) {
                            detectAssistAndDiscovery(viewInfo, inWebView, inWebView, assists, discoveries);
                        } else {
                            detectAssistAndDiscovery(viewInfo, inWebView, false, assists, discoveries);
                        }

                    } else {
                        LeapFlowDiscovery discovery = discoveryManager.getCurrentDiscovery();

                        if (discovery != null) {
                            Logger.debug("Inside flow : " + discovery.flowId);
                        }

                        // When the flow's discovery supports none of the client's locales, the
                        // listener is told, detection state is reset and page counters are
                        // cleared, with no page detection on this tick.
                        boolean noSupportedLocale = discoveryManager.isLocaleMismatch(discovery);

                        if (noSupportedLocale) {
                            contextListener.onClientLocaleNotSupportedForFlow();
                            resetDetection();
                            clearDiscoveryState();
                        } else {
                            // The flow menu is checked with web matching whenever a web view
                            // exists, before page detection.
                            detectFlowMenu(viewInfo, inWebView, inWebView);

                            // Page detection uses web matching only when the flow has stages and
                            // the window has a web view.
                            if (flowSessionState.hasStages()) {
                                detectPageAndPlatform(viewInfo, inWebView, newWebView != null);
                            } else {
                                detectPageAndPlatform(viewInfo, inWebView, false);
                            }
                        }
                    }
                    // Flushing before scheduling keeps each tick's finder events in one batch. An
                    // exception is reported in the catch below and the loop is not rescheduled.
                    LeapObserverGateway.flushFinderEvents();
                    scheduleLoopDelayed();
                } catch (Exception ex) {
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:start: inside oneSecLoopRunnable");
                }
            }


            // Two records are kept: the global cache, updated when the web view is not equal, and
            // the local weak reference, compared by identity, whose change is reported to the
            // listener, including the first time one is seen.
            public final void rememberWebView(WebView webViewInRoot) {

                if (webViewInRoot == null)
                    return;

                // Cache the web view found in the current window
                if (!webViewInRoot.equals(LeapCoreCache.getWebView())) {
                    LeapCoreCache.setWebView(webViewInRoot);
                }

                // Notify the listener when the window's web view changes
                if (getWebView() != webViewInRoot) {
                    contextListener.onWebViewDetected(webViewInRoot);
                    webView = new WeakReference<>(webViewInRoot);
                }
            }

            // The injection state is updated before detection, so the listener learns of a
            // web/native switch first.
            public final void detectAssistAndDiscovery(ViewInfo viewInfo, boolean inWebView, boolean isWeb, List<ContextTracker> assists, List<LeapFlowDiscovery> discoveries) {
                updatePlatformInjection(isWeb);
                discoveryDetector.detect(assists, discoveries, viewInfo, inWebView, isWeb, LeapCoreCache.getWebView());
            }

            public final void updatePlatformInjection(boolean checkWebIdentifiers) {
                if (checkWebIdentifiers)
                    enablePlatformInjection();
                else
                    disablePlatformInjection();
            }

            public final void detectPageAndPlatform(ViewInfo viewInfo, boolean inWebView, boolean isWeb) {
                updatePlatformInjection(isWeb);
                detectPage(viewInfo, inWebView, isWeb);
            }

            // The current page id is passed so the page detector can compare against the page
            // already tracked.
            public final void detectPage(ViewInfo viewInfo, boolean inWebView, boolean isWeb) {
                pageDetector.detectPage(viewInfo, LeapCoreCache.getWebView(), inWebView, isWeb, flowSessionState.getFlowItems(), pageTracker.getCurrentPageId());
            }

            // Runs only while the current discovery is a flow menu, using the active discovery as
            // its source.
            public final void detectFlowMenu(ViewInfo viewInfo, boolean inWebView, boolean isWeb) {
                if (discoveryManager.isCurrentFlowMenu()) {
                    flowMenuDetector.detect(discoveryManager.getActiveDiscovery(), viewInfo, inWebView, isWeb, LeapCoreCache.getWebView());
                }
            }

            // Both directions send the same event name; platformInjected holds the direction.
            public final void disablePlatformInjection() {
                if (platformInjected) {
                    contextListener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjected = false;
                }
            }

            public final void enablePlatformInjection() {
                if (!platformInjected) {
                    contextListener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjected = true;
                }
            }
        };

        // The first tick runs at once; later ticks wait getLoopDurationMillis between runs.
        bgThread.post(oneSecLoopRunnable);
    }

    /**
     * Alias for startDetection.
     */
    public void start(Activity activity) {
        startDetection(activity);
    }

    /**
     * Removes the pending tick and nulls the runnable, then drops the window and web view
     * references so the next start treats both as new.
     */
    public void stop() {
        try {

            Map<String, Object> event = new HashMap<String, Object>() {

                {
                    put("string.category", "lifecycle");
                    put("string.event_name", "on_context_detection_stopped");
                    put("string.sdk_name", "leap_sdk");
                    put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                    put("long.timestamp", System.currentTimeMillis());
                }
            };
            LeapObserverGateway.sendEvent(event);

            Logger.debug("ContextDetector stop()");
            if (oneSecLoopRunnable != null) {
                bgThread.removeCallbacks(oneSecLoopRunnable);
                oneSecLoopRunnable = null;
            }
            anchorView = null;
            webView = null;
            anchorDetector.reset();
            LeapCoreCache.viewTree = null;
        } catch (Exception ex) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:stop)");
        }
    }

    /**
     * Set before start, since several callbacks and loop steps call the listener without checking
     * for null.
     */
    public void setContextListener(UIContextContract.ContextListener contextListener) {
        this.contextListener = contextListener;
    }

    /**
     * Resets without a language selection.
     */
    public void resetDetection() {
        reset(false);
    }

    /**
     * languageSelected is passed to DiscoveryManager.reset. Discoveries are reset only in discovery mode
     * and only when the manager does not ask to skip the reset.
     */
    public void reset(boolean languageSelected) {
        try {
            Logger.debug("ContextDetector reset()");
            // Clearing both instructions and the tracked page, stage, window and web view makes
            // the next tick treat everything as new and send instructions again.
            clearFlowInstruction();
            clearAssistInstruction();
            assistManager.reset();

            pageTracker.resetPageManager();
            stageTracker.reset();
            anchorView = null;
            webView = null;

            // No null check on contextListener here, so reset also expects a listener to be set.
            if (contextListener.isInDiscovery() && !discoveryManager.isCurrentSubFlowWithoutDiscovery()) {
                discoveryManager.reset(languageSelected);
            }

            // Detector state is cleared after the managers, so leftover detector results are not
            // matched against the cleared managers.
            discoveryDetector.clearState();
            stageDetector.clearState();
            anchorDetector.reset();
        } catch (Exception ex) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(ex, "Error in ContextDetector:reset");
        }
    }

    /**
     * A full reset also forgets ended flows; resetDetection alone keeps them.
     */
    public void resetAll() {
        Logger.info("ContextDetector resetAll()");
        resetDetection();
        discoveryManager.clearEndedFlows();
    }

    /**
     * A null value makes the next assist instruction count as new in assistPointerListener.
     */
    public final void clearAssistInstruction() {
        assistInstruction = null;
    }

    /**
     * A null value makes the next flow instruction count as new in auiPointerListener.
     */
    public void clearFlowInstruction() {
        flowInstruction = null;
    }

    /**
     * Safe to call with no listener set; the event is skipped.
     */
    public final void notifyContextNotDetected() {
        if (contextListener != null) {
            contextListener.onLeapContextEvent("onLeapContextNotDetected");
        }
    }

    /**
     * Only the page tracker's counters are cleared; current page and stage are kept.
     */
    public void clearDiscoveryState() {
        pageTracker.clearCounters();
    }

    /**
     * Removes the seen count of the current stage, keyed by its unique id; with no current stage
     * nothing changes.
     */
    public void clearCurrentStageSeenCount() {
        LeapContext stage = stageTracker.getStage();

        if (stage == null) {
            return;
        }
        pageTracker.removeSeenCount(stage.uniqueID);
    }

    /**
     * Any change in the rotation value is stored, but the listener is called only when
     * AppUtils.isRotationFlip accepts the pair.
     */
    public final void checkOrientation(Activity activity) {
        // The rotation is read on the background tick, from the activity passed in.
        int currentOrientation = AppUtils.getScreenRotation(activity);

        if (screenRotation != currentOrientation) {

            if (AppUtils.isRotationFlip(screenRotation, currentOrientation)) {
                contextListener.onOrientationChange(currentOrientation);
            }
            screenRotation = currentOrientation;
        }
    }

    /**
     * The delay is read on each call, so a changed loop duration applies from the next tick.
     */
    public final void scheduleLoopDelayed() {
        bgThread.setDelay(LeapCoreCache.getLoopDurationMillis()).executeDelayed(oneSecLoopRunnable);
    }

    /**
     * True only when the caller says web and the assist type passes the simple type check; a null
     * instruction or assistInfo gives false, as does a simple type with isWeb false.
     */
    public final boolean isWebInstruction(boolean isWeb, Instruction instruction) {
        if (instruction == null)
            return false;

        AssistInfo assistInfo = instruction.assistInfo;

        if (assistInfo == null)
            return false;


        boolean isWebType = AppUtils.isSimpleAssistType(assistInfo.type, assistInfo.highlightAnchor);

        return isWebType && isWeb;
    }

    /**
     * Returns true for a simple assist type that uses an ImageView pointer, a non-highlighting
     * TOOLTIP whose anchor is clickable and dismissible on click, or a FINGER_RIPPLE, BEACON or
     * LABEL type. For example a TOOLTIP passing the simple check with highlightAnchor true and a
     * non-ImageView pointer returns false.
     */
    public final boolean isInstructionShowable(Instruction instruction) {

        if (instruction == null)
            return false;

        AssistInfo assistInfo = instruction.assistInfo;

        if (assistInfo == null)
            return false;

        String type = assistInfo.type;

        boolean showable = AppUtils.isSimpleAssistType(type, assistInfo.highlightAnchor);

        if (!showable)
            return false;

        Object pointerView = instruction.getPointerView();

        if (pointerView instanceof ImageView) {
            return true;
        }

        // A tooltip that highlights its anchor is excluded here; it can still pass through the
        // ImageView check above.
        boolean shouldPointTOAnchor = "TOOLTIP".equals(type) && !assistInfo.highlightAnchor;

        boolean isDismissible = assistInfo.anchorClickable && assistInfo.isDismissibleOnAnchorClick();

        if (shouldPointTOAnchor && isDismissible) {
            return true;
        }

        // Checked last, so these three types pass even without an ImageView pointer or a
        // dismissible anchor.
        boolean nonExpandyTypes = "FINGER_RIPPLE".equals(type) || "BEACON".equals(type) || "LABEL".equals(type);

        return nonExpandyTypes;
    }


    /**
     * Maps the single context to views on the calling thread, then posts event dispatch to the
     * main thread: a Stage goes to stageDetector and a ContextTracker to discoveryDetector, while
     * any other type is mapped but not dispatched.
     */
    public final void dispatchContext(LeapContext leapContext, boolean isWeb) {

        List<LeapContext> contexts = new ArrayList<>();
        contexts.add(leapContext);
        Map contextMap = ViewFinder2.mapContextsToViews(contexts, isWeb, true);

        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (leapContext instanceof Stage) {
                    stageDetector.dispatchEvents(contextMap, isWeb);
                }

                if (leapContext instanceof ContextTracker) {
                    discoveryDetector.dispatchEvents(contextMap, isWeb);
                }
            }
        });
    }

    /**
     * Unwrapped through AppUtils; the scan loop compares the result by identity with the current
     * top window.
     */
    public final View getAnchorView() {
        return AppUtils.getWeakView(anchorView);
    }

    /**
     * Unwrapped through AppUtils; rememberWebView compares the result by identity with the web
     * view found in the window.
     */
    public final WebView getWebView() {
        return AppUtils.getWeakWebView(webView);
    }

}
