package is.leap.android.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the views behind context identifiers on the current activity, and the scroll parent of an
 * assist anchor. collapsingToolbarFound is instance state: findScrollParent sets it and
 * assignAssistView reads and clears it, so one instance must not run overlapping searches.
 */
public class ViewFinder2 {
    public boolean collapsingToolbarFound = false;

    public static Map<LeapContext, DetectionState> mapContextsToViews(List<? extends LeapContext> contexts,
                                                                      boolean isWebContext, boolean searchViaWeb) {
        // A HashMap, so the order of the input contexts is not kept.
        Map<LeapContext, DetectionState> map = new HashMap<>();
        for (LeapContext context : contexts) {
            // Contexts whose trigger is not armed are dropped, except when searching via web.
            if (!searchViaWeb && !context.isTriggerArmed()) continue;

            Instruction instruction = LeapContext.getInstruction(context);
            if (instruction == null) continue;

            DetectionState detectionState;
            // Both flags must hold for the identifier path. A web search on a context without web
            // identifiers falls back to the pointer view.
            if (isWebContext && context.hasWebIdentifiers) {
                detectionState = new DetectionState(instruction.assistInfo.identifier, searchViaWeb);
            } else {
                detectionState = new DetectionState(instruction.getPointerView(), searchViaWeb);
            }
            map.put(context, detectionState);
        }
        return map;
    }

    public List<Integer> findMatchingIds(String idListTag, Map<Integer, List<String>> map, ViewInfo viewTreeRoot) {
        // Uses the cached language code as the source tag.
        return findMatchingIdsWithSource(idListTag, map, viewTreeRoot, LeapCoreCache.languageCode);
    }

    /**
     * @param idListTag        The tag of the list for debugging
     * @param map              The map from id to list of instruction identifiers
     * @param viewTreeRoot     Root of the view tree, passed on to the view finder
     * @return List of results of each id
     */
    public List<Integer> findMatchingIdsWithSource(String idListTag, Map<Integer, List<String>> map, ViewInfo viewTreeRoot,
                                                   String languageCode) {
        List<Integer> identifiedIds = new ArrayList<>();
        List<Integer> notIdentifiedIds = new ArrayList<>();

        Set<Integer> contextIds = map.keySet();
        Activity activity = LeapCoreInternal.getCurrentActivity();
        // With no current activity nothing can match. The empty list is returned and nothing is
        // logged.
        if (activity == null) return identifiedIds;

        String currentActivityName = activity.getClass().getSimpleName();
        // Results follow the map's key order, which is the input order when the map comes from
        // buildIdentifierMap.
        for (Integer id : contextIds) {
            List<String> identifierIds = map.get(id);
            // Ids with a null or empty identifier list go into neither list, so they are never
            // logged as not identified.
            if (identifierIds == null || identifierIds.isEmpty()) continue;

            // The config is read again for each id. While it is null, every id counts as not
            // identified.
            ConfigRegistry config = LeapCoreCache.viewTree;
            boolean idFound = false;
            if (config != null) {
                idFound = detectIdentifier(idListTag, id, identifierIds, viewTreeRoot, languageCode,
                        currentActivityName, config);
            }

            if (idFound) {
                identifiedIds.add(id);
            } else {
                notIdentifiedIds.add(id);
            }
        }

        if (!notIdentifiedIds.isEmpty()) {
            Logger.logLeapContextDebug(idListTag + " list not identified: " + notIdentifiedIds.toString());
        }

        if (!identifiedIds.isEmpty()) {
            Logger.logLeapContextDebug(idListTag + " list identified: " + identifiedIds.toString());
        }
        return identifiedIds;
    }

    /**
     * Starts from the rules stored under the exact name, then merges the rules of every key that
     * matches activityName. For duplicate identifier keys, the key visited later wins.
     */
    public Map<String, RelativeViewRule> findMatchingInstructions(String activityName) {
        Logger.logLeapContextDebug("Trying match for activityName: " + activityName);

        Map<String, RelativeViewRule> matchInstructionsMap =
                LeapCoreCache.activityIdentifierMap.get(activityName);

        matchInstructionsMap = matchInstructionsMap == null ? new HashMap<>() : new HashMap<>(matchInstructionsMap);
        // Also collect the rules of every key that matches the activityName
        Set<String> activityIdentifierMapKeys = LeapCoreCache.activityIdentifierMap.keySet();
        for (String regexMatchedActivityName : activityIdentifierMapKeys) {
            if (RegexUtils.matchesWithFallback(activityName, regexMatchedActivityName, activityName)) {
                Map<String, RelativeViewRule> rules = LeapCoreCache.activityIdentifierMap.get(regexMatchedActivityName);
                if (rules == null) {
                    continue;
                }
                matchInstructionsMap.putAll(rules);
            }
        }
        return matchInstructionsMap;
    }

    /**
     * Every identifier of the context must match. The first failing identifier stops the loop and
     * fails the context. Each identifier reached sends at most one finder event with its outcome.
     */
    public boolean detectIdentifier(String idListTag, int contextId, List<String> identifierIds,
                                    ViewInfo viewTreeRoot, String languageCode, String currentActivityName,
                                    ConfigRegistry config) {
        Logger.logLeapContextDebug("Detecting " + idListTag + " ID : " + contextId + " with native identifiers: " + identifierIds.toString());

        Map<String, RelativeViewRule> matchInstructionsMap = findMatchingInstructions(currentActivityName);
        if (matchInstructionsMap != null && !matchInstructionsMap.isEmpty()) {
            boolean success = true;

            for (String identifierId : identifierIds) {
                Map<String, Object> data = new HashMap<>();
                data.put("string.category", "finder");
                data.put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                data.put("string.identifier_id", identifierId);
                data.put("long.timestamp", System.currentTimeMillis());

                // look up the rule of the identifier
                RelativeViewRule rule = LeapCoreCache.identifierMap.get(identifierId);
                // An identifier with no rule fails the context with reason invalid_data.
                if (rule == null) {
                    data.put("string.activity_name", "false");
                    data.put("string.event_name", "on_identifier_not_matched");
                    data.put("string.reason", "invalid_data");
                    LeapObserverGateway.appendFinderEvent(data);
                    Logger.logLeapContextDebug(idListTag + " ID : " + contextId + " with identifier ID : " + identifierId + " not found in activity : " + currentActivityName);
                    success = false;
                    break;
                }
                // check activityName of rule is same as one we get as arg
                MatchProps regex = rule.regex;
                // regex may be null, and then no activity pattern is passed.
                if (!RegexUtils.matchesWithFallback(rule.activityName,
                        regex == null ? null : regex.activityName, currentActivityName)) {
                    Logger.logLeapContextDebug(idListTag + " ID : " + contextId + " with identifier ID : " + identifierId + " not matching with activity: " + currentActivityName);
                    success = false;
                    data.put("string.activity_name", "false");
                    data.put("string.event_name", "on_identifier_not_matched");
                    LeapObserverGateway.appendFinderEvent(data);
                    break;
                }

                data.put("string.activity_name", "true");

                // without id params the identifier matches by activity alone
                if (rule.idParams == null) {
                    data.put("string.event_name", "on_identifier_matched");
                    LeapObserverGateway.appendFinderEvent(data);
                    continue;
                }

                // A fresh view search runs only when the cache reports the view not visible.
                // Otherwise the cached state decides.
                if (LeapCoreCache.isViewNotVisible(identifierId)) {

                    // now try to find the view.
                    View anchorView = ViewFinder.findTarget(identifierId, viewTreeRoot, rule, languageCode, config, data);

                    if (anchorView != null) { // found the identifier view
                        // Store the view in cache
                        AnchorViewSource anchorViewSource = new AnchorViewSource(true, new WeakReference<>(anchorView));
                        // The view is held weakly, so the cache does not keep it alive.
                        LeapCoreCache.viewIdentifierMap.put(identifierId, anchorViewSource);
                        data.put("string.event_name", "on_identifier_matched");
                        LeapObserverGateway.appendFinderEvent(data);
                    } else {
                        // store view not available in cache
                        AnchorViewSource anchorViewSource = new AnchorViewSource(true);
                        // The miss is cached under the same identifier and replaces any earlier
                        // view entry.
                        LeapCoreCache.viewIdentifierMap.put(identifierId, anchorViewSource);
                        success = false;
                        Logger.logLeapContextDebug(idListTag + " ID : " + contextId + " failed with Identifier: " + identifierId);
                        data.put("string.event_name", "on_identifier_not_matched");
                        LeapObserverGateway.appendFinderEvent(data);
                        break;
                    }
                } else {
                    // When the cached view is available the identifier passes, and no finder event
                    // is sent for it.
                    if (LeapCoreCache.isViewNotAvailable(identifierId)) {
                        success = false;
                        Logger.logLeapContextDebug(idListTag + " ID : " + contextId + " failed with Identifier: " + identifierId + " : view doesn't Exist");
                        data.put("string.event_name", "on_identifier_not_matched");
                        LeapObserverGateway.appendFinderEvent(data);
                        break;
                    }
                }
            }

            if (success) {
                Logger.logLeapContextDebug(idListTag + " ID : " + contextId + " identified successfully");
            }

            return success;
        } else {
            String message = "No identifier configured in activity: " + currentActivityName;
            ContextFilter.logMessage(message);
            Logger.logLeapContextDebug(message);
            for (String identifierId : identifierIds) {
                Map<String, Object> data = new HashMap<>();
                data.put("string.category", "finder");
                data.put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                data.put("string.identifier_id", identifierId);
                data.put("string.event_name", "on_identifier_not_matched");
                data.put("string.activity_name", "false");
                data.put("long.timestamp", System.currentTimeMillis());
                LeapObserverGateway.appendFinderEvent(data);
            }
            return false;
        }
    }

    /**
     * Uses the same cache rules as detectIdentifier but sends no events, since the event data is
     * null. Returns null for an unknown identifier or a cached miss.
     */
    public View findIdentifierView(String identifierId, ViewInfo viewTreeRoot, String languageCode, ConfigRegistry config) {
        RelativeViewRule rule = LeapCoreCache.identifierMap.get(identifierId);
        if (rule == null) {
            return null;
        }
        if (LeapCoreCache.isViewNotVisible(identifierId)) {
            View anchorView = ViewFinder.findTarget(identifierId, viewTreeRoot, rule,
                    languageCode, config, null);
            if (anchorView != null) { // found the identifier view
                // Store the view in cache
                AnchorViewSource anchorViewSource = new AnchorViewSource(true, new WeakReference<>(anchorView));
                LeapCoreCache.viewIdentifierMap.put(identifierId, anchorViewSource);
            } else {
                // store view not available in cache
                AnchorViewSource anchorViewSource = new AnchorViewSource(true);
                LeapCoreCache.viewIdentifierMap.put(identifierId, anchorViewSource);
                anchorView = null;
            }
            return anchorView;
        } else {
            if (LeapCoreCache.isViewNotAvailable(identifierId)) {
                return null;
            } else {
                return LeapCoreCache.getViewByIdentifier(identifierId);
            }
        }
    }

    /**
     * Returns the first context with the largest weight, so ties keep the earlier one. Weights of
     * zero or below are never picked. Example: weights [0, 3, 3] give the second context, and [0,
     * 0] give null.
     */
    public LeapContext getHeaviestContext(List<? extends LeapContext> finalFilteredContexts) {
        int maxWeight = 0;
        LeapContext heaviestContext = null;

        // Selecting heaviest from the finalFilteredContexts
        for (int i = 0; i < finalFilteredContexts.size(); i++) {
            LeapContext context = finalFilteredContexts.get(i);

            // Defensive code to remove all the null context even if execution reaches here.
            if (context == null) continue;

            if (context.weight > maxWeight) {
                heaviestContext = context;
                maxWeight = context.weight;
            }
        }
        return heaviestContext;
    }

    /**
     * Order follows the input list. A duplicate id keeps its first position but takes the later
     * list. A context gets web identifiers only when useWeb is set and it has them. It gets native
     * identifiers only when useWeb is not set and it has no web identifiers. Otherwise it gets an
     * empty list, which findMatchingIdsWithSource skips. Null or empty input gives null, not an
     * empty map.
     */
    public Map<Integer, List<String>> buildIdentifierMap(List<? extends LeapContext> finalFilteredContexts, boolean useWeb) {
        if (finalFilteredContexts != null && !finalFilteredContexts.isEmpty()) {
            Map<Integer, List<String>> idLeapIdentifierMap = new LinkedHashMap<>();

            // Mapping id to it's identifiers list
            for (LeapContext leapContext : finalFilteredContexts) {
                // Defensive code to remove all the null context even if execution reaches here.
                if (leapContext == null) continue;

                List<String> identifiers = new ArrayList<>();
                if (useWeb && leapContext.hasWebIdentifiers && leapContext.webIdentifiers != null)
                    identifiers.addAll(leapContext.webIdentifiers);
                if (!useWeb && !leapContext.hasWebIdentifiers && leapContext.nativeIdentifiers != null)
                    identifiers.addAll(leapContext.nativeIdentifiers);
                idLeapIdentifierMap.put(leapContext.id, identifiers);
            }
            return idLeapIdentifierMap;
        }
        return null;
    }

    public Map<LeapContext, DetectionState> getViewMap(List<? extends LeapContext> finalFilteredContexts, boolean useWeb) {
        if (finalFilteredContexts != null && !finalFilteredContexts.isEmpty()) {
            // searchViaWeb is false, so only contexts with an armed trigger are kept.
            return mapContextsToViews(finalFilteredContexts, useWeb, false);
        }
        return null;
    }

    /**
     * Sets the anchor view, its vertical scroll parent and, when a collapsing toolbar lies above
     * the anchor, its AppBarLayout. The anchor is cleared when no config is pending or the view is
     * not found.
     */
    public void assignAssistView(ViewInfo viewTreeRoot, Instruction instruction) {
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) {
            return;
        }
        String languageCode = LeapCoreCache.languageCode;
        View leapRendererAnchor = null;
        ConfigRegistry config = LeapCoreCache.viewTree;
        if (config != null) {
            leapRendererAnchor = ViewFinder2.this.findIdentifierView(assistInfo.identifier, viewTreeRoot, languageCode, config);
        }

        // couldn't identify a non relative assist identifier then return
        if (leapRendererAnchor == null) {
            instruction.setPointerView(null);
            return;
        }
        instruction.setPointerView(leapRendererAnchor);
        View assistantScrollableAnchor = findScrollParent(leapRendererAnchor);
        // findScrollParent sets this flag as a side effect. It is cleared here so the next search
        // starts clear.
        if (collapsingToolbarFound) {
            instruction.setAppBarLayoutView(findAppBarLayout(leapRendererAnchor));
            collapsingToolbarFound = false;
        }
        instruction.setScrollView(assistantScrollableAnchor);
    }

    // find the closest scrollable(vertical) parent view
    public View findScrollParent(View view) {
        if (view == null) {
            return null;
        }
        if (isCollapsingToolbar(view)) {
            // assistants should move by scrolling window
            // even after parent is found return null as scrollable view
            collapsingToolbarFound = true;
            return null;
        }
        // Views that scroll only horizontally are passed over, and the search climbs on.
        if (view instanceof ViewGroup && isHorizontalOnly((ViewGroup) view)) {
            return findParentScrollView(view);
        }
        // vertical anchor found
        if (view instanceof ViewGroup && isScrollableVertically((ViewGroup) view)) {
            // The starting view itself is returned when it scrolls vertically.
            return (ViewGroup) view;
        }
        // Views that are not ViewGroups, and groups that do not scroll, hand the search to their
        // parent.
        return findParentScrollView(view);
    }

    /**
     * Walks up the parents to the first view whose canonical class name is one of the two
     * AppBarLayout names. Returns null when none is found.
     */
    public final View findAppBarLayout(View leapRendererAnchor) {
        String componentName;
        if (leapRendererAnchor == null) {
            return null;
        }
        componentName = leapRendererAnchor.getClass().getCanonicalName();
        if ("android.support.design.widget.AppBarLayout".equals(componentName) || "com.google.android.material.appbar.AppBarLayout".equals(componentName)) {
            return leapRendererAnchor;
        } else if (leapRendererAnchor.getParent() instanceof ViewGroup) {
            return findAppBarLayout((View) leapRendererAnchor.getParent());
        }
        return null;
    }

    // determine whether the view provided is a CollapsingToolbarLayout
    public final boolean isCollapsingToolbar(View view) {
        // view must be non-null. Only exact class names are compared, so subclasses are not
        // recognised, and neither library is needed at compile time.
        String componentName = view.getClass().getCanonicalName();
        return "android.support.design.widget.CollapsingToolbarLayout".equals(componentName) || "com.google.android.material.appbar.CollapsingToolbarLayout".equals(componentName);
    }

    public final View findParentScrollView(View view) {
        // Recursion with findScrollParent ends at a parent that is not a ViewGroup, such as the
        // view root.
        if (view.getParent() instanceof ViewGroup) {
            return findScrollParent((View) view.getParent());
        }
        return null;
    }

    /**
     * Determines whether the given view is horizontally scrollable and not vertically scrollable.
     * This class's use case is to find vertical scrollable parent. If no vertical scrollable parent is found
     * then the anchoring parent is the current window. When making searches for parent via {@link #findScrollParent},
     * if a horizontal scrollable parent is found then we need to ignore such view and try parent of the parent view to find vertical scrollable parent.
     *
     * @param viewGroup The view to check for horizontal scrolling ability.
     * @return True if the view is horizontally scrollable and not vertically scrollable, false otherwise.
     */
    public final boolean isHorizontalOnly(View viewGroup) {
        // Such a view is skipped when looking for the vertical scroll parent.
        return isScrollableHorizontally(viewGroup) && !isScrollableVertically(viewGroup);
    }

    /**
     * Determines whether the given view is horizontally scrollable.
     *
     * @param viewGroup The view to check for horizontal scrolling ability.
     * @return True if the view is horizontally scrollable, false otherwise.
     */
    public final boolean isScrollableHorizontally(View viewGroup) {
        if (viewGroup == null) return false;

        // can scroll right from this view?
        try {
            if (viewGroup.canScrollHorizontally(1)) {
                return true;
            } else if (viewGroup.canScrollHorizontally(-1)) { // can scroll left from this view?
                return true;
            }
            return false;
        } catch (NullPointerException error) {
            // A NullPointerException during the check counts as not scrollable.
            return false;
        }
    }

    /**
     * Determines whether the given view is vertically scrollable.
     *
     * @param viewGroup The view to check for vertical scrolling ability.
     * @return True if the view is vertically scrollable, false otherwise.
     */
    public final boolean isScrollableVertically(View viewGroup) {
        if (viewGroup == null) return false;
        // can scroll down from this view?
        try {
            // 1 checks for content below and -1 for content above; either one counts.
            if (viewGroup.canScrollVertically(1)) {
                return true;
            } else if (viewGroup.canScrollVertically(-1)) { // can scroll up from this view?
                return true;
            }
            return false;
        } catch (NullPointerException error) {
            return false;
        }
    }
}
