/*
 * Decides which detection context fits the current screen, or arms click tracking when none wins
 * outright. startDetection stores the contexts, page, WebView and mode that every later step and
 * subclass callback reads. It then either loads a script into the WebView, whose reply is handled
 * in onValueReceived, or matches native identifiers directly. Both paths end in processContexts,
 * which picks the heaviest context or, for flow detectors without a single-select candidate,
 * applies every instruction and hands the resulting view mappings to ClickDispatcher. Results
 * reach the subclass through ContextCallback, and tracked clicks return through onViewClicked to
 * ViewClickCallback.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.ViewTarget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

abstract class BaseDetector implements JSLoader.JSListener, ViewClickListener {
    private final ViewDetector viewDetector = new ViewDetector();
    private final ClickDispatcher clickDispatcher = new ClickDispatcher(this);
    private final JSLoader jsLoader;

    private ContextCallback callback;
    private ViewClickCallback viewClickCallback;

    /**
     * Full candidate list from the last startDetection; both the native path and the script-reply
     * path filter from this list, not from the eligible subset.
     */
    private List<LeapContext> contexts;
    /**
     * Multi-select contexts armed for click tracking in the last flow pass; a click on one of them
     * refreshes the dispatcher.
     */
    private List<LeapContext> cachedContexts;
    /**
     * Package-visible so subclass callbacks can report the page, WebView and mode of the detection
     * that produced the result.
     */
    ViewNode pageInfo;
    WeakReference<WebView> webViewRef;
    boolean webMode;

    public BaseDetector(AppExecutors executors) {
        this.jsLoader = new JSLoader(this, executors);
    }

    private List<LeapContext> filterContexts(List<LeapContext> source) {
        List<LeapContext> eligible = new ArrayList<>();

        for (LeapContext ctx : source) {
            if (!isEligible(ctx)) {
                continue;
            }

            eligible.add(ctx);
        }

        return eligible;
    }

    /**
     * Gathers web identifiers per context id into a script; if the script comes back null or
     * empty, nothing is loaded and no callback fires for this pass.
     */
    private void loadMatchedIds(WebView webView) {
        String js = JSMaker.getMatchedIdsScript(collectIdentifiers(contexts, true));
        if (js == null || js.isEmpty()) {
            return;
        }

        jsLoader.loadScript(webView, js, "javascript:getMatchedIds", true);
    }

    /**
     * Keeps the ids whose identifiers all match on the current activity, then rebuilds the context
     * list in that id order before choosing.
     */
    private void processPage(ViewNode page) {
        Map<Integer, List<String>> pairs = collectIdentifiers(contexts, false);
        List<Integer> resolved = filterMatchingIds(pairs, page);
        List<LeapContext> clean = filterByIds(contexts, resolved);
        processContexts(page, clean, false);
    }

    /**
     * Takes the instruction from an Assist, LeapFlowDiscovery or Stage; any other context,
     * including null, changes nothing. ViewDetector then sets the instruction's pointer and scroll
     * views.
     */
    private void applyContext(ViewNode view, LeapContext ctx, boolean web) {
        Instruction step = null;

        if (ctx instanceof Assist) {
            step = ((Assist) ctx).instruction;
        }

        if (ctx instanceof LeapFlowDiscovery) {
            step = ((LeapFlowDiscovery) ctx).instruction;
        }
        if (ctx instanceof Stage) {
            step = ((Stage) ctx).instruction;
        }

        if (step == null) {
            return;
        }

        viewDetector.applyInstruction(view, step, web, getWebView());
    }

    /**
     * selectHeaviest returns null when no context has a positive weight; applyContext then does
     * nothing and the callback still receives null as the winner.
     */
    private void applyBest(ViewNode pageInfo, List<LeapContext> contexts, boolean web, ContextCallback cb) {
        LeapContext top = selectHeaviest(contexts);
        applyContext(pageInfo, top, web);
        cb.onContextSelected(top);
    }

    private boolean isCachedContext(LeapContext ctx) {
        if (cachedContexts == null || cachedContexts.isEmpty()) {
            return false;
        }

        for (LeapContext candidate : cachedContexts) {
            if (candidate.id == ctx.id) {
                return true;
            }
        }

        return false;
    }

    abstract boolean isEligible(LeapContext ctx);

    abstract boolean usesFlow();

    WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    void setCallback(ContextCallback callback) {
        this.callback = callback;
    }

    public void setClickListener(ViewClickCallback listener) {
        this.viewClickCallback = listener;
    }

    Map<Integer, List<String>> collectIdentifiers(List<? extends LeapContext> src, boolean web) {
        return viewDetector.collectIdentifiers(src, web);
    }

    List<Integer> filterMatchingIds(Map<Integer, List<String>> pairs, ViewNode pageInfo) {
        return viewDetector.filterMatchingIds(pairs, pageInfo);
    }

    LeapContext selectHeaviest(List<? extends LeapContext> contexts) {
        return viewDetector.selectHeaviest(contexts);
    }

    boolean matchesIdentifiers(List<String> ids, ViewNode pageInfo, String mode) {
        String activityName = LeapCoreInternal.getCurrentActivity().getClass().getSimpleName();
        return viewDetector.matchesIdentifiers(ids, pageInfo, mode, activityName);
    }

    void dispatchMappings(Map<LeapContext, ViewTarget> mapping, boolean webMode) {
        clickDispatcher.dispatchMappings(mapping, webMode, getWebView());
    }

    Map<LeapContext, ViewTarget> buildMappings(List<? extends LeapContext> ctxs, boolean web) {
        return viewDetector.createMappingsFor(ctxs, web);
    }

    /**
     * Needs a non-null contexts list and a callback set beforehand, since both empty checks call
     * it. The eligible list only decides whether to go on; matching below starts again from the
     * stored contexts.
     */
    void startDetection(List<LeapContext> contexts, ViewNode page, boolean webMode, WebView webView) {
        this.contexts = contexts;
        this.pageInfo = page;
        this.webViewRef = new WeakReference<>(webView);
        this.webMode = webMode;

        if (contexts.isEmpty()) {
            callback.onNoneSelected();
            return;
        }

        List<LeapContext> eligible = filterContexts(contexts);
        if (eligible.isEmpty()) {
            callback.onNoneSelected();
            return;
        }

        if (webMode) {
            loadMatchedIds(webView);
        } else {
            processPage(page);
        }
    }

    /**
     * Output follows the order of ids, not of source, and each id adds every context carrying it,
     * so a repeated id adds the same context twice. Example: ids [7, 3] over contexts with ids 3
     * and 7 gives [ctx7, ctx3].
     */
    List<LeapContext> filterByIds(List<LeapContext> source, List<Integer> ids) {
        List<LeapContext> filtered = new ArrayList<>();

        if (source == null || source.isEmpty()) {
            return filtered;
        }

        for (Integer id : ids) {
            for (LeapContext ctx : source) {
                if (ctx.id != id) {
                    continue;
                }

                filtered.add(ctx);
            }
        }

        return filtered;
    }

    /**
     * Second filter for script replies: only web contexts survive, and those that also list native
     * identifiers must match them on the current activity in the current mode.
     */
    List<LeapContext> filterAvailable(ViewNode page, List<LeapContext> list) {
        List<LeapContext> filtered = new ArrayList<>();

        for (LeapContext contextItem : list) {
            if (!contextItem.isWeb) {
                continue;
            }

            if (!contextItem.hasNativeIdentifiers()) {
                filtered.add(contextItem);
                continue;
            }

            if (!matchesIdentifiers(contextItem.nativeIdentifiers, page, LeapCoreCache.currentMode)) {
                continue;
            }

            filtered.add(contextItem);
        }

        return filtered;
    }

    /**
     * Without flow handling the heaviest of all candidates wins; with it, candidates are split by
     * isSingleSelect first.
     */
    void processContexts(ViewNode pageContainer, List<LeapContext> src, boolean webMode) {
        if (src == null || src.isEmpty()) {
            callback.onNoneSelected();
            return;
        }
        if (!usesFlow()) {
            applyBest(pageContainer, src, webMode, callback);
            return;
        }

        List<LeapContext> single = new ArrayList<>();
        List<LeapContext> multi = new ArrayList<>();

        for (LeapContext entry : src) {
            if (entry.isSingleSelect()) {
                single.add(entry);
            } else {
                multi.add(entry);
            }
        }

        // Single-select contexts win outright; otherwise all remaining ones are armed for click tracking.
        if (!single.isEmpty()) {
            applyBest(pageContainer, single, webMode, callback);
            return;
        }

        // No callback fires on this path; the outcome is reported later through onViewClicked.
        cachedContexts = multi;
        for (LeapContext ctx : multi) {
            applyContext(pageContainer, ctx, webMode);
        }

        // Mappings are built after the instructions are applied because native targets use the
        // pointer view that applyInstruction has just set.
        Map<LeapContext, ViewTarget> mappings = buildMappings(multi, webMode);
        dispatchMappings(mappings, webMode);
    }

    /**
     * Reply to the getMatchedIds script; a null payload or a missing or empty ids list ends
     * detection with no match. Matched ids are then checked again against native identifiers on
     * the page stored by startDetection.
     */
    @Override
    public void onValueReceived(JSONObject payload) {
        if (payload == null) {
            callback.onNoneSelected();
            return;
        }

        List<Integer> matchedIds = JSMaker.parseIntList(payload, "ids");

        if (matchedIds == null || matchedIds.isEmpty()) {
            callback.onNoneSelected();
            return;
        }

        List<LeapContext> matches = filterByIds(this.contexts, matchedIds);
        List<LeapContext> clean = filterAvailable(pageInfo, matches);
        processContexts(pageInfo, clean, true);
    }

    /**
     * With a click callback set, a click flagged by the listener is reported as on target and
     * refreshes the dispatcher. Any other click is reported as off target when a callback exists,
     * and refreshes only if its id is among the armed multi-select contexts.
     */
    @Override
    public void onViewClicked(LeapContext context, boolean triggeredByListener) {
        if (viewClickCallback != null && triggeredByListener) {
            viewClickCallback.onContextClick(context, true);
            clickDispatcher.refresh(getWebView());
            return;
        }

        if (viewClickCallback != null) {
            viewClickCallback.onContextClick(context, false);
        }

        if (isCachedContext(context)) {
            clickDispatcher.refresh(getWebView());
        }
    }

    /**
     * When no flow pass has armed contexts yet, nothing is cleared, including the page and the
     * WebView reference.
     */
    public void reset() {
        if (cachedContexts == null) {
            return;
        }

        cachedContexts.clear();
        pageInfo = null;
        webViewRef = null;
    }

    public void refresh() {
        clickDispatcher.refresh(getWebView());
    }

    /**
     * onContextSelected can receive null when no candidate has a positive weight.
     */
    interface ContextCallback {
        void onContextSelected(LeapContext winner);

        void onNoneSelected();
    }

    /**
     * clickedOnTarget is true only for clicks that onViewClicked received as triggered by the
     * listener.
     */
    interface ViewClickCallback {
        void onContextClick(LeapContext context, boolean clickedOnTarget);
    }
}
