/*
 * Matches configured contexts against the current screen and locates the views their instructions
 * point at. Contexts become per-id identifier lists, each id is checked by finding every
 * identifier's view in the filtered tree, and the heaviest match can then be picked. Lookups read
 * and fill the shared LeapCoreCache, so later checks reuse earlier finds or misses. For a found
 * pointer view it walks up the parents to the container to scroll, or to the app bar when a
 * collapsing toolbar lies between.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.finder.NativeViewFinder;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.FilteredViewHierarchy;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapEventContext;
import is.leap.android.core.data.model.NativeViewIdentifier;
import is.leap.android.core.data.model.VisitedViewInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewDetector {

    /**
     * Compared against the exact canonical class name, so subclasses of these layouts are not
     * recognised.
     */
    public static final String ANDROID_SUPPORT_COLLAPSING_TOOLBAR = "android.support.design.widget.CollapsingToolbarLayout";
    public static final String GOOGLE_MATERIAL_COLLAPSING_TOOLBAR = "com.google.android.material.appbar.CollapsingToolbarLayout";
    public static final String ANDROID_SUPPORT_APP_BAR_LAYOUT = "android.support.design.widget.AppBarLayout";
    public static final String GOOGLE_MATERIAL_APP_BAR_LAYOUT = "com.google.android.material.appbar.AppBarLayout";

    List<Integer> getMatchingContextIds(Map<Integer, List<String>> mapOfContextIds, FilteredView filteredView) {
        return getMatchingContextIds(mapOfContextIds, filteredView, LeapCoreCache.appLocale);
    }

    /**
     * Returns every id whose identifiers all match, in the map's key-set order, without stopping
     * at the first hit. With no current activity the result is empty.
     */
    List<Integer> getMatchingContextIds(Map<Integer, List<String>> mapOfContextIds, FilteredView filteredView, String appLocale) {
        List<Integer> identifiedIds = new ArrayList<>();
        Set<Integer> contextIds = mapOfContextIds.keySet();
        Activity currentActivity = LeapCoreInternal.getCurrentActivity();
        if(currentActivity == null){
            return identifiedIds;
        }
        String visibleActivity = currentActivity.getClass().getSimpleName();
        for (int id : contextIds) {
            List<String> identifiers = mapOfContextIds.get(id);
            if (identifiers == null || identifiers.isEmpty()) continue;
            boolean isIdentified = isContextIdentified(identifiers, filteredView, appLocale, visibleActivity, LeapCoreCache.filteredViewHierarchy);
            if (!isIdentified) continue;
            identifiedIds.add(id);
            // Fetch all and then return
        }
        return identifiedIds;
    }

    /**
     * A context matches only if each identifier is satisfied; the first failing identifier stops
     * the loop and returns false.
     */
    boolean isContextIdentified(List<String> identifiers, FilteredView filteredView, String appLocale, String visibleActivity, FilteredViewHierarchy filteredViewHierarchy) {
        boolean isIdentified = true;
        // Identifiers are looked up per activity simple name, so an identifier absent from this
        // activity's map fails the context.
        Map<String, NativeViewIdentifier> nativeViewIdentifierActivityMap = LeapCoreCache.activityNativeIdentifierMap.get(visibleActivity);
        if (nativeViewIdentifierActivityMap == null || nativeViewIdentifierActivityMap.isEmpty() ) {
            //Activity not identified yet do not include the predictions
            return false;
        }

        for (String identifier : identifiers) {
            NativeViewIdentifier nativeViewIdentifier = nativeViewIdentifierActivityMap.get(identifier);
            if (nativeViewIdentifier == null) {
                isIdentified = false;
                break;
            } else if (nativeViewIdentifier.idParams == null)
                continue;
            // A fresh search stores either a weak reference to the found view or a visited miss,
            // so later calls can answer from the cache.
            if(LeapCoreCache.shouldIdentifyView(identifier)){
                View view = NativeViewFinder.findInViewTree(filteredView, LeapCoreInternal.getResources(), LeapCoreCache.packageName, nativeViewIdentifier, appLocale, filteredViewHierarchy);
                if(view != null) {
                    VisitedViewInfo visitedViewInfo = new VisitedViewInfo(true, new WeakReference<View>(view));
                    LeapCoreCache.identifiedViewMap.put(identifier, visitedViewInfo);
                } else {
                    VisitedViewInfo visitedViewInfo = new VisitedViewInfo(true);
                    LeapCoreCache.identifiedViewMap.put(identifier, visitedViewInfo);
                    isIdentified = false;
                    break;
                }
            } else if(LeapCoreCache.viewDoesntExist(identifier)) {
                isIdentified = false;
                break;
            }
        }
        return isIdentified;
    }

    /**
     * Same lookup as one step of isContextIdentified, but it reads the global identifier map and
     * returns the view: freshly found, null on a miss, or the cached view.
     */
    View getView(String identifier, FilteredView filteredView, String appLocale, FilteredViewHierarchy filteredViewHierarchy){
        NativeViewIdentifier nativeViewIdentifier = LeapCoreCache.nativeIdentifierMap.get(identifier);
        if (nativeViewIdentifier == null) {
            return null;
        }
        if(LeapCoreCache.shouldIdentifyView(identifier)) {
            View view = NativeViewFinder.findInViewTree(filteredView, LeapCoreInternal.getResources(), LeapCoreCache.packageName, nativeViewIdentifier, appLocale, filteredViewHierarchy);
            if (view != null) {
                VisitedViewInfo visitedViewInfo = new VisitedViewInfo(true, new WeakReference<View>(view));
                LeapCoreCache.identifiedViewMap.put(identifier, visitedViewInfo);
                return view;
            } else {
                VisitedViewInfo visitedViewInfo = new VisitedViewInfo(true);
                LeapCoreCache.identifiedViewMap.put(identifier, visitedViewInfo);
                return null;
            }
        } else if(LeapCoreCache.viewDoesntExist(identifier)){
            return null;
        }else {
            return LeapCoreCache.getIdentifiedView(identifier);
        }
    }

    /**
     * A later context wins only with a strictly greater weight, so ties keep the earlier one, and
     * since the maximum starts at 0, weights of 0 or below are never chosen. Weights 3, 5, 5 give
     * the first 5; weights 0 and -2 give null.
     */
    LeapContext getWeightedContext(List<? extends LeapContext> matchedContextList) {
        LeapContext weightedContext = null;
        int maxWeight = 0;
        for (int i = 0; i < matchedContextList.size(); i++) {
            LeapContext leapContext = matchedContextList.get(i);
            if(leapContext == null){
                continue;
            }
            int weight = leapContext.weight;
            if (weight > maxWeight) {
                weightedContext = leapContext;
                maxWeight = weight;
            }
        }
        return weightedContext;
    }

    /**
     * Returns null for null or empty input. Otherwise each id, in list order, gets web identifiers
     * for a web screen with a web context, native identifiers for a native screen with a native
     * context, and an empty list in the other cases, which getMatchingContextIds skips. A repeated
     * id keeps its first position but takes the later context's identifiers.
     */
    Map<Integer, List<String>> getMapOfIdentifiersById(List<? extends LeapContext> jinyContextList, boolean isWeb) {
        if (jinyContextList == null || jinyContextList.isEmpty()) return null;

        Map<Integer, List<String>> identifiersById = new LinkedHashMap<>();
        for (LeapContext leapContext : jinyContextList) {

            if(leapContext == null){
                continue;
            }
            List<String> identifiers = new ArrayList<>();
            if (isWeb && leapContext.hasWebIdentifiers && leapContext.webIdentifiers != null){
                identifiers.addAll(leapContext.webIdentifiers);
            }
            if (!isWeb && !leapContext.hasWebIdentifiers && leapContext.nativeIdentifiers != null){
                identifiers.addAll(leapContext.nativeIdentifiers);
            }
            identifiersById.put(leapContext.id, identifiers);
        }
        return identifiersById;
    }

    // We use this map to attach pointer tracking listener
    // Stage (id) -> LeapEventContext (identifier)
    public static Map<LeapContext, LeapEventContext> getContextToEventMap(List<? extends LeapContext> contextList, boolean isWeb, boolean isAnalyticsTouchTracking) {
        // Requires a non-null contextList. Without analytics tracking only contexts for which
        // isTriggerEventClickToShowAUI holds are kept, and contexts without an instruction are
        // dropped.
        Map<LeapContext, LeapEventContext> mapOfContextToEventIdentifier = new HashMap<>();
        for(LeapContext leapContext : contextList) {
            if(!isAnalyticsTouchTracking && !leapContext.isTriggerEventClickToShowAUI()) continue;

            Instruction instruction = LeapContext.getInstruction(leapContext);
            if(instruction == null) continue;

            LeapEventContext leapEventContext;

            // Web contexts are keyed by identifier string for the web tracker; others use the
            // instruction's current pointer view, which may be null.
            if(isWeb && leapContext.hasWebIdentifiers)
                leapEventContext = new LeapEventContext(instruction.assistInfo.identifier, isAnalyticsTouchTracking);
            else
                leapEventContext = new LeapEventContext(instruction.getPointerView(), isAnalyticsTouchTracking);

            mapOfContextToEventIdentifier.put(leapContext, leapEventContext);
        }
        return mapOfContextToEventIdentifier;
    }

    // We use this map to attach touch tracking listener
    // Stage (id) -> LeapEventContext (identifier)
    Map<LeapContext, LeapEventContext> getMappedContexts(List<? extends LeapContext> contextList, boolean isWeb) {
        // Unlike getContextToEventMap, null or empty input yields null rather than an empty map,
        // and analytics tracking is always off.
        if (contextList == null || contextList.isEmpty()) return null;

        return getContextToEventMap(contextList, isWeb, false);
    }

    /**
     * Set by fetchScrollContainer on meeting a collapsing toolbar, then read and cleared by
     * updateInstruction, carrying state between those two calls on one instance.
     */
    boolean hasCollapsibleToolbar = false;

    public void updateInstruction(FilteredView filteredView, Instruction instruction) {
        if (instruction.assistInfo == null) return;

        AssistInfo assistInfo = instruction.assistInfo;
        String appLocale = LeapCoreCache.appLocale;
        // A missing pointer view clears the pointer and returns early, leaving scroll and app bar
        // views already on the instruction unchanged.
        View pointerView = getView(assistInfo.identifier, filteredView, appLocale, LeapCoreCache.filteredViewHierarchy);
        if (pointerView == null) {
            instruction.setPointerView(null);
            return;
        }

        instruction.setPointerView(pointerView);

        // Must run before the flag check below, because this search is what sets
        // hasCollapsibleToolbar.
        View scrollContainer = fetchScrollContainer(pointerView);

        if (hasCollapsibleToolbar) {
            View appBarLayout = fetchAppBarLayout(pointerView);
            instruction.setAppBarLayoutView(appBarLayout);
            // Cleared so the next instruction does not inherit this toolbar result.
            hasCollapsibleToolbar = false;
        }

        instruction.setScrollView(scrollContainer);
    }

    /**
     * Checks the view itself, then each ViewGroup parent, returning the first whose exact class
     * name is an app bar layout, or null when parents run out.
     */
    private View fetchAppBarLayout(View pointerView) {
        if (pointerView == null) {
            return null;
        }

        String className = pointerView.getClass().getCanonicalName();
        if (ANDROID_SUPPORT_APP_BAR_LAYOUT.equals(className) || GOOGLE_MATERIAL_APP_BAR_LAYOUT.equals(className)) {
            return pointerView;
        }

        ViewParent parent = pointerView.getParent();
        if (parent instanceof ViewGroup) {
            return fetchAppBarLayout((View) parent);
        }

        return null;
    }

    private boolean isCollapsibleToolbar(View view) {
        String className = view.getClass().getCanonicalName();
        return ANDROID_SUPPORT_COLLAPSING_TOOLBAR.equals(className) || GOOGLE_MATERIAL_COLLAPSING_TOOLBAR.equals(className);
    }

    private View traverseScrollableParent(View child){
        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup) {
            return fetchScrollContainer((View) parent);
        }
        return null;
    }

    private boolean canViewHorizontallyScroll(View view) {
        try {
            // Checking both the positive and negative direction means the view counts as
            // scrollable if it can move either way from its current position; content that fits
            // reports false, and a NullPointerException counts as not scrollable.
            return view != null && (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1));
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    private boolean canViewVerticallyScroll(View view) {
        try {
            return view != null && (view.canScrollVertically(1) || view.canScrollVertically(-1));
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    private boolean canOnlyHorizontallyScroll(View view){
        return canViewHorizontallyScroll(view) && !canViewVerticallyScroll(view);
    }

    /**
     * Returns the nearest view, starting with this one, that is a ViewGroup able to scroll
     * vertically, skipping groups that scroll only horizontally. For example, a pointer in a
     * horizontal list inside a vertical scroll view gets the scroll view. A collapsing toolbar
     * ends the search with null and raises the flag, and a parent that is not a ViewGroup also
     * gives null.
     */
    View fetchScrollContainer(View assistView) {
        if (assistView == null) return null;

        if (isCollapsibleToolbar(assistView)) {
            hasCollapsibleToolbar = true;
            return null;
        }
        if(assistView instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) assistView;
            if (canOnlyHorizontallyScroll(viewGroup)) {
                return traverseScrollableParent(assistView);
            }
            if (canViewVerticallyScroll(viewGroup)) {
                return viewGroup;
            }
        }

        return traverseScrollableParent(assistView);
    }
}
