/*
 * Maps detection contexts to real views. It checks whether a context's native identifiers are
 * present on the current activity, picks the heaviest context, and fills an instruction's pointer,
 * scroll and app bar views. View lookups go through ViewFinder, and both found and missing results
 * are cached in LeapCoreCache.viewRefMap, so later checks can read the cache instead of searching.
 * findScrollTarget and applyInstruction share the isAppBarNeeded flag, which is set and consumed
 * within one applyInstruction call. createMappings turns contexts into click targets for
 * ClickDispatcher.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.k.ViewFinder;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.NativeIdentifier;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.ViewRef;
import is.leap.android.core.data.model.ViewTarget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewDetector {
    /**
     * Set by findScrollTarget on reaching a collapsing toolbar, and cleared by applyInstruction
     * once the app bar layout is stored.
     */
    boolean isAppBarNeeded = false;

    /**
     * When activeOnly is false, inactive contexts are skipped; when it is true, every context with
     * an instruction is kept. Web contexts in web mode target their assist identifier; all others
     * target the pointer view, which must already be set on the instruction.
     */
    public static Map<LeapContext, ViewTarget> createMappings(
            List<? extends LeapContext> src, boolean web, boolean activeOnly
    ) {
        Map<LeapContext, ViewTarget> mapping = new HashMap<>();

        for (LeapContext entry : src) {
            if (!activeOnly && !entry.isActive()) {
                continue;
            }

            Instruction step = LeapContext.extractInstruction(entry);
            if (step == null) {
                continue;
            }

            ViewTarget target;

            if (web && entry.isWeb) {
                target = new ViewTarget(step.assistInfo.identifier, activeOnly);
            } else {
                target = new ViewTarget(step.getPointerView(), activeOnly);
            }

            mapping.put(entry, target);
        }

        return mapping;
    }

    /**
     * Matches the exact canonical class name of the support or material AppBarLayout, so
     * subclasses are not found; the walk up stops with null at the first parent that is not a
     * ViewGroup.
     */
    private View findAppBarLayout(View currentView) {
        if (currentView == null) {
            return null;
        }

        String cls = currentView.getClass().getCanonicalName();

        if ("android.support.design.widget.AppBarLayout".equals(cls) ||
                "com.google.android.material.appbar.AppBarLayout".equals(cls)) {
            return currentView;
        }

        ViewParent parent = currentView.getParent();

        if (parent instanceof ViewGroup) {
            return findAppBarLayout((View) parent);
        }

        return null;
    }

    private boolean isCollapsingToolbar(View view) {
        String cls = view.getClass().getCanonicalName();

        return ("android.support.design.widget.CollapsingToolbarLayout".equals(cls) ||
                "com.google.android.material.appbar.CollapsingToolbarLayout".equals(cls));
    }

    private View climbToParent(View view) {
        ViewParent parent = view.getParent();

        if (parent instanceof ViewGroup) {
            return findScrollTarget((View) parent);
        }

        return null;
    }

    /**
     * True for views that scroll sideways only; such containers are passed over when looking for a
     * vertical scroll target.
     */
    private boolean isHorizontalScrollable(View view) {
        return canScrollHorizontally(view) && !canScrollVertically(view);
    }

    private boolean canScrollHorizontally(View view) {
        return (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1));
    }

    private boolean canScrollVertically(View view) {
        return (view.canScrollVertically(1) || view.canScrollVertically(-1));
    }

    List<Integer> filterMatchingIds(Map<Integer, List<String>> pairs, ViewNode pageInfo) {
        return filterMatchingIds(pairs, pageInfo, LeapCoreCache.currentMode);
    }

    /**
     * Returns an empty list when there is no current activity. Ids keep the iteration order of
     * pairs, which from collectIdentifiers is context order.
     */
    List<Integer> filterMatchingIds(Map<Integer, List<String>> pairs, ViewNode pageInfo, String mode) {
        List<Integer> matched = new ArrayList<>();
        Set<Integer> allIds = pairs.keySet();

        Activity activity = LeapCoreInternal.getCurrentActivity();
        if (activity == null) {
            return matched;
        }
        String activityName = activity.getClass().getSimpleName();

        for (int contextId : allIds) {
            List<String> identifiers = pairs.get(contextId);
            if (identifiers == null) {
                continue;
            }

            if (matchesIdentifiers(identifiers, pageInfo, mode, activityName)) {
                matched.add(contextId);
            }
        }

        return matched;
    }

    /**
     * The first unknown key or view not found ends the loop with false, so later keys are neither
     * searched nor cached. An empty ids list gives true when the activity has identifiers.
     * Example: ids [a, b], where a has no idParams and b's view is found, gives true and caches a
     * weak reference for b.
     */
    boolean matchesIdentifiers(List<String> ids, ViewNode pageInfo, String mode, String activityName) {
        Map<String, NativeIdentifier> xmlIds = LeapCoreCache.activityNativeIdentifiers.get(activityName);

        if (xmlIds == null || xmlIds.isEmpty()) {
            return false;
        }

        boolean allMatched = true;

        for (String key : ids) {
            NativeIdentifier identifier = xmlIds.get(key);
            if (identifier == null) {
                allMatched = false;
                break;
            }

            // Identifiers without parameters are not checked.
            if (identifier.idParams == null) {
                continue;
            }

            // The cache decides between a fresh search and a stored result; a failed search is
            // stored as missing before returning.
            if (LeapCoreCache.shouldLookupView(key)) {
                View view = ViewFinder.findView(pageInfo, LeapCoreInternal.getAppResources(), LeapCoreCache.finderConfig, identifier, mode);
                if (view == null) {
                    ViewRef ref = new ViewRef(true);
                    LeapCoreCache.viewRefMap.put(key, ref);
                    return false;
                }

                ViewRef ref = new ViewRef(true, new WeakReference<View>(view));
                LeapCoreCache.viewRefMap.put(key, ref);

            } else if (LeapCoreCache.isViewMissing(key)) {
                allMatched = false;
                break;
            }
        }

        return allMatched;
    }

    /**
     * Unlike matchesIdentifiers, looks the identifier up in the global nativeIdentifierMap rather
     * than per activity, and returns the view itself, from a fresh search or from the cache.
     */
    View resolveView(String identifier, ViewNode pageInfo, String mode) {
        NativeIdentifier nativeIdentifier = LeapCoreCache.nativeIdentifierMap.get(identifier);
        if (nativeIdentifier == null) {
            return null;
        }

        if (LeapCoreCache.shouldLookupView(identifier)) {
            View view = ViewFinder.findView(pageInfo, LeapCoreInternal.getAppResources(), LeapCoreCache.finderConfig, nativeIdentifier, mode);

            if (view == null) {
                ViewRef ref = new ViewRef(true);
                LeapCoreCache.viewRefMap.put(identifier, ref);
                return null;
            }

            ViewRef ref = new ViewRef(true, new WeakReference<View>(view));
            LeapCoreCache.viewRefMap.put(identifier, ref);
            return view;

        } else if (!LeapCoreCache.isViewMissing(identifier)) {
            return LeapCoreCache.getCachedView(identifier);
        }

        return null;
    }

    /**
     * Strict comparison from 0: on equal weights the first one wins, and weights of 0 or less are
     * never picked, so a list of only such weights gives null. Weights [0, 3, 3, 2] pick the
     * context at index 1.
     */
    LeapContext selectHeaviest(List<? extends LeapContext> src) {
        LeapContext topPick = null;
        int latestHeavyWeight = 0;

        for (int i = 0; i < src.size(); i++) {
            LeapContext current = src.get(i);
            if (current == null) {
                continue;
            }

            int currentWeight = current.weight;
            if (currentWeight > latestHeavyWeight) {
                latestHeavyWeight = currentWeight;
                topPick = current;
            }
        }

        return topPick;
    }

    /**
     * Returns null for a null or empty list. Contexts of the other kind are skipped, and a
     * LeapFlowDiscovery among them has its native or web part discarded. Web contexts always get
     * an entry, empty when webIdentifiers is null; native contexts without identifiers get none.
     * Stored lists are the contexts' own lists, and a repeated id keeps its first position with
     * the last list.
     */
    Map<Integer, List<String>> collectIdentifiers(List<? extends LeapContext> src, boolean web) {
        if (src == null || src.isEmpty()) {
            return null;
        }

        Map<Integer, List<String>> mapping = new LinkedHashMap<>();

        for (LeapContext entry : src) {
            if (entry == null) {
                continue;
            }

            List<String> identifiers = new ArrayList<>();

            if (web) {
                if (!entry.isWeb) {
                    if (entry instanceof LeapFlowDiscovery) {
                        LeapFlowDiscovery.discardNative((LeapFlowDiscovery) entry);
                    }
                    continue;
                }

                if (entry.webIdentifiers != null) {
                    identifiers = entry.webIdentifiers;
                }

            } else {
                if (entry.isWeb) {
                    if (entry instanceof LeapFlowDiscovery) {
                        LeapFlowDiscovery.discardWeb((LeapFlowDiscovery) entry);
                    }
                    continue;
                }

                if (entry.nativeIdentifiers == null || entry.nativeIdentifiers.isEmpty()) {
                    continue;
                }

                identifiers = entry.nativeIdentifiers;
            }

            mapping.put(entry.id, identifiers);
        }

        return mapping;
    }

    /**
     * Passes activeOnly false, so inactive contexts get no target; returns null for empty input,
     * which dispatchMappings ignores.
     */
    Map<LeapContext, ViewTarget> createMappingsFor(List<? extends LeapContext> src, boolean isWeb) {
        if (src == null || src.isEmpty()) {
            return null;
        }

        return createMappings(src, isWeb, false);
    }

    /**
     * A missing native view clears the pointer but leaves any earlier scroll view on the step. The
     * scroll target must be found before the flag check, since that search is what sets
     * isAppBarNeeded.
     */
    public void applyInstruction(ViewNode pageInfo, Instruction step, boolean webMode, WebView webView) {
        if (step.assistInfo == null) {
            return;
        }

        if (webMode && step.assistInfo.isWeb) {
            step.setScrollView(webView);
        } else {
            String mode = LeapCoreCache.currentMode;
            View resolved = resolveView(step.assistInfo.identifier, pageInfo, mode);

            if (resolved == null) {
                step.setPointerView(null);
                return;
            }

            step.setPointerView(resolved);
            View scrollTarget = findScrollTarget(resolved);

            if (isAppBarNeeded) {
                step.setAppBarLayoutView(findAppBarLayout(resolved));
                isAppBarNeeded = false;
            }

            step.setScrollView(scrollTarget);
        }
    }

    /**
     * Walks up from the view itself: a vertically scrollable ViewGroup is returned, a
     * horizontal-only one is passed over, and the search ends with null at a non-ViewGroup parent
     * or at a collapsing toolbar.
     */
    View findScrollTarget(View view) {
        if (view == null) {
            return null;
        }
        // A collapsing toolbar has no scroll target; the enclosing app bar layout is used instead.
        if (isCollapsingToolbar(view)) {
            isAppBarNeeded = true;
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            if (isHorizontalScrollable(group)) {
                return climbToParent(view);
            }

            if (canScrollVertically(group)) {
                return group;
            }
        }

        return climbToParent(view);
    }
}
