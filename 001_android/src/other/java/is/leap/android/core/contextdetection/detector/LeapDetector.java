/*
 * Decides which candidate contexts apply to the current screen and what to do with them. start
 * narrows the list with the subclass's isMoreContextIdentified, then matches it natively against
 * the root view or, when web identifiers are requested, runs a generated script in the WebView
 * whose result comes back through onValueReceived. handleMatchedContext then either reports one
 * weighted context or, when triggers are checked and no match is instant or delayed, arms touch
 * listeners through the TouchTracker. Clicks return through onViewClicked. The list, root view and
 * WebView reference set in start are shared across this asynchronous path until reset clears the
 * view state.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapEventContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Stage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Filters contexts, matches them by web (via JS) and native identifiers, then either reports one
 * weighted context or arms click triggers. The detection listener must be set before start,
 * because it is called without a null check.
 */
abstract class LeapDetector implements
        JSLoader.JSListener,
        ViewClickListener {

    /**
     * ViewDetector does the identifier mapping, matching, weighting and anchor updates that the
     * package-private helpers below delegate to.
     */
    private final ViewDetector viewDetector = new ViewDetector();
    private final TouchTracker touchTracker;
    private final JSLoader jsLoader;
    private ContextDetectionListener contextDetectionListener;
    private OnAnchorClickListener onAnchorClickListener;
    /**
     * Holds the filtered list after start, so onValueReceived, which runs later, matches against
     * the same contexts that were sent to the script.
     */
    private List<LeapContext> leapContextList;
    FilteredView rootView;
    protected boolean hasValidWebViewInScreen;
    WeakReference<WebView> webViewRef;
    protected boolean checkWebIdentifiers;
    /**
     * Null until handleMatchedContext first arms click listeners, and replaced on each later
     * arming; onViewClicked checks clicked contexts against it.
     */
    private List<LeapContext> clickTriggerContextList;

    /**
     * Both helpers take this detector as their callback, which is how script results and clicks
     * reach onValueReceived and onViewClicked.
     */
    public LeapDetector(AppExecutors appExecutors) {
        touchTracker = new TouchTracker(this, appExecutors);
        jsLoader = new JSLoader(this, appExecutors);
    }

    void setContextDetectionListener(ContextDetectionListener contextDetectionListener) {
        this.contextDetectionListener = contextDetectionListener;
    }

    public void setOnAnchorClickListener(OnAnchorClickListener onAnchorClickListener) {
        this.onAnchorClickListener = onAnchorClickListener;
    }

    Map<Integer, List<String>> getMapOfIdentifiersById(List<? extends LeapContext> contextList, boolean isWeb) {
        return viewDetector.getMapOfIdentifiersById(contextList, isWeb);
    }

    List<Integer> getMatchingContextIds(Map<Integer, List<String>> mapOfIdentifiersById, FilteredView rootView) {
        return viewDetector.getMatchingContextIds(mapOfIdentifiersById, rootView);
    }

    LeapContext getWeightedContext(List<? extends LeapContext> matchedContexts) {
        return viewDetector.getWeightedContext(matchedContexts);
    }

    /**
     * Returns false when there is no current activity.
     */
    boolean isContextIdentified(List<String> nativeIdentifiers, FilteredView rootView, String locale) {
        // The simple class name of the current activity and the cached filtered hierarchy are
        // passed along with the identifiers, so a match depends on which screen is in front.
        Activity activity = LeapCoreInternal.getCurrentActivity();

        if (activity == null) return false;

        String currentActivityName = activity.getClass().getSimpleName();
        return viewDetector.isContextIdentified(nativeIdentifiers, rootView, locale, currentActivityName, LeapCoreCache.filteredViewHierarchy);
    }

    void attachEventListener(Map<LeapContext, LeapEventContext> contextMap, boolean isWeb) {
        // The WebView comes from the weak reference, so it is null after reset or once the view
        // has been collected.
        touchTracker.attachListener(contextMap, isWeb, getWebView());
    }

    Map<LeapContext, LeapEventContext> getMappedContexts(List<? extends LeapContext> contextList, boolean isWeb) {
        return viewDetector.getMappedContexts(contextList, isWeb);
    }

    /**
     * When false, handleMatchedContext skips the trigger split and reports a weighted context
     * straight away.
     */
    abstract boolean shouldCheckTrigger();

    /**
     * Per-context predicate that start uses to drop contexts before any identifier matching.
     */
    abstract boolean isMoreContextIdentified(LeapContext context);

    WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    void start(List<LeapContext> leapContextList, FilteredView rootView,
               boolean hasValidWebViewInScreen, boolean hasWebIdentifiers, WebView webView) {
        // State is stored before any early return so listeners see the current rootView, WebView
        // and flags.
        this.leapContextList = leapContextList;
        this.rootView = rootView;
        this.hasValidWebViewInScreen = hasValidWebViewInScreen;
        // The weak reference keeps the detector from holding the WebView alive.
        this.webViewRef = new WeakReference<>(webView);
        this.checkWebIdentifiers = hasWebIdentifiers;

        if (leapContextList.isEmpty()) {
            contextDetectionListener.onContextNotDetected();
            return;
        }

        // Updates the field as well, because handleWeb, handleNative and the later onValueReceived
        // read the field.
        leapContextList = this.leapContextList = filterContextWithMoreIdentification(leapContextList);

        if (leapContextList.isEmpty()) {
            contextDetectionListener.onContextNotDetected();
            return;
        }

        // The web path is asynchronous, and its result arrives in onValueReceived.
        if (hasWebIdentifiers) {
            handleWeb(webView);
        } else {
            handleNative();
        }
    }

    /**
     * Builds a new list in the original order and leaves the input untouched.
     */
    private List<LeapContext> filterContextWithMoreIdentification(List<LeapContext> leapContextList) {
        List<LeapContext> leapContextListFiltered = new ArrayList<>();

        for (LeapContext context : leapContextList) {
            boolean valid = isMoreContextIdentified(context);

            if (!valid) continue;

            leapContextListFiltered.add(context);
        }
        return leapContextListFiltered;
    }

    private void handleWeb(WebView webView) {
        // Only the web identifiers are grouped by context id here, and native matching for the web
        // path happens later in onValueReceived.
        Map<Integer, List<String>> webIdentifiersById = getMapOfIdentifiersById(leapContextList, true);
        String js = JSMaker.getScript(webIdentifiersById);

        // If no script can be built, falls back to native matching alone.
        if (js == null || js.isEmpty()) {
            handleNative();
            return;
        }

        // The name must equal the function name defined inside the script.
        jsLoader.loadScript(
            webView,
            js,
            "javascript:getMatchedIds",
            true
        );
    }

    /**
     * The synchronous path: the native identifiers are matched against the stored rootView and the
     * result is handled with isWeb false.
     */
    private void handleNative() {
        Map<Integer, List<String>> nativeIdentifiersById = getMapOfIdentifiersById(leapContextList, false);
        List<Integer> matchedIdList = getMatchingContextIds(nativeIdentifiersById, rootView);
        List<LeapContext> matchedContextList = getMatchedContextList(leapContextList, matchedIdList);
        handleMatchedContext(rootView, matchedContextList, false);
    }

    /**
     * If several types match, the last check wins. A context with no instruction leaves the anchor
     * unchanged.
     */
    private void updateAnchorView(FilteredView rootView, LeapContext leapContext) {
        Instruction instruction = null;

        if (leapContext instanceof Assist) {
            instruction = ((Assist) leapContext).instruction;
        }

        if (leapContext instanceof LeapFlowDiscovery) {
            instruction = ((LeapFlowDiscovery) leapContext).instruction;
        }

        if (leapContext instanceof Stage) {
            instruction = ((Stage) leapContext).instruction;
        }

        if (instruction == null) return;

        // Only reached with a non-null instruction, which ViewDetector applies against the given
        // root view.
        viewDetector.updateInstruction(rootView, instruction);
    }

    /**
     * Output follows matchedIdList order, and a repeated id adds its context again. Returns an
     * empty list for a null or empty context list.
     */
    List<LeapContext> getMatchedContextList(List<LeapContext> leapContextList, List<Integer> matchedIdList) {
        List<LeapContext> matchedContextList = new ArrayList<>();

        if (leapContextList == null || leapContextList.isEmpty()) return matchedContextList;

        // Example: contexts A (id 1) and B (id 2) with matchedIdList [2, 1, 2] give [B, A, B]; an
        // id with no context adds nothing.
        for (Integer matchedId : matchedIdList) {
            for (LeapContext context : leapContextList) {
                if (context.id != matchedId) continue;
                matchedContextList.add(context);
            }
        }

        return matchedContextList;
    }

    /**
     * Keeps only contexts with web identifiers. Those that also require native identifiers must
     * match in the current activity.
     */
    List<LeapContext> filterContextWithNativeIdentifiers(FilteredView rootView, List<LeapContext> matchedContextList) {
        List<LeapContext> filteredContextList = new ArrayList<>();

        for (LeapContext context : matchedContextList) {
            // A context without web identifiers is dropped here even if the script reported its
            // id, because native-only contexts are matched separately in onValueReceived.
            if (!context.hasWebIdentifiers) continue;

            if (!context.shouldCheckNativeIdentifiers()) {
                filteredContextList.add(context);
                continue;
            }

            // Needs a current activity; without one isContextIdentified returns false, so the
            // context is dropped.
            boolean nativeIdentifierFound = isContextIdentified(
                context.nativeIdentifiers,
                rootView,
                LeapCoreCache.appLocale
            );

            if (!nativeIdentifierFound) continue;
            filteredContextList.add(context);
        }

        return filteredContextList;
    }

    /**
     * Instant or delayed triggers take priority. Click listeners are armed only when none exist,
     * and the armed list is kept for onViewClicked.
     */
    void handleMatchedContext(FilteredView rootView, List<LeapContext> matchedContextList, boolean isWeb) {
        if (matchedContextList == null || matchedContextList.isEmpty()) {
            contextDetectionListener.onContextNotDetected();
            return;
        }

        if (!shouldCheckTrigger()) {
            sendWeightedContext(rootView, matchedContextList, isWeb, contextDetectionListener);
            return;
        }

        // The split keeps the matched order inside each list.
        List<LeapContext> instantTriggerEventList = new ArrayList<>();
        List<LeapContext> touchTriggerEventList = new ArrayList<>();

        for (LeapContext context : matchedContextList) {
            // Example: matches [A instant, B touch] give instant list [A], and A is reported as
            // weighted while B is never armed.
            if (context.isTriggerInstantOrDelay()) {
                instantTriggerEventList.add(context);
            } else {
                touchTriggerEventList.add(context);
            }
        }

        if (!instantTriggerEventList.isEmpty()) {
            sendWeightedContext(rootView, instantTriggerEventList, isWeb, contextDetectionListener);
            return;
        }

        // The field is replaced rather than appended to, so clicks on contexts armed in an earlier
        // run no longer count as matching.
        clickTriggerContextList = touchTriggerEventList;

        // Each armed context updates the anchor in list order.
        for (LeapContext context : clickTriggerContextList) {
            updateAnchorView(rootView, context);
        }

        Map<LeapContext, LeapEventContext> contextMap = getMappedContexts(touchTriggerEventList, isWeb);
        attachEventListener(contextMap, isWeb);
    }

    private void sendWeightedContext(FilteredView rootView, List<LeapContext> matchedContextList, boolean isWeb, ContextDetectionListener contextDetectionListener) {
        LeapContext context = getWeightedContext(matchedContextList);
        // The anchor is updated before the listener is called, and the listener gets the single
        // context chosen by ViewDetector's weighting.
        updateAnchorView(rootView, context);
        contextDetectionListener.onWeightedContextDetected(context);
    }

    /**
     * The web path skipped native matching, so it is done here over the full list. Native matches
     * come first, then web matches that pass their native check. A null result counts as not
     * detected.
     */
    @Override
    public void onValueReceived(JSONObject jsonObject) {
        if (jsonObject == null) {
            contextDetectionListener.onContextNotDetected();
            return;
        }

        // Reads the matched ids stored under JSMaker.IDS in the script's result.
        List<Integer> matchedWebIdList = JSMaker.getIntegerListFromValue(jsonObject, JSMaker.IDS);
        List<LeapContext> matchedContextListForWeb = getMatchedContextList(leapContextList, matchedWebIdList);
        List<LeapContext> matchedContextListForWebFiltered = filterContextWithNativeIdentifiers(rootView, matchedContextListForWeb);
        // Native matching runs over the full filtered list, including contexts that also carry web
        // identifiers.
        Map<Integer, List<String>> nativeIdentifierViewsIds = getMapOfIdentifiersById(leapContextList, false);
        List<Integer> matchedNativeIdList = getMatchingContextIds(nativeIdentifierViewsIds, rootView);
        List<LeapContext> matchedContextListForNative = getMatchedContextList(leapContextList, matchedNativeIdList);
        // Native matches come first. Example: native [C] and web [A] give [C, A], and a context
        // that passes both checks appears twice in what handleMatchedContext receives.
        matchedContextListForNative.addAll(matchedContextListForWebFiltered);
        handleMatchedContext(rootView, matchedContextListForNative, true);
    }

    @Override
    public void onViewClicked(LeapContext leapContext, boolean analyticsTouch) {
        // With no anchor listener set, an analytics touch is treated like any other click and goes
        // on to the id check.
        if (onAnchorClickListener != null) {
            if (analyticsTouch) {
                // An analytics touch resets the tracker at once and skips the check against the
                // armed list.
                onAnchorClickListener.onAnchorClicked(leapContext, true);
                touchTracker.reset(getWebView());
                return;
            } else {
                onAnchorClickListener.onAnchorClicked(leapContext, false);
            }
        }

        // A click on a context that is not armed leaves the listeners attached; a matching click
        // resets the tracker.
        if (!clickedViewContextIsMatching(leapContext)) return;

        touchTracker.reset(getWebView());
    }

    /**
     * Contexts are compared by id, not by identity, so an equal id from a different object still
     * counts.
     */
    private boolean clickedViewContextIsMatching(LeapContext clickedContext) {
        if (clickTriggerContextList == null || clickTriggerContextList.isEmpty()) return false;

        for (LeapContext context : clickTriggerContextList) {
            if (context.id == clickedContext.id) return true;
        }

        return false;
    }

    /**
     * Clears the armed list in place, but leaves the context list, the flags and the touch tracker
     * as they are.
     */
    public void reset() {
        rootView = null;
        webViewRef = null;
        if (clickTriggerContextList == null) return;
        clickTriggerContextList.clear();
    }

    public void resetTouchTracker() {
        // After reset the WebView reference is null, so the tracker then receives a null WebView.
        touchTracker.reset(getWebView());
    }

    /**
     * Each detection run ends in at most one call here; a run that arms touch listeners ends with
     * none, and the web path calls back only after the script result arrives.
     */
    interface ContextDetectionListener {
        void onWeightedContextDetected(LeapContext leapContext);

        void onContextNotDetected();
    }

    interface OnAnchorClickListener {
        /**
         * analyticsTouch is true for touches that onViewClicked answers by resetting the tracker
         * without checking the armed list.
         */
        void onAnchorClicked(LeapContext leapContext, boolean analyticsTouch);
    }
}
