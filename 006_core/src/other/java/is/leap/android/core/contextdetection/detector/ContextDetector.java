/*
 * Runs a self-rescheduling detection loop on a background handler. Each pass finds the activity's
 * root view and a web view, builds a ViewNode tree, and then runs one of two paths: assist and
 * discovery detection when the listener reports being in discovery, or page detection otherwise.
 * Page results feed the flow detector, and stage and assist results feed two instruction
 * detectors. Their listeners send only changed instructions to the ContextListener and, for
 * passive elements, post view mappings back to the matching detector on the main thread. The
 * refreshTask identity, the weak window and web view references and the last-instruction fields
 * are shared state across passes; reset() and several callbacks dereference contextListener
 * without a null check, so it must be set before they run.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.RootViewFinder;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.CoreLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.AssistContextTracker;
import is.leap.android.core.contextdetection.DiscoveryManager;
import is.leap.android.core.contextdetection.HistoryManager;
import is.leap.android.core.contextdetection.PageManager;
import is.leap.android.core.contextdetection.StageManager;
import is.leap.android.core.contextdetection.k.ViewFinder;
import is.leap.android.core.contextdetection.k.WebViewFinder;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.c.EventUtils;
import is.leap.android.core.util.ContentDownloader;
import is.leap.android.core.util.DeviceIdUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContextDetector implements RootViewFinder.WindowListener
{
    private final DiscoveryManager discoveryManager; //Injectable
    private final HistoryManager stageTracker; //Injectable
    private final PageManager pageTracker; // Injectable
    private final StageManager stageManager; //Injectable.
    private final AssistContextTracker assistTracker; // Injectable.

    private final SequentialDetector pageDetector;
    private final FlowDetector stageDetector;
    private final InstructionDetector auiPointerDetector;
    private final InstructionDetector assistPointerDetector;
    private final AssistDetector assistDetector;

    private UIContextContract.ContextListener contextListener;
    private final AppExecutors.ThreadHandler bgHandler;
    private final AppExecutors.ThreadHandler mainHandler;
    /**
     * Identity of the one live loop task. A pass compares itself against this field and stops when
     * they differ, so replacing or nulling it ends the old loop. It is volatile because
     * startDetection and stop can write it while the background pass is reading it.
     */
    private volatile Runnable refreshTask;
    /**
     * Held weakly so that remembering the last window does not keep it alive. It is only compared
     * with the newly found root, so that onWindowDetected fires once per change of window.
     */
    private WeakReference<View> windowRef;
    private WeakReference<WebView> webViewRef;
    /**
     * Becomes true after a web pass fires onPlatformInjectionChanged, and a later native pass
     * fires the event again and sets it back to false. The event therefore fires once per switch
     * between web and native detection, not on every pass.
     */
    private boolean platformInjectionPending;

    /**
     * Last instruction passed on for flows and for assists. The pointer listeners compare each new
     * instruction with these so that an unchanged instruction is not sent to the ContextListener
     * again on every one-second pass.
     */
    private Instruction lastFlowInstruction = null;
    private Instruction lastAssistInstruction = null;

    private View getTrackedView(){
        return DeviceIdUtil.getView(windowRef);
    }

    private WebView getTrackedWebView(){
        return DeviceIdUtil.getWebView(webViewRef);
    }

    private void notifyContextNotDetected() {
        if (contextListener != null)
            contextListener.onLeapContextEvent("onLeapContextNotDetected");
    }

    private final AssistDetector.AssistListener assistListener =
            new AssistDetector.AssistListener() {

                // Clears only the assist side: the remembered assist instruction and the tracker's
                // current assist. Discovery state is left to the callers.
                private void resetAssistState() {
                    lastAssistInstruction = null;
                    assistTracker.reset();
                }

                @Override
                public void onNotDetected() {
                    // A miss clears both assist and discovery state, so the next match of either
                    // kind counts as new.
                    notifyContextNotDetected();
                    resetAssistState();
                    discoveryManager.clear();
                }

                @Override
                public void onDetected(LeapContext leapContext, ViewNode contextInfo,
                        boolean isWeb, WebView webView) {

                    if (leapContext instanceof Assist) {

                        // Only the assist path checks this flag; discoveries are still handled
                        // while detection is disabled.
                        if (!LeapCoreCache.isDetectionEnabled)
                            return;

                        Assist assist = (Assist) leapContext;
                        CoreLogger.logLeapContext("Assist Detected: " + assist.id + " isWeb : " + isWeb);
                        // The tracker keys the current assist on both id and web mode, so the same
                        // assist id matched in the other mode counts as a change.
                        if (assistTracker.isCurrent(assist.id, isWeb)) {
                            CoreLogger.logLeapContext("Same Assist Detected. Returning ");
                            return;
                        }

                        contextListener.onLeapContextEvent("onAssistDetected");
                        // Changed assist.
                        assistTracker.setCurrent(assist);
                        // State is switched in a fixed order: the new assist is recorded, its
                        // cache is cleared and discoveries are cleared before the instruction is
                        // dispatched. The pointer listener therefore starts from a clean state.
                        assistTracker.clearCache(true);
                        discoveryManager.clear();

                        assistPointerDetector.dispatch(assist, assist.getDownloadAlias(),
                                contextInfo,assist.instruction, isWeb,webView, assist.locale
                                ,assist.getTriggerDelay());

                    } else if (leapContext instanceof LeapFlowDiscovery) {
                        LeapFlowDiscovery discovery = (LeapFlowDiscovery) leapContext;

                        if (discoveryManager.isCurrent(discovery.id)) {
                            CoreLogger.logLeapContext("Same Flow Discovery Detected. Returning ");
                            return;
                        }

                        // A discovery without an instruction is dropped before any state changes,
                        // so it cannot replace the current assist or discovery.
                        if (discovery.instruction == null)
                            return;

                        // Locale codes are set before the discovery is announced, so listeners see
                        // the discovery's locales.
                        LeapCoreCache.setLocaleCodes(discovery.localeCodes);

                        // start Discovery flow...
                        contextListener.onLeapContextEvent("onAssistNotDetected");
                        resetAssistState();
                        discoveryManager.setCurrent(discovery);
                        discoveryManager.clearCachedState(true);
                        CoreLogger.logCore("Detected Discovery id " + discovery.id + " : name " +
                                discovery.name);

                        if (contextListener != null) {
                            contextListener.onLeapFlowDiscovery(discovery);
                        }
                    }
                }
            };

    private final SequentialDetector.SequenceListener pageListener =
            new SequentialDetector.SequenceListener() {
        @Override
        public void onContextFound(
                ViewNode viewNode,
                boolean isWeb,
                Page page,
                WebView webView
        ) {
            // Stops before touching any tracker state, so while detection is disabled the recorded
            // page and stage stay as they were.
            if (!LeapCoreCache.isDetectionEnabled) {
                return;
            }

            if (stageTracker == null) {
                return;
            }

            // No page matched: the flow instruction and the page for this mode are cleared, so the
            // next match is treated as new.
            if (page == null) {
                CoreLogger.logLeapContext("Page Not Detected");
                notifyContextNotDetected();
                lastFlowInstruction = null;
                pageTracker.setContext(null, isWeb);
                return;
            }

            CoreLogger.logLeapContext("Page Detected: " + page.id + " isWeb : " + isWeb);

            // On a page change the current stage is finished first. If finishStage returns true,
            // the pass ends without recording the new page, and a later pass sees the change
            // again.
            if (pageTracker.isContextChanged(isWeb, page)) {
                if (stageManager.finishStage(isWeb)) {
                    return;
                }

                pageTracker.setContext(page, isWeb);
                // The stage state is reset only after the new page is recorded, so flow detection
                // for this pass starts without a stage from the old page.
                stageManager.reset();
            }

            // Flow detection runs against the page list the tracker keeps for this mode, not just
            // the page found in this pass.
            List<Page> pages = pageTracker.getPages(isWeb);

            if (pages != null && !pages.isEmpty()) {
                stageDetector.detectFlow(
                        viewNode,
                        isWeb,
                        pages,
                        LeapCoreCache.getWebView()
                );

                if (contextListener != null) {
                    contextListener.onPageContext(
                            page.getDownloadAlias(),
                            ContentDownloader.buildUrlMap(page, LeapCoreCache.audioLocale)
                    );
                }
            } else {
                // No page...
                notifyContextNotDetected();
            }
        }

        @Override
        public void onIndexChanged(int index) {
            // When the page sequence moves back to an earlier index, history entries after it are
            // dropped, so the stage history matches the matched sequence.
            stageTracker.truncateAfter(index);
        }
    };

    private final FlowDetector.FlowListener stageListener = new FlowDetector.FlowListener() {
        private void dispatchInstruction(
                boolean isWeb,
                Stage stage,
                ViewNode viewNode,
                Instruction instruction,
                WebView webView
        ) {
            if (instruction == null) {
                return;
            }

            String type = stage.type;

            boolean dispatchInstruction = true;

            // BRANCH stages are resolved but never dispatched as pointer instructions, so they
            // produce no onInstruction call.
            if ("BRANCH".equals(type)) {
                dispatchInstruction = false;
            }

            if (dispatchInstruction) {
                auiPointerDetector.dispatch(stage, stage.getDownloadAlias(), viewNode,
                        instruction, isWeb,
                        webView,
                        LeapCoreCache.audioLocale,
                        stage.getTriggerDelay());
            }
        }

        @Override
        public void onFlowResolved(
                ViewNode viewNode,
                boolean isWeb,
                Stage flow,
                WebView webView
        ) {
            if (flow == null) {
                CoreLogger.logLeapContext("Stage Not Detected isWeb? : " + isWeb);
                lastFlowInstruction = null;
                notifyContextNotDetected();
                stageManager.setStage(null, isWeb);
                return;
            }

            CoreLogger.logLeapContext("Stage Detected: " + flow.id + " isWeb? : " + isWeb);

            LeapContext current = stageManager.getStage(isWeb);

            // The stage is recorded only when its id differs from the current one. The instruction
            // below is dispatched on every pass either way, and repeats are filtered later through
            // lastFlowInstruction.
            if (current == null || current.id != flow.id) {
                stageManager.setStage(flow, isWeb);
                CoreLogger.logLeapContext("Same Stage Detected. Returning.");
            }

            dispatchInstruction(
                    isWeb,
                    flow,
                    viewNode,
                    flow.instruction,
                    webView
            );
        }
    };

    public ContextDetector(
            AppExecutors appExecutors,
            DiscoveryManager discoveryManager,
            HistoryManager stageHistoryTracker,
            PageManager pageTracker,
            StageManager stageManager,
            AssistContextTracker assistContextTracker,
            IdListener idListener
    ) {
        this.discoveryManager = discoveryManager;
        stageTracker = stageHistoryTracker;
        this.pageTracker = pageTracker;
        this.stageManager = stageManager;
        this.assistTracker = assistContextTracker;
        // The detectors are wired to the listener fields above. Field initializers run before the
        // constructor body whatever their place in the source, so the pointer listeners declared
        // below are already set when they are passed in here.
        pageDetector = new SequentialDetector(pageListener, appExecutors);
        stageDetector = new FlowDetector(stageListener, appExecutors, idListener);
        auiPointerDetector = new InstructionDetector(auiPointerListener);
        assistDetector = new AssistDetector(assistListener, appExecutors, idListener);
        assistPointerDetector = new InstructionDetector(assistPointerListener);

        bgHandler = appExecutors.bgThread();
        mainHandler = appExecutors.mainThread();
    }

    private final InstructionDetector.InstructionListener assistPointerListener = new InstructionDetector.InstructionListener() {
        @Override
        public void onDispatched(LeapContext context,
                String alias,
                ViewNode viewNode,
                Instruction instruction,
                WebView webView,
                boolean isWeb,
                String locale,
                long delay) {

            CoreLogger.logLeapContext("assistPointerDetectorListener : isWeb : " + isWeb);
            // Only a changed instruction is sent: a null last instruction, or one that differs by
            // equals. Example: the same assist instruction on three passes produces one
            // onInstruction call.
            if (lastAssistInstruction == null ||
                    !lastAssistInstruction.equals(instruction)) {

                if (contextListener != null) {

                    // The assist detector is refreshed only when a listener is present, unlike the
                    // flow path, which refreshes before its listener check.
                    assistDetector.refresh();

                    contextListener.onInstruction(alias, instruction,
                            "assist", locale, delay);

                    highlightInstruction(context, isWeb, instruction);
                }
            }

            // Updated even when no listener is set, so an instruction first seen while the
            // listener is null is not sent once a listener arrives.
            lastAssistInstruction = instruction;
        }
    };

    private final InstructionDetector.InstructionListener auiPointerListener = new InstructionDetector.InstructionListener() {
        @Override
        public void onDispatched(
                LeapContext context,
                String alias,
                ViewNode viewNode,
                Instruction instruction,
                WebView webView,
                boolean isWeb,
                String locale,
                long delay
        ) {
            CoreLogger.logLeapContext("auiPointerDetectorListener : isWeb : " + isWeb);
            if (lastFlowInstruction == null ||
                    !lastFlowInstruction.equals(instruction)) {

                // Refreshes the flow detector for every changed instruction, whether or not a
                // listener is set.
                stageDetector.refresh();
                if (contextListener != null) {
                    contextListener.onInstruction(alias, instruction,
                            "flow", locale, delay);

                    highlightInstruction(context, isWeb, instruction);
                }
            }

            // Recorded on every dispatch, so a repeat of the same instruction is skipped until
            // something else replaces it or a miss clears it.
            lastFlowInstruction = instruction;
        }
    };

    private void highlightInstruction(
            final LeapContext context,
            final boolean isWeb,
            Instruction instruction
    ) {
        if (instruction == null) {
            return;
        }

        AssistInfo assistInfo = instruction.assistInfo;

        if (assistInfo == null) {
            return;
        }

        // Mappings are built only for passive elements, as judged from the assist type and
        // highlight anchor. Other instructions return here without posting anything.
        if (!EventUtils.isPassiveElement(assistInfo.type, assistInfo.highlightAnchor)) {
            return;
        }

        List<LeapContext> contexts = new ArrayList<>();

        contexts.add(context);

        // The mapping is built for this single context on the calling thread. Only the dispatch is
        // posted to the main thread.
        final Map<String, View> matchingStates =
                ViewDetector.createMappings(contexts, isWeb, true);

        mainHandler.post(new Runnable() {
            public void run() {

                // The context's type picks the detector that gets the mappings: stages go to the
                // flow detector and assists to the assist detector. Any other type posts a task
                // that does nothing.
                if (context instanceof Stage) {
                    stageDetector.dispatchMappings(matchingStates, isWeb);
                }

                if (context instanceof Assist) {
                    assistDetector.dispatchMappings(matchingStates, isWeb);
                }
            }
        });
    }

    private void updateScreenSize(Context context) {
        // Update the screen size...
        final Point screenSize = DeviceIdUtil.getScreenSize(context);
        // Stored globally because ViewFinder.buildTree reads LeapCoreCache.screenWidth on every
        // pass.
        LeapCoreCache.screenWidth = screenSize.x;
        LeapCoreCache.screenHeight = screenSize.y;
    }

    /**
     * The pending pass is cancelled before a new loop task is created.
     */
    public void startDetection(final Activity activity, final boolean webMode) {

        // The screen size is refreshed before any pass is scheduled, so the first tree is built
        // with this activity's width.
        updateScreenSize(activity);

        // Remove the previous Run if running...
        if (refreshTask != null) {
            bgHandler.removeCallbacks(refreshTask);
        }

        // The activity is held weakly. Once it is collected, run() returns without rescheduling,
        // which ends the loop.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);

        refreshTask = new Runnable()
        {
            private void runNativeDetection(View root){
                if (platformInjectionPending) {
                    contextListener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjectionPending = false;
                }

                runDetection(root,false);
            }

            private void runDetection(View root,boolean isWeb){

                // The shared view cache is emptied at the start of each pass, so it never holds
                // views from the previous tree.
                Map<Object, View> viewMap = LeapCoreCache.viewCache;

                if (viewMap != null) {
                    viewMap.clear();
                }

                ViewNode viewNode = ViewFinder.buildTree(root, LeapCoreInternal.getAppResources(),
                        LeapCoreCache.screenWidth);

                // The listener's discovery state picks the path: in discovery, assists and
                // discoveries are matched; otherwise pages are matched against stage history and
                // the current page id. With a null listener, page detection is used.
                if (contextListener != null &&
                        contextListener.isInDiscovery()) { // Assist Detection...
                    assistDetector.collectContexts(assistTracker.getAssistList(isWeb),
                            discoveryManager.getDiscoveries(), viewNode,
                            isWeb, LeapCoreCache.getWebView());
                } else { // Page Detection...
                    pageDetector.start(
                            viewNode,
                            LeapCoreCache.getWebView(),
                            isWeb,
                            stageTracker.getEntries(),
                            pageTracker.getContextId(isWeb)
                    );
                }

                // Each pass schedules the next one 1000 ms later. Every early return in run()
                // skips this line, so returning there ends the loop.
                bgHandler.setDelay(1000L).executeDelayed(this);
            }

            private void runWebDetection(View root){
                if (!platformInjectionPending && contextListener != null) {
                    contextListener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjectionPending = true;
                }
                runDetection(root,true);
            }

            @Override
            public void run()
            {
                // A superseded or stopped task exits here. Example: after stop(), a pass already
                // running still reschedules itself once, but that next run finds refreshTask null
                // and returns.
                if (refreshTask != this || !LeapCoreCache.isLeapEnabled) {
                    return;
                }

                final Activity activity = activityRef.get();

                if (activity == null) {
                    return;
                }

                // Refresh the root view
                final View root = RootViewFinder.findRootView(activity, ContextDetector.this);
                final View previousWindow = getTrackedView();
                // windowRef only changes while a listener is set. Without a listener, every pass
                // sees the root as new, and onWindowDetected fires once a listener is present.
                if (contextListener != null && previousWindow != root) {
                    contextListener.onWindowDetected(root);
                    windowRef = new WeakReference<>(root);
                }

                WebView trackedWebView = getTrackedWebView();

                // Get the web View.
                if (webMode) {
                    // In web mode no search is made: the cached web view is used and tracked, even
                    // if it is null.
                    WebView webViewCache = LeapCoreCache.getWebView();
                    if (contextListener != null && trackedWebView != webViewCache) {
                        contextListener.onWebViewDetected(webViewCache);
                        webViewRef = new WeakReference<>(webViewCache);
                    }
                    runWebDetection(root);
                } else {
                    // Outside web mode, a web view is searched for on each pass. If none is found,
                    // native detection runs; otherwise web detection runs.
                    WebView webView = WebViewFinder.findWebView(
                                         LeapCoreCache.webViewSearchConfig,
                                         activity,
                                         root,
                                         LeapCoreInternal.getAppResources(),
                                         LeapCoreCache.webViewSearchMode
                                 );
                    if (webView == null) {
                        runNativeDetection(root);
                    } else {
                        // Found a new webView.
                        if (!webView.equals(LeapCoreCache.getWebView())) {
                            LeapCoreCache.setWebView(webView);
                        }

                        if (contextListener != null && trackedWebView != webView) {
                            contextListener.onWebViewDetected(webView);
                            webViewRef = new WeakReference<>(webView);
                        }
                        runWebDetection(root);
                    }
                }
            }
        };

        bgHandler.post(refreshTask);
    }

    public void start(Activity activity) {
        // Starts the loop outside web mode, so every pass searches for a web view itself.
        startDetection(activity, false);
    }

    public void stop()
    {
        CoreLogger.logCore("ContextDetector stop()");

        if (refreshTask != null) {
            // Nulling the field, and not just removing queued callbacks, also stops a pass that is
            // already running, because its rescheduled run fails the identity check.
            bgHandler.removeCallbacks(refreshTask);
            refreshTask = null;
        }

        windowRef = null;
        webViewRef = null;
    }

    @Override
    public void onNonActivityWindow() {
        if(contextListener == null) {
            return;
        }
        contextListener.onLeapContextEvent("onNonActivityWindowDetected");
    }

    @Override
    public void onActivityWindow() {
        if(contextListener == null) {
            return;
        }

        contextListener.onLeapContextEvent("onActivityWindowDetected");
    }

    public void setContextListener(UIContextContract.ContextListener contextListener) {
        this.contextListener = contextListener;
    }

    public void reset()
    {
        CoreLogger.logCore("ContextDetector reset()");

        lastFlowInstruction = null;
        lastAssistInstruction = null;

        assistTracker.reset();
        pageTracker.reset();
        stageManager.reset();
        windowRef = null;
        webViewRef = null;

        // Discovery state is kept unless the listener is in discovery. This call needs
        // contextListener to be set.
        if (contextListener.isInDiscovery()) {
            discoveryManager.reset();
        }

        assistDetector.reset();
        stageDetector.reset();
    }

    public void resetAll()
    {
        CoreLogger.logCore("ContextDetector resetAll()");

        reset();
        // Unlike reset(), this clears discovery state whatever the listener reports.
        discoveryManager.reset();
    }

    public void clearPageCache(){
        pageTracker.clearCounts();
    }

    public void resetPageForContext(){
        LeapContext stage = stageManager.getCurrentStage();
        // With no current stage nothing is removed. Otherwise the page tracker drops the record
        // keyed by that stage's id.
        if(stage == null){
            return;
        }
        pageTracker.removeShown(stage.id);
    }
}
