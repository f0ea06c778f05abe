package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.DetectionDispatcher;
import is.leap.android.core.DetectionState;
import is.leap.android.core.ContextFilter;
import is.leap.android.core.ConfigRegistry;
import is.leap.android.core.ContextTracker;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.Logger;
import is.leap.android.core.ProjectLeapContext;
import is.leap.android.core.Stage;
import is.leap.android.core.ViewFinder2;
import is.leap.android.core.ViewInfo;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base detector for contexts of one type (e.g. "Page" or "Stage").
 *
 * Flow:
 * 1. Check that at least one context passes the type-specific candidate filter
 * 2. With a WebView: load a script whose result comes back via onValueReceived
 * 3. Match context ids through {@link ViewFinder2}
 * 4. Report finder events, then deliver a single match or dispatch all matches
 *
 * Subclasses implement:
 * - isMultiMatch(): true for Stage, false for Page
 * - isCandidate(LeapContext)
 */
public abstract class ContextDetector2 implements JSLoader.JSListener, ViewClickListener {

    /** Fires when a single best context is matched (or no match). */
    public interface DetectionListener {
        void onContextMatched(LeapContext leapContext);
        void onNoMatch();
    }

    /** Fires when a view associated with a context is clicked. */
    public interface AnchorClickListener {
        void onAnchorClicked(LeapContext leapContext, boolean isAnalyticsTouchTracking);
    }

    /**
     * Must be set before startDetection. processMatches, startDetection and onValueReceived call
     * it without checking for null, and both subclasses set it to themselves in their
     * constructors.
     */
    public DetectionListener contextDetectionListener;
    public AnchorClickListener anchorClickListener;
    public final DetectionDispatcher eventDispatcher;
    public final JSLoader jsLoader;
    public final String contextType;
    public final ViewFinder2 identifierMatcher = new ViewFinder2();

    public List<LeapContext> contexts;
    /**
     * Set only when a multi-match run dispatches non-exclusive matches. containsContext compares
     * clicked contexts against it by id.
     */
    public List<LeapContext> pendingContexts;
    public ViewInfo detectionParams;
    /**
     * Weak, so the detector does not keep the WebView alive. getWebView returns null once the
     * WebView is collected or after clearState.
     */
    public WeakReference<WebView> webViewRef;
    public boolean isWeb;
    public boolean hasWebView;

    public ContextDetector2(AppExecutors appExecutors, String contextType) {
        this.eventDispatcher = new DetectionDispatcher(this, appExecutors);
        this.jsLoader = new JSLoader(this, appExecutors);
        this.contextType = contextType;
    }

    // region Setup

    public void setContextDetectionListener(DetectionListener contextDetectionListener) {
        this.contextDetectionListener = contextDetectionListener;
    }

    public void setAnchorClickListener(AnchorClickListener onAnchorClickListener) {
        this.anchorClickListener = onAnchorClickListener;
    }

    /** Builds the identifier map for the given contexts. */
    public Map<Integer, List<String>> collectIdentifiers(List<? extends LeapContext> leapContextList, boolean isWeb) {
        return identifierMatcher.buildIdentifierMap(leapContextList, isWeb);
    }
    // endregion

    // region Abstract methods

    /** True for stages. False for Pages. */
    public abstract boolean isMultiMatch();

    /** Candidate filter. Page: not the excluded one. Stage: everything. */
    public abstract boolean isCandidate(LeapContext leapContext);
    // endregion

    // region Handlers

    /**
     * Reports finder events for the matched contexts, then either delivers a single
     * selected context or, for multi-match detectors, dispatches all matches.
     */
    public void processMatches(ViewInfo detectionParams, List<LeapContext> matchedContexts, boolean isWeb) {
        // A null or empty list sends only the no-project finder event and then calls onNoMatch. A
        // null JSON response in onValueReceived reaches onNoMatch without this event.
        if (matchedContexts == null || matchedContexts.isEmpty()) {
            Map<String, Object> noProjectEvent = new HashMap<>();
            noProjectEvent.put("string.category", "finder");
            noProjectEvent.put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
            noProjectEvent.put("string.event_name", "on_no_project_detected");
            noProjectEvent.put("long.timestamp", System.currentTimeMillis());
            LeapObserverGateway.appendFinderEvent(noProjectEvent);
            contextDetectionListener.onNoMatch();
            return;
        }

        // Finder events go out for every matched ProjectLeapContext before selection, so contexts that
        // are not finally selected are reported too.
        for (LeapContext leapContext : matchedContexts) {
            if (leapContext instanceof ProjectLeapContext) {
                ProjectLeapContext project = (ProjectLeapContext) leapContext;
                Map<String, Object> projectEvent = new HashMap<>();
                projectEvent.put("string.category", "finder");
                projectEvent.put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                projectEvent.put("string.event_name", "on_project_detected");
                projectEvent.put("string.project_id", project.projectParam.projectId);
                projectEvent.put("string.project_name", project.projectParam.projectName);
                projectEvent.put("string.deployment_id", project.projectParam.deploymentId);
                projectEvent.put("int.deployment_version", Integer.valueOf(project.projectParam.deploymentVersion));
                projectEvent.put("string.project_type", project.projectParam.projectType);
                projectEvent.put("long.timestamp", System.currentTimeMillis());
                LeapObserverGateway.appendFinderEvent(projectEvent);
            }
        }

        if (!isMultiMatch()) {
            selectAndApply(detectionParams, matchedContexts, contextDetectionListener);
            return;
        }

        // exclusive contexts are delivered as a single match, the rest are dispatched together
        List<LeapContext> exclusiveContexts = new ArrayList<>();
        List<LeapContext> otherContexts = new ArrayList<>();
        for (LeapContext leapContext : matchedContexts) {
            if (leapContext.isTriggerAllowed()) {
                exclusiveContexts.add(leapContext);
            } else {
                otherContexts.add(leapContext);
            }
        }
        // Any exclusive match wins. One of the exclusive matches is selected and delivered, and
        // the non-exclusive matches are neither applied nor dispatched on this call.
        if (!exclusiveContexts.isEmpty()) {
            selectAndApply(detectionParams, exclusiveContexts, contextDetectionListener);
            return;
        }

        // Kept so that a later click on one of these contexts can reset the detections in
        // onViewClicked.
        pendingContexts = otherContexts;
        for (LeapContext leapContext : otherContexts) {
            applyInstruction(detectionParams, leapContext);
        }
        // Instructions are applied to each context before the detection states are built and
        // dispatched.
        dispatchEvents(buildEvents(otherContexts, isWeb), isWeb);
    }

    public WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }
    // endregion

    // region API

    /** Entry point for all callers. Errors are reported as gracefully handled crashes. */
    public void startDetection(List<LeapContext> leapContextListArg,
                               ViewInfo detectionParamsArg,
                               boolean isWebArg,
                               boolean hasWebViewArg,
                               WebView webViewArg) {
        try {
            // store params
            this.contexts = leapContextListArg;
            this.detectionParams = detectionParamsArg;
            this.isWeb = isWebArg;
            // The reference is replaced on every call, even when webViewArg is null.
            this.webViewRef = new WeakReference<>(webViewArg);
            this.hasWebView = hasWebViewArg;

            // An empty list ends the run at once with onNoMatch, and the candidate filter is never
            // consulted.
            if (contexts.isEmpty()) {
                contextDetectionListener.onNoMatch();
                return;
            }

            // filter by type-specific rules
            List<LeapContext> candidates = filterCandidates(contexts);
            // Candidates only gate the run. Later matching in loadMatchedIds, runDetection and
            // onValueReceived uses the full contexts list, not the filtered one.
            if (candidates.isEmpty()) {
                contextDetectionListener.onNoMatch();
                return;
            }

            // detect based on WebView availability
            if (hasWebViewArg) {
                // WebView → async JS detection; result comes back via onValueReceived.
                loadMatchedIds(webViewArg);
            } else {
                // No WebView → detection against contexts directly.
                runDetection();
            }
        } catch (Exception exception) {
            // Only the synchronous part is covered here. When it throws, no listener callback
            // fires for this run.
            LeapCoreInternal.sendGracefullyHandledCrashDetails(exception, "Error in LeapDetector:start");
        }
    }

    /**
     * Collects contexts whose IDs are in the provided list
     *
     * @param contexts      the context list
     * @param matchedIdList the matched context ids
     * @return contexts matched, in the order of the matched ids
     */
    public List<LeapContext> filterByIds(List<LeapContext> contexts, List<Integer> matchedIdList) {
        // The result follows matchedIdList order, with one entry per listed id for each context
        // that has that id. Example: ids [3, 1] give the context with id 3 first, then the one
        // with id 1. An id listed twice adds its context twice.
        List<LeapContext> filtered = new ArrayList<>();

        if (contexts == null || contexts.isEmpty()) {
            return filtered;
        }

        for (Integer matchedId : matchedIdList) {
            for (LeapContext context : contexts) {
                if (context.id == matchedId) {
                    filtered.add(context);
                }
            }
        }

        return filtered;
    }

    /**
     * Keeps contexts that have web identifiers and either have no native identifiers
     * or whose native identifiers match the current native view.
     */
    public List<LeapContext> filterByIdentifiers(ViewInfo detectionParams, List<LeapContext> candidates) {
        List<LeapContext> filtered = new ArrayList<>();

        // Contexts without web identifiers are dropped here, unlike in identifyContexts, where
        // they pass.
        for (LeapContext leapContext : candidates) {
            // skip if no web identifiers
            if (!leapContext.hasWebIdentifiers) {
                continue;
            }

            // pass if no nativeIdentifiers
            if (!leapContext.hasNativeIdentifiers()) {
                filtered.add(leapContext);
                continue;
            }

            // check nativeIdentifiers
            if (matchesNativeContext(leapContext.id, leapContext.nativeIdentifiers, detectionParams, LeapCoreCache.languageCode)) {
                filtered.add(leapContext);
            }
        }
        return filtered;
    }

    /**
     * Evaluates the native identifiers against the current activity and native view.
     *
     * @param contextId            — contextId of the context
     * @param nativeIdentifiers    — native identifiers of the context
     * @param detectionParams      — runtime params to get current native context info
     * @param languageCode         — language code passed on to the matcher
     */
    public boolean matchesNativeContext(int contextId, List<String> nativeIdentifiers, ViewInfo detectionParams, String languageCode) {
        // No current activity or no ConfigRegistry means no native match. The page name passed on
        // is the activity's simple class name.
        final Activity activity = LeapCoreInternal.getCurrentActivity();
        if (activity == null) {
            return false;
        } else {
            String currentPage = activity.getClass().getSimpleName();
            ConfigRegistry configRegistry = LeapCoreCache.viewTree;
            return configRegistry != null && identifierMatcher.detectIdentifier(contextType, contextId, nativeIdentifiers, detectionParams, languageCode, currentPage, configRegistry);
        }
    }

    public void dispatchEvents(Map<LeapContext, DetectionState> leapContextDetectionStateMap, boolean isWeb) {
        eventDispatcher.dispatchDetections(leapContextDetectionStateMap, isWeb, getWebView());
    }

    public Map<LeapContext, DetectionState> buildEvents(List<? extends LeapContext> matchedList, boolean isWeb) {
        return identifierMatcher.getViewMap(matchedList, isWeb);
    }

    @Override
    public void onValueReceived(JSONObject object) {
        Logger.debug("Web response: " + object);
        if (object == null) {
            contextDetectionListener.onNoMatch();
            return;
        }
        // Web path: keep contexts whose web identifiers were all found, then keep only those whose
        // native identifiers also match the current screen.
        List<String> webIdList = JSMaker.parseJsonList(object, "ids");
        List<LeapContext> webIdentifierMatchContexts = identifyContexts(contexts, webIdList);
        List<LeapContext> nativeIdentifierMatchContexts = filterByIdentifiers(detectionParams, webIdentifierMatchContexts);

        // The native-only path also runs over all contexts, the same as in runDetection.
        Map<Integer, List<String>> identifierMap = collectIdentifiers(contexts, false);
        List<Integer> matchedIdList = findMatchingIds(identifierMap, detectionParams);
        List<LeapContext> matchedContexts = filterByIds(contexts, matchedIdList);

        // Native-path matches come first and web-path matches are appended after them.
        matchedContexts.addAll(nativeIdentifierMatchContexts);
        // Reported with isWeb true, regardless of the isWeb field.
        processMatches(detectionParams, matchedContexts, true);
    }

    @Override
    public void onViewClicked(LeapContext leapContextArg, boolean isAnalyticsTouchTracking) {
        // With touch tracking and a listener, detections are reset on every click, pending or not.
        // Without a listener the tracking flag has no effect, and only the pending check below
        // applies.
        if (anchorClickListener != null && isAnalyticsTouchTracking) {
            anchorClickListener.onAnchorClicked(leapContextArg, true);
            eventDispatcher.resetDetections(getWebView());
            return;
        } else if (anchorClickListener != null) {
            anchorClickListener.onAnchorClicked(leapContextArg, false);
        }

        // containsContext matches by id, so any context with a pending context's id also triggers
        // the reset.
        if (!containsContext(leapContextArg)) {
            return;
        }
        // A click on a pending context resets the current detections
        eventDispatcher.resetDetections(getWebView());
    }

    public void clearState() {
        detectionParams = null;
        webViewRef = null;
        // contexts and the listeners are kept. pendingContexts is emptied in place rather than
        // replaced.
        if (pendingContexts == null) return;
        pendingContexts.clear();
    }
    // endregion

    // region Utility methods
    public void resetDetections() {
        eventDispatcher.resetDetections(getWebView());
    }

    public final List<LeapContext> filterCandidates(List<LeapContext> all) {
        List<LeapContext> candidates = new ArrayList<>();
        for (LeapContext ctx : all) {
            if (isCandidate(ctx)) candidates.add(ctx);
        }
        return candidates;
    }

    public List<Integer> findMatchingIds(Map<Integer, List<String>> identifierMap, ViewInfo detectionParams) {
        return identifierMatcher.findMatchingIds(contextType, identifierMap, detectionParams);
    }

    public final void loadMatchedIds(WebView webView) {
        Set<String> identifiers = collectWebIdentifiers(contexts);
        // collectWebIdentifiers returns null only for a null or empty list, and startDetection
        // already returns early on an empty one.
        if (identifiers == null) {
            // Defensive: shouldn't happen (pre-check), but handle gracefully
            runDetection();
            return;
        }
        String script = JSMaker.buildMatchedIdsScript(identifiers);
        // With no usable script, this falls back to the native-only path, so the result is
        // reported with isWeb false.
        if (script == null || script.isEmpty()) {
            runDetection();
            return;
        }
        // The result arrives later in onValueReceived, which reads the contexts and
        // detectionParams fields at that time. A startDetection call in between changes what the
        // result is matched against.
        jsLoader.loadScript(webView, script, "javascript:getMatchedIds", true);
    }

    public final Set<String> collectWebIdentifiers(List<LeapContext> contexts) {
        // LinkedHashSet drops duplicates and keeps first-seen order: [a, b] and [b, c] give [a, b,
        // c]. Returns null for no contexts, but an empty set when no context has web identifiers.
        Set<String> webIds = new LinkedHashSet<>();
        if (contexts == null || contexts.isEmpty()) return null;
        for (LeapContext context : contexts) {
            List<String> contextWebIdentifiers = context.webIdentifiers;
            if (contextWebIdentifiers != null && !contextWebIdentifiers.isEmpty()) {
                webIds.addAll(contextWebIdentifiers);
            }
        }
        return webIds;
    }

    public final void runDetection() {
        // Native-only path; its results are reported with isWeb false.
        Map<Integer, List<String>> identifierMap = collectIdentifiers(contexts, false);
        List<Integer> matchedIds = findMatchingIds(identifierMap, detectionParams);
        List<LeapContext> matchedContexts = filterByIds(contexts, matchedIds);
        processMatches(detectionParams, matchedContexts, false);
    }

    /**
     * Applies the instruction of the context, if it has one.
     */
    public final void applyInstruction(ViewInfo viewInfo, LeapContext leapContext) {
        Instruction instruction = null;
        // The checks run in order and a later match overwrites an earlier one. For a context of
        // several of these types, Stage wins over LeapFlowDiscovery, which wins over
        // ContextTracker.
        if (leapContext instanceof ContextTracker) {
            ContextTracker contextTracker = (ContextTracker) leapContext;
            instruction = contextTracker.instruction;
        }
        if (leapContext instanceof LeapFlowDiscovery) {
            instruction = ((LeapFlowDiscovery) leapContext).instruction;
        }
        if (leapContext instanceof Stage) {
            Stage stage = (Stage) leapContext;
            instruction = stage.instruction;
        }
        if (instruction == null) {
            return;
        }

        identifierMatcher.assignAssistView(viewInfo, instruction);
    }

    public final void selectAndApply(ViewInfo detectionParams, List<LeapContext> matched, DetectionListener detectionListener) {
        // The instruction is applied before the listener hears of the match.
        LeapContext selected = selectContext(matched);
        applyInstruction(detectionParams, selected);
        detectionListener.onContextMatched(selected);
    }

    public LeapContext selectContext(List<? extends LeapContext> matched) {
        return identifierMatcher.getHeaviestContext(matched);
    }

    /**
     * Checks that every web identifier of a context appears in the identified set.
     * Contexts with no web identifiers always pass. Used as the first filter
     * in {@link #onValueReceived}.
     */
    public final List<LeapContext> identifyContexts(List<LeapContext> contexts, List<String> identifiedList) {
        List<LeapContext> filteredContextList = new ArrayList<>();
        if (contexts == null || contexts.isEmpty()) {
            return filteredContextList;
        }

        for (LeapContext leapContext : contexts) {
            // Every web identifier must be found. Example: identifiers [a, b] with identified [a]
            // drop the context, while identified [a, b, c] let it pass.
            boolean isPageIdentified = true;
            List<String> webIdentifiers = leapContext.webIdentifiers;
            if (webIdentifiers == null || webIdentifiers.isEmpty()) {
                filteredContextList.add(leapContext);
                continue;
            }

            // An empty identified list drops every context that has web identifiers, without
            // calling logMatchResult.
            if (identifiedList.isEmpty()) {
                Logger.debug(leapContext + ": No Web Identifier is identified");
                continue;
            }
            for (String webIdentifier : webIdentifiers) {
                if (!identifiedList.contains(webIdentifier)) {
                    isPageIdentified = false;
                    Logger.debug(leapContext + ": Web Identifier: " + webIdentifier + " not identified");
                    break;
                } else {
                    Logger.debug(leapContext + ": Web Identifier: " + webIdentifier + " identified");
                }
            }

            if (isPageIdentified) {
                filteredContextList.add(leapContext);
                Logger.debug(leapContext + " is identified successfully");
            } else {
                Logger.debug(leapContext + " is not identified");
                ContextFilter.logMatchResult(leapContext.name, false);
            }
        }
        return filteredContextList;
    }

    /**
     * Checks whether the clicked context is one of the pending contexts.
     */
    public final boolean containsContext(LeapContext leapContextArg) {
        // Compares by id, not by reference.
        if (pendingContexts == null || pendingContexts.isEmpty()) {
            return false;
        }
        for (LeapContext leapContext : pendingContexts) {
            int contextId = leapContext.id;
            if (contextId == leapContextArg.id) {
                return true;
            }
        }
        return false;
    }

    // endregion

}
