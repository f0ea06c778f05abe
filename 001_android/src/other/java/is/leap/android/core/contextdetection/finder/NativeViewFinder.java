/*
 * Turns a live Android view tree into a pruned tree of FilteredView nodes, then searches that tree
 * for a view described by identifier and property rules. The public getFilteredView entry replaces
 * LeapCoreCache.filteredViewHierarchy, and the recursive overload fills it with built nodes keyed
 * by id, so nodes refer to their parent and children only through ids. While building, hidden,
 * empty, off-screen and Leap-tagged children are dropped, siblings are sorted by Z, and covered
 * siblings are removed. findInViewTree walks the result depth first. It matches an anchor by
 * IDParams and ViewProps, may hop to a target through parent, sibling and child relations, and
 * resolves every id through the hierarchy it is given, so that should be the one the build filled.
 */
package is.leap.android.core.contextdetection.finder;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.FilteredViewHierarchy;
import is.leap.android.core.data.model.IDParams;
import is.leap.android.core.data.model.NativeViewIdentifier;
import is.leap.android.core.data.model.RGBA;
import is.leap.android.core.data.model.TargetViewIdentifier;
import is.leap.android.core.data.model.ViewProps;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NativeViewFinder {

    /**
     * Relation tokens for findTargetView. "P" steps to the parent. "S<n>" steps to the child with
     * node index n of the current parent. "C<n>" steps to the current node's child with node index
     * n. A bare "S" or "C" means index 0.
     */
    public static final String PARENT = "P";
    public static final String SIBLING = "S";
    public static final String CHILD = "C";

    /**
     * A child whose right edge is at or left of x = 5 counts as off screen, so a view showing only
     * a few pixels at the left edge is dropped.
     */
    private static final int VIEW_OUTBOUND_START_OFFSET = 5;

    /**
     * Each non-null field of viewProps is a constraint that must hold, and null fields are not
     * checked. A null viewProps accepts any non-null view. The method returns false at the first
     * failed constraint.
     */
    private static boolean matchesViewProps(View view, ViewProps viewProps, String appLocale) {
        if (view == null) return false;
        if (viewProps == null) return true;

        // A checked constraint can only hold for a CompoundButton. Comparing the boxed Boolean
        // with the primitive unboxes it, so this is a value comparison.
        if (viewProps.isChecked != null) {
            if (!(view instanceof CompoundButton)) {
                return false;
            } else {
                CompoundButton cb = (CompoundButton) view;
                if (viewProps.isChecked != cb.isChecked()) return false;
            }
        }

        if (viewProps.isSelected != null && viewProps.isSelected != view.isSelected()) return false;
        if (viewProps.isEnabled != null && viewProps.isEnabled != view.isEnabled()) return false;

        if (viewProps.isFocused != null) {
            // A focus constraint fails outright for any view that is not a LinearLayout or
            // EditText. hasFocus is true when the view or one of its descendants holds focus.
            if (!(view instanceof LinearLayout) && !(view instanceof EditText)) {
                return false;
            } else {
                if (viewProps.isFocused != view.hasFocus()) return false;
            }
        }

        // Anonymous and local classes have a null canonical name, so a className constraint never
        // matches them here.
        if (viewProps.className != null && !viewProps.className.equals(view.getClass().getCanonicalName())) {
            return false;
        }

        // getText falls back to the hint when the text is null, so a text constraint can be met by
        // hint text.
        if (viewProps.text != null) {
            String actualText = getText(view);
            if (actualText == null || isTextNotMatching(actualText, viewProps.text, viewProps.textRegex, appLocale)) {
                return false;
            }
        }

        if (viewProps.hint != null) {
            String actualText = getHint(view);
            if (actualText == null || isTextNotMatching(actualText, viewProps.hint, viewProps.textRegex, appLocale)) {
                return false;
            }
        }

        // Only the presence of an error is checked. A non-null checkError of either value needs a
        // TextView whose getError() is set.
        if (viewProps.checkError != null) {
            if (!(view instanceof TextView)) {
                return false;
            } else {
                TextView textView = (TextView) view;
                if (textView.getError() == null) {
                    return false;
                }
            }
        }

        // Only ColorDrawable backgrounds yield a colour, so any other background fails a bgColor
        // constraint. The comparison uses RGBA.equals.
        if (viewProps.bgColor != null) {
            RGBA rgba = fetchBGColor(view);
            if (rgba == null || !viewProps.bgColor.equals(rgba)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true on a mismatch. With no locale, any localized value that matches passes. With a
     * locale, only that locale's entry is tried, and a missing entry fails. Example: the map
     * {en:"Pay", fr:"Payer"} and the text " Pay ", which trims to "Pay". With a null locale the en
     * entry matches, so the result is false. With locale "fr" it is compared with "Payer", so the
     * result is true.
     */
    private static boolean isTextNotMatching(String textToMatch, Map<String, String> configTextMap, String textRegex, String triggerLocaleId) {

        if (textToMatch == null) return true;

        String text = textToMatch.trim();

        if (triggerLocaleId == null) {
            for (Map.Entry<String, String> stringStringEntry : configTextMap.entrySet()) {
                String value = stringStringEntry.getValue();
                value = value.trim();
                if (matchRegex(textRegex, text, value)) return false;
            }
            return true;
        }

        String value = configTextMap.get(triggerLocaleId);
        if (value == null) return true;
        String trimTextToCompare = value.trim();

        return !matchRegex(textRegex, text, trimTextToCompare);
    }

    /**
     * textRegex names a comparison mode, not a regular expression, and any unknown mode falls back
     * to exact equals. It must not be null, since switching on a null String throws
     * NullPointerException. Example: "textContains" with "Pay now" and "Pay" returns true, and
     * "textEqualsIgnoreCase" with "pay" and "PAY" returns true.
     */
    private static boolean matchRegex(String textRegex, String actualText, String value) {
        if (actualText == null) return false;
        switch (textRegex) {
            case "textEqualsIgnoreCase":
                return actualText.equalsIgnoreCase(value);
            case "textContains":
                return actualText.contains(value);
            case "textStartsWith":
                return actualText.startsWith(value);
            case "textEndsWith":
                return actualText.endsWith(value);
            default:
                return actualText.equals(value);
        }
    }

    /**
     * Decides whether a leaf view is kept. It is kept if it is a text or image view, if it can be
     * clicked, focused or long-clicked, or if it has a ColorDrawable background that is not zero
     * in every channel.
     */
    private static boolean isValidView(View view) {
        return
                view instanceof TextView ||
                        view instanceof ImageView ||
                        view.isClickable() ||
                        view.isFocusable() ||
                        view.isLongClickable() ||
                        !isBgTransparent(view);
    }

    /**
     * Seeds a fresh cached hierarchy with a node for the root, builds the tree, then stores the
     * built root under its id. Returns null when the root itself is filtered out.
     */
    public static FilteredView getFilteredView(View view, Resources resources, int screenWidth) {
        FilteredView filteredView = new FilteredView(view, null, 0);
        LeapCoreCache.filteredViewHierarchy = new FilteredViewHierarchy(filteredView.id, filteredView);
        FilteredView root = getFilteredView(view, null, 0, resources, screenWidth, LeapCoreCache.filteredViewHierarchy);
        if (root != null) {
            LeapCoreCache.filteredViewHierarchy.put(root.id, root);
        }
        return root;
    }

    /**
     * Builds the node for one view, recursing into each child with its raw child index as
     * nodeIndex. That index counts skipped children too, so relation indexes refer to positions in
     * the real ViewGroup. A group returns its node only if it keeps a child or is interactive. A
     * leaf returns its node only if isValidView accepts it.
     */
    public static FilteredView getFilteredView(View view, FilteredView parent, int nodeIndex, Resources resources, int screenWidth, FilteredViewHierarchy filteredViewHierarchy) {

        if (view == null) return null;

        String parentID = (parent == null) ? null : parent.id;

        FilteredView filteredView = new FilteredView(view, parentID, nodeIndex);

        if (isTextView(view)) {
            filteredView.setIsTextView(true);
        } else if (isImageView(view)) {
            filteredView.setIsImageView(true);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            List<FilteredView> children = new ArrayList<>();

            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                View child = viewGroup.getChildAt(i);

                if (child == null) {
                    continue;
                }

                // Bounds are read from the real child before recursion and attached to the child's
                // node afterwards.
                Rect bounds = AppUtils.getBounds(child);

                FilteredView filteredChildView = getFilteredView(child, filteredView, i, resources, screenWidth, filteredViewHierarchy);

                if (filteredChildView != null) {
                    // Every built child is registered, including those dropped just below, so the
                    // hierarchy can hold nodes that no parent lists.
                    filteredViewHierarchy.put(filteredChildView.id, filteredChildView);

                    filteredChildView.bounds = bounds;

                    // This test looks at the child View itself, so a subtree the recursion kept is
                    // still dropped when it is invisible, fully transparent, zero-sized or
                    // horizontally off screen.
                    if (shouldIgnoreView(child, screenWidth, bounds)) {
                        LeapCoreLogger.debugViewFinder("Ignoring View : " + child.toString());
                    } else {
                        children.add(filteredChildView);
                    }
                }
            }

            // This must run before filterOverlappingSiblings, which reads clickableBounds on both
            // siblings of each pair.
            for (FilteredView layout : children) {
                layout.clickableBounds = getClickableBounds(layout, filteredViewHierarchy);
            }

            // Sorting by ascending Z puts the topmost child last. Collections.sort is stable, so
            // children with equal Z keep their child order.
            if (children.size() > 1) {
                reorderBaseOnZIndex(children);

                filterOverlappingSiblings(children);
            }

            // This runs after overlap filtering, so a child hidden for accessibility can already
            // have removed siblings it covered.
            filterNoHideDescendants(view, children);

            // A group that is not interactive and whose children were all filtered out is dropped,
            // even if it has a visible background.
            if (!children.isEmpty() || view.isClickable() || view.isFocusable() || view.isLongClickable()) {
                // Only direct kept children are checked. The flag protects this node from removal
                // in filterOverlappingSiblings.
                for(FilteredView filteredChildView : children) {
                    if (filteredChildView.isTextView() || filteredChildView.isImageView()) {
                        filteredView.setHasChildWithTextOrImageView(true);
                        break;
                    }
                }
                List<String> childrenIds = new ArrayList<>();
                for (FilteredView filteredChildView : children) {
                    childrenIds.add(filteredChildView.id);
                }
                filteredView.setChildren(childrenIds);
                return filteredView;
            }
        } else if (isValidView(view)) {
            return filteredView;
        } else {
            LeapCoreLogger.debugViewFinder("Invalid view: removed: " + view.toString());
        }
        return null;
    }

    private static boolean isTextView(View view) {
        return view instanceof TextView;
    }

    private static boolean isImageView(View view) {
        return view instanceof ImageView;
    }

    /**
     * Iterating from the end means that removing by index does not shift entries still to be
     * visited.
     */
    private static void filterNoHideDescendants(View view, List<FilteredView> children) {
        if (view == null || children == null || children.isEmpty()) {
            return;
        }
        for (int topIndex = children.size() - 1; topIndex >= 0; topIndex--) {
            FilteredView child = children.get(topIndex);
            if (View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS == child.getView().getImportantForAccessibility()) {
                children.remove(topIndex);
            }
        }
    }

    /**
     * Works out the touchable area. A clickable or long-clickable view uses its own bounds.
     * Otherwise it takes the union of the children's areas, where a child without one adds its
     * full bounds unless it is not opaque. The union is clipped to the layout bounds. Example:
     * layout bounds (0,0,100,100) and children areas (10,10,40,40) and (50,20,120,60) give a union
     * of (10,10,120,60), clipped to (10,10,100,60).
     */
    private static Rect getClickableBounds(FilteredView layout, FilteredViewHierarchy filteredViewHierarchy) {
        if (layout != null) {
            View view = layout.getView();
            if (view != null && (view.isClickable() || view.isLongClickable())) {
                return layout.bounds;
            }
        }

        // A leaf that is not clickable has no touchable area.
        if (layout == null || layout.hasNoChildren()) return null;

        Rect totalClickableBounds = new Rect();

        boolean isFirst = true;

        for (FilteredView child : filteredViewHierarchy.getFilteredViews(layout.getChildren())) {

            // Reuses the value stored when the child's own parent was built, and otherwise
            // computes it.
            Rect clickableBounds = child.clickableBounds == null ? getClickableBounds(child, filteredViewHierarchy) : child.clickableBounds;

            if (clickableBounds == null) {

                if (isViewNotOpaque(child, LeapCoreCache.viewAlphaIgnoreLimit)) continue;

                clickableBounds = child.bounds;
            }

            // isFirst seeds the union from the first rectangle. A new Rect starts at zero, so a
            // min against it would pull left and top to 0.
            totalClickableBounds.left = isFirst ? clickableBounds.left : Math.min(totalClickableBounds.left, clickableBounds.left);
            totalClickableBounds.top = isFirst ? clickableBounds.top : Math.min(totalClickableBounds.top, clickableBounds.top);

            totalClickableBounds.right = isFirst ? clickableBounds.right : Math.max(totalClickableBounds.right, clickableBounds.right);
            totalClickableBounds.bottom = isFirst ? clickableBounds.bottom : Math.max(totalClickableBounds.bottom, clickableBounds.bottom);

            isFirst = false;
        }

        // The union also stays empty, at (0,0,0,0), when every child was skipped as not opaque. In
        // that case the layout's own bounds are used, unless the layout is itself not opaque.
        if (totalClickableBounds.isEmpty()) {

            if (isViewNotOpaque(layout, LeapCoreCache.viewAlphaIgnoreLimit)) {
                return null;
            }

            // Here the returned Rect is layout.bounds itself, not a copy, and clipping it against
            // itself changes nothing.
            totalClickableBounds = layout.bounds;
        }

        totalClickableBounds.left = totalClickableBounds.left < layout.bounds.left ? layout.bounds.left : totalClickableBounds.left;
        totalClickableBounds.top = totalClickableBounds.top < layout.bounds.top ? layout.bounds.top : totalClickableBounds.top;

        totalClickableBounds.right = totalClickableBounds.right > layout.bounds.right ? layout.bounds.right : totalClickableBounds.right;
        totalClickableBounds.bottom = totalClickableBounds.bottom > layout.bounds.bottom ? layout.bounds.bottom : totalClickableBounds.bottom;

        return totalClickableBounds;
    }

    /**
     * A view counts as not opaque when its background alpha is below the limit. Example: with a
     * limit of 50, a ColorDrawable with alpha 30 is not opaque. A background of any other type, or
     * none, reads as alpha 0.
     */
    private static boolean isViewNotOpaque(FilteredView filteredView, int viewAlphaIgnoreLimit) {

        if (filteredView == null) return true;
        View view = filteredView.getView();

        return view == null || fetchViewAlpha(view) < viewAlphaIgnoreLimit;
    }

    private static int fetchViewAlpha(View view) {

        if (view == null) return 0;
        Drawable drawable = view.getBackground();

        if (drawable == null) return 0;

        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            return Color.alpha(color);
        }

        return 0;
    }

    /**
     * Depth-first search that returns the first hit. The node is tested as an anchor, and then
     * each child subtree is searched in filtered (Z-sorted) order. When the anchor is not the
     * target, relationToTarget is followed and the target identifier is checked. If that check
     * fails, the search still continues into this node's children.
     */
    public static View findInViewTree(FilteredView filteredView, Resources res, String clientPackageName, NativeViewIdentifier nativeViewIdentifier, String appLocale, FilteredViewHierarchy filteredViewHierarchy) {
        if (filteredView == null) return null;
        View view = filteredView.getView();
        if (view == null) return null;

        // nativeViewIdentifier and its idParams must be non-null, since both are dereferenced.
        FilteredView matchedFilterView = findIDParamsView(filteredView, res, appLocale, clientPackageName, nativeViewIdentifier.idParams);

        if (matchedFilterView != null) {

            View matchedView = matchedFilterView.getView();

            boolean matchesViewProps = matchesViewProps(matchedView, nativeViewIdentifier.viewProps, appLocale);

            if (!matchesViewProps) {
                return null;
            }
            if (nativeViewIdentifier.isAnchorSameAsTarget) {
                return matchedView;
            } else {
                FilteredView targetFilteredView = findTargetView(matchedFilterView, nativeViewIdentifier.relationToTarget, filteredViewHierarchy);

                if (targetFilteredView != null && matchesTargetViewIdentifier(targetFilteredView, res, appLocale, clientPackageName, nativeViewIdentifier.targetViewIdentifier)) {
                    return targetFilteredView.getView();
                }
            }
        }
        if (filteredView.hasNoChildren()) return null;

        List<String> children = filteredView.getChildren();

        List<FilteredView> filteredViewChildren = filteredViewHierarchy.getFilteredViews(children);

        if (filteredViewChildren == null || filteredViewChildren.isEmpty()) {
            return null;
        }

        for (FilteredView fView : filteredViewChildren) {
            // The probe runs over the real, unfiltered View subtree with findViewById or
            // findViewWithTag. It prunes only subtrees with no view carrying that id, or a tag
            // equal to the wanted one. CONTENT_DESC, unknown and null search types never prune.
            if (!containsViewWithIdentifier(fView.getView(), nativeViewIdentifier.idParams, res, clientPackageName))
                continue;
            View target = findInViewTree(fView, res, clientPackageName, nativeViewIdentifier, appLocale, filteredViewHierarchy);
            if (target != null) {
                return target;
            }
        }

        return null;
    }

    /**
     * Example with screenWidth 1080: bounds with left 1080 or right 5 count as off screen and are
     * ignored. Only horizontal position is tested.
     */
    private static boolean shouldIgnoreView(View view, int screenWidth, Rect bounds) {
        if (view == null ||
                view.getAlpha() <= 0 ||
                view.getVisibility() != View.VISIBLE ||
                isLeapView(view))
            return true;

        if (view instanceof ViewGroup && shouldRemoveViewGroup((ViewGroup) view)) return true;
        else {
            return (bounds == null || bounds.width() == 0 || bounds.height() == 0) ? true : isViewOffScreen(bounds, screenWidth);
        }
    }

    /**
     * Ascending getZ leaves the highest elevation last. The comparator returns 0 whenever either
     * view is null.
     */
    private static void reorderBaseOnZIndex(List<FilteredView> children) {

        Collections.sort(children, new Comparator<FilteredView>() {

            @Override
            public int compare(FilteredView filteredView1, FilteredView filteredView2) {
                View view1 = filteredView1.getView();
                View view2 = filteredView2.getView();

                if (view1 == null || view2 == null) return 0;

                return Float.compare(view1.getZ(), view2.getZ());
            }
        });
    }

    /**
     * Matches a group with no children that cannot be clicked, focused or long-clicked.
     */
    private static boolean shouldRemoveViewGroup(ViewGroup vg) {
        if (vg == null) return false;

        return vg.getChildCount() == 0 && (!vg.isClickable() && !vg.isFocusable() && !vg.isLongClickable());
    }

    /**
     * A cheap pre-check used to skip subtrees. resPkgName overrides the package, and AR_ID looks
     * up arID in the "android" package. Any exception during the lookup counts as no match.
     */
    private static boolean containsViewWithIdentifier(View view, IDParams idParams, Resources res, String packageName) {
        String searchType = idParams.searchType;

        if (searchType == null) return true;

        String rID = idParams.rID;

        if (StringUtils.isNotNullAndNotEmpty(idParams.resPkgName)) {
            packageName = idParams.resPkgName;
        }

        if ("AR_ID".equals(searchType)) {
            rID = idParams.arID;
            packageName = "android";
        }

        switch (searchType) {
            case "R_ID":
            case "AR_ID":
                try {
                    int viewID = res.getIdentifier(rID, "id", packageName);
                    return view != null && view.findViewById(viewID) != null;
                } catch (Exception ignored) {
                }
                return false;

            case "TAG":
                try {
                    return view != null && view.findViewWithTag(idParams.tag) != null;
                } catch (Exception ignored) {
                }
                return false;
            case "CONTENT_DESC":
            default:
                return true;
        }
    }

    /**
     * A null identifier accepts any target. A null idParams skips the id check, and the target's
     * own view props are always applied.
     */
    private static boolean matchesTargetViewIdentifier(FilteredView targetFilteredView, Resources res, String appLocale, String clientPackageName, TargetViewIdentifier targetViewIdentifier) {
        if (targetViewIdentifier == null) return true;

        IDParams idParams = targetViewIdentifier.idParams;

        if (idParams != null) {
            FilteredView filteredView = findIDParamsView(targetFilteredView, res, appLocale, clientPackageName, idParams);

            if (filteredView == null)
                return false;
        }

        return matchesViewProps(targetFilteredView.getView(), targetViewIdentifier.targetViewProps, appLocale);
    }

    /**
     * Returns the given node when all of its idParams rules hold, and null otherwise. Its view
     * must be non-null. Hint, text and className are checked whatever the search type is.
     */
    private static FilteredView findIDParamsView(FilteredView filteredView, Resources res, String appLocale, String packageName, IDParams idParams) {
        View view = filteredView.getView();

        String searchType = idParams.searchType;

        if (searchType != null) {
            String rID = idParams.rID;

            if (StringUtils.isNotNullAndNotEmpty(idParams.resPkgName)) {
                packageName = idParams.resPkgName;
            }

            if ("AR_ID".equals(searchType)) {
                rID = idParams.arID;
                packageName = "android";
            }

            // Cases fall through on purpose: an id match is further narrowed by tag and content description
            switch (searchType) {
                case "R_ID":
                case "AR_ID":
                    int viewID = res.getIdentifier(rID, "id", packageName);
                    if (view.getId() != viewID) return null;
                case "TAG":
                    if (idParams.tag != null) {
                        Object tag = view.getTag();
                        if (!isTagMatching(idParams.tag, tag)) return null;
                    }
                case "CONTENT_DESC":
                    if (idParams.contentDesc != null) {
                        CharSequence contentDescription = view.getContentDescription();
                        if (!isContentDescMatching(idParams.contentDesc, contentDescription))
                            return null;
                    }
            }
        }

        // Hint is checked before text, and text itself falls back to the hint.
        if (idParams.hint != null) {
            String actualText = getHint(view);
            if (actualText == null || isTextNotMatching(actualText, idParams.hint, idParams.textRegex, appLocale)) {
                return null;
            }
        }

        if (idParams.text != null) {
            String actualText = getText(view);
            if (actualText == null || isTextNotMatching(actualText, idParams.text, idParams.textRegex, appLocale)) {
                return null;
            }
        }

        // Unlike matchesViewProps, a view whose class has no canonical name passes this check.
        if (idParams.className != null) {
            String canonicalName = view.getClass().getCanonicalName();
            if (canonicalName != null && !canonicalName.equals(idParams.className))
                return null;
        }

        return filteredView;
    }

    /**
     * Exact, case-sensitive comparison. A view without a content description never matches.
     */
    private static boolean isContentDescMatching(String contentDesc, CharSequence viewContentDesc) {
        if (viewContentDesc == null) {
            return false;
        }
        return viewContentDesc.toString().equals(contentDesc);
    }

    /**
     * Only String tags are returned, and any other tag type gives null.
     */
    private static String fetchTag(View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            return tag.toString();
        }
        return null;
    }

    /**
     * Views tagged "LeapView", or whose class name starts with "is.leap.android.aui", are
     * excluded, so they never enter the filtered tree or the class-name search.
     */
    private static boolean isLeapView(View view) {
        if (view == null) return false;

        String tag = fetchTag(view);
        if ("LeapView".equals(tag)) return true;

        String className = view.getClass().getCanonicalName();
        return className != null && className.startsWith("is.leap.android.aui");
    }

    /**
     * The body reads only its arguments. A view is off screen when its right edge is at or below 5
     * or its left edge is at or past screenWidth.
     */
    private synchronized static boolean isViewOffScreen(Rect bounds, int screenWidth) {
        return bounds.right <= VIEW_OUTBOUND_START_OFFSET || bounds.left >= screenWidth;
    }

    /**
     * Walks from the topmost sibling down. A top sibling with no touchable area is removed when
     * its bounds contain a lower sibling and it has no text or image itself or among its direct
     * children. A top sibling with a touchable area removes each lower sibling whose bounds, or
     * touchable area, lie inside that area.
     */
    private static void filterOverlappingSiblings(List<FilteredView> childrenViews) {

        for (int topSiblingIndex = childrenViews.size() - 1; topSiblingIndex > 0; topSiblingIndex--) {

            // Removals shrink the list, so the index is clamped to the current last position.
            // Example: with [A,B,C], C removes A and B, leaving size 1. The next pass clamps index
            // 1 to 0 and returns.
            int latestTopChildIndex = childrenViews.size() - 1;

            topSiblingIndex = topSiblingIndex > latestTopChildIndex ? latestTopChildIndex : topSiblingIndex;

            if (topSiblingIndex == 0) {
                return;
            }

            FilteredView siblingAtTop = childrenViews.get(topSiblingIndex);

            for (int siblingIndex = topSiblingIndex - 1; siblingIndex >= 0; siblingIndex--) {

                FilteredView sibling = childrenViews.get(siblingIndex);

                if (siblingAtTop.clickableBounds == null) {
                    if (siblingAtTop.bounds.contains(sibling.bounds)) {
                        if (!siblingAtTop.isTextView() && !siblingAtTop.isImageView() && !siblingAtTop.hasChildWithTextOrImageView()) {
                            childrenViews.remove(siblingAtTop);
                            break;
                        }
                    }
                } else if ((siblingAtTop.clickableBounds.contains(sibling.bounds)) || (sibling.clickableBounds != null && siblingAtTop.clickableBounds.contains(sibling.clickableBounds))) {
                    LeapCoreLogger.debugViewFinder("TAG filterOverlapping Removing Sibling :" + sibling.getView().toString() + " : by : " + siblingAtTop.getView().toString());
                    childrenViews.remove(sibling);
                }
            }
        }
    }

    /**
     * Relations are applied in order, each starting from the previous result and the first from
     * the anchor. An empty list returns the anchor, and any step yielding null returns null.
     * Example: ["P","S2"] takes the anchor's parent, then the child with node index 2 of that
     * parent's parent. An unrecognized first token also gives null.
     */
    private static FilteredView findTargetView(FilteredView filteredAnchorView, List<String> relationToTarget, FilteredViewHierarchy filteredViewHierarchy) {

        if (filteredAnchorView == null) return null;

        if (relationToTarget == null || relationToTarget.isEmpty()) {
            return filteredAnchorView;
        }

        FilteredView targetFilteredView = null;

        for (String relation : relationToTarget) {

            if (relation.equals(PARENT)) {
                if (targetFilteredView == null) {
                    targetFilteredView = filteredViewHierarchy.getFilteredView(filteredAnchorView.getParent());
                } else {
                    targetFilteredView = filteredViewHierarchy.getFilteredView(targetFilteredView.getParent());
                }
            } else if (relation.startsWith(SIBLING)) {

                FilteredView parentFilteredView;

                if (targetFilteredView == null) {
                    parentFilteredView = filteredViewHierarchy.getFilteredView(filteredAnchorView.getParent());
                } else {
                    parentFilteredView = filteredViewHierarchy.getFilteredView(targetFilteredView.getParent());
                }
                int nodeIndex = getRelationIndex(relation);
                if (nodeIndex != -1) {
                    targetFilteredView = getFilteredChildView(parentFilteredView, nodeIndex, filteredViewHierarchy);
                }
            } else if (relation.startsWith(CHILD)) {

                FilteredView parentFilteredView;

                if (targetFilteredView == null) {
                    parentFilteredView = filteredAnchorView;
                } else {
                    parentFilteredView = targetFilteredView;
                }

                if (parentFilteredView.hasNoChildren()) return null;

                List<FilteredView> filteredChildren = filteredViewHierarchy.getFilteredViews(parentFilteredView.getChildren());

                if (filteredChildren != null && filteredChildren.size() > 0) {
                    int nodeIndex = getRelationIndex(relation);
                    if (nodeIndex != -1) {
                        targetFilteredView = getFilteredChildView(parentFilteredView, nodeIndex, filteredViewHierarchy);
                    }
                }
            }
            if (targetFilteredView == null) {
                return null;
            }
        }
        return targetFilteredView;
    }

    /**
     * Matches on nodeIndex, the raw position recorded at build time, not the position in the
     * filtered list. An index that belonged to a dropped child gives null.
     */
    private static FilteredView getFilteredChildView(FilteredView parentFilteredView, int nodeIndex, FilteredViewHierarchy filteredViewHierarchy) {

        if (parentFilteredView == null) return null;
        if (parentFilteredView.hasNoChildren()) return null;

        for (FilteredView childFilteredView : filteredViewHierarchy.getFilteredViews(parentFilteredView.getChildren())) {
            if (childFilteredView.nodeIndex == nodeIndex) {
                return childFilteredView;
            }
        }

        return null;
    }

    /**
     * "S" gives 0, "S3" gives 3 and "C12" gives 12. A non-numeric suffix such as "Sx" throws
     * NumberFormatException.
     */
    private static int getRelationIndex(String relation) {
        if (relation == null) {
            return -1;
        } else

            if (relation.length() == 1) {
            return 0;
        } else

            if (relation.startsWith(SIBLING) || relation.startsWith(CHILD)) {
            return Integer.parseInt(relation.substring(1));
        }
        return -1;
    }

    /**
     * String tags must equal the search string exactly. Boolean tags compare with parseBoolean, so
     * anything other than a case-insensitive "true" reads as false. Integer tags need a numeric
     * search string. Other tag types never match.
     */
    private static boolean isTagMatching(String searchString, Object tag) {
        if (tag instanceof String) {
            String tagStr = (String) tag;
            return tagStr.equals(searchString);
        }

        if (tag instanceof Boolean) {
            Boolean tagBool = (Boolean) tag;
            return tagBool.equals(Boolean.parseBoolean(searchString));
        }

        if (tag instanceof Integer) {
            Integer tagInt = (Integer) tag;
            try {
                return tagInt.equals(Integer.parseInt(searchString));
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    /**
     * Only ColorDrawable backgrounds give a colour, split into 0 to 255 channels by the Color
     * helpers.
     */
    private static RGBA fetchBGColor(View view) {
        if (view == null) return null;

        Drawable drawable = view.getBackground();

        if (drawable == null) return null;

        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            return new RGBA(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        }

        return null;
    }

    /**
     * Transparent means no ColorDrawable background, or a colour that is zero in all four
     * channels. Example: 0x00FFFFFF has red 255, so it is not treated as transparent here.
     */
    private static boolean isBgTransparent(View view) {
        if (view == null) return true;

        RGBA rgba = fetchBGColor(view);

        if (rgba == null) return true;

        return rgba.r == 0 && rgba.g == 0 && rgba.b == 0 && rgba.a == 0;
    }

    /**
     * Only a TextView has a hint, so every other view gives null.
     */
    public static String getHint(View view) {
        if (view instanceof TextView) {
            TextView currentTextView = (TextView) view;
            CharSequence hint = currentTextView.getHint();
            if (hint != null) {
                return hint.toString();
            }
        }
        return null;
    }

    /**
     * Falls back to the hint when the view is not a TextView or its text is null.
     */
    public static String getText(View view) {

        if (view instanceof TextView) {
            TextView currentTextView = (TextView) view;
            CharSequence text = currentTextView.getText();
            if (text != null) {
                return text.toString();
            }
        }
        return getHint(view);
    }

    /**
     * Pre-order search for the first view whose canonical class name equals className, which must
     * be non-null. Children are skipped by the same visibility, alpha, tag and empty-group rules
     * as the build, but bounds are not checked. The starting view itself is tested without those
     * skip rules.
     */
    public static View findViewWithClassName(View view, String className) {
        if (view == null) return null;

        if (className.equals(view.getClass().getCanonicalName())) {
            return view;
        }

        if (view instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);

                if (child.getAlpha() <= 0 ||
                        child.getVisibility() != View.VISIBLE ||
                        isLeapView(child) ||
                        (child instanceof ViewGroup && shouldRemoveViewGroup((ViewGroup) child))) {
                    continue;
                }

                View matchingView = findViewWithClassName(child, className);
                if (matchingView != null) {
                    return matchingView;
                }
            }
        }
        return null;
    }

}
