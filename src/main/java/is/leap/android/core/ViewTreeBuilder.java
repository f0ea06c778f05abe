package is.leap.android.core;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a ViewInfo tree from a view hierarchy, drops views that should not be tracked, and
 * registers each kept node's keys in a ConfigRegistry.
 */
public class ViewTreeBuilder {

    /**
     * The config is published to LeapCoreCache.viewTree before traversal and is keyed by a
     * separate root ViewInfo. Keys are registered only when the traversed root survives filtering;
     * otherwise null is returned and nothing is registered.
     */
    public static ViewInfo buildViewTree(Activity activity, View thisView, int screenWidth) {
        ViewInfo registryRoot = new ViewInfo(thisView, null, 0);
        ConfigRegistry viewTree = new ConfigRegistry(registryRoot.uuid, registryRoot);
        LeapCoreCache.viewTree = viewTree;
        ViewInfo treeRoot = buildViewNode(activity, thisView, null, 0, screenWidth, viewTree);
        if (treeRoot != null) {
            registerTree(LeapCoreCache.viewTree, treeRoot);
        }
        return treeRoot;
    }

    /**
     * Returns null when the view is dropped. A ViewGroup is judged by its surviving children,
     * while a leaf is judged by shouldIncludeView.
     */
    public static ViewInfo buildViewNode(Activity activity, View thisView, ViewInfo parent, int indexInParent, int screenWidth, ConfigRegistry viewTree) {
        if (thisView == null) {
            return null;
        }

        String parentUuid = parent == null ? null : parent.uuid;
        ViewInfo viewInfo = new ViewInfo(thisView, parentUuid, indexInParent);

        // These flags mark the view as a TextView or an ImageView.
        // finalizeNode and filterOverlappingSiblings read them.
        if(isTextView(thisView)){
            viewInfo.setIsTextView(true);
        }else if(isImageView(thisView)){
            viewInfo.setIsImageView(true);
        }

        viewInfo.setViewId(getViewResourceName(thisView));
        // getCanonicalName returns null for anonymous and local classes, so such views get no class name
        // and registerNodeKeys registers no link for them.
        viewInfo.setClassName(thisView.getClass().getCanonicalName());
        final String viewTag = ViewFinder.getViewTag(thisView);
        if (viewTag != null) {
            viewInfo.setTag(viewTag);
        }
        CharSequence contentDescription = thisView.getContentDescription();
        if (contentDescription != null){
            viewInfo.setContentDescription(contentDescription.toString().trim());
        }
        // Group hierarchy
        if (thisView instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) thisView;
            List<ViewInfo> interestingChildren = new ArrayList<>();

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child == null) {
                    continue;
                }
                Rect visibleRect = AppUtils.getViewRectOnScreen(child, activity);
                // The child subtree is built before the child itself is filtered, so the child's
                // own children already have bounds when computeBounds runs below.
                ViewInfo childViewInfo = buildViewNode(activity, child, viewInfo, i, screenWidth, viewTree);
                if (childViewInfo != null) {
                    childViewInfo.visibleRect = visibleRect;
                    // visibleRect is attached before this check because computeBounds and
                    // filterOverlappingSiblings read it on every kept child.
                    if(shouldIgnoreView(child, screenWidth, visibleRect)){
                        continue;
                    }
                    viewTree.put(childViewInfo.uuid, childViewInfo);
                    interestingChildren.add(childViewInfo);
                }
            }

            for (ViewInfo child : interestingChildren) {
                // Runs only after the loop, so every sibling already carries its visibleRect.
                child.bounds = computeBounds(child, viewTree);
            }
            removeInvalidBounds(interestingChildren);

            if (interestingChildren.size() > 1) {
                // Sorting ascending by Z puts the frontmost views last. filterOverlappingSiblings
                // depends on this order.
                sortByZ(interestingChildren);
                filterOverlappingSiblings(interestingChildren);
            }

            // For drawer layouts and listed classes, remove children that hide their descendants from accessibility
            removeHiddenChildren(thisView, interestingChildren, LeapCoreCache.hideDescendantsFilter);

            // if ViewGroup is in config => add to tree
            if (matchesClassFilter(thisView, LeapCoreCache.doNotFilter)){
                // A listed class is kept even when it is empty and non-interactive.
                return finalizeNode(interestingChildren, viewInfo);
            }

            // for non clickable and non focused empty ViewGroups
            if (interestingChildren.isEmpty() && isNonInteractive(thisView)) {
                // A group is dropped only when it has no kept children and is not clickable,
                // focusable or long-clickable.
                return null;
            }

            return finalizeNode(interestingChildren, viewInfo);
        }

        if(!shouldIncludeView(thisView, LeapCoreCache.doNotFilter)){
            Logger.logViewFinderDebug("Invalid view: removed: "+ thisView);
            return null;
        }

        return viewInfo;
    }

    /**
     * Walks backwards so removals do not shift unvisited entries. Null bounds are kept. An
     * inverted rect such as left 10, top 50, right 30, bottom 20 is removed, but a zero-size rect
     * is not.
     */
    public static void removeInvalidBounds(List<ViewInfo> all) {
        if(all == null) return;
        for(int i=all.size()-1; i>=0; i--){
            ViewInfo vi = all.get(i);
            if(vi == null) continue;
            Rect rect = vi.bounds;
            if(rect == null) continue;
            boolean isInValid = rect.bottom < rect.top || rect.right < rect.left;
            if(isInValid){
                all.remove(vi);
            }
        }
    }

    /**
     * Expects the list ascending by Z. Each front entry is tested against every entry behind it.
     * If the front entry has bounds, it removes siblings it covers. If not, the front entry
     * removes itself when its visibleRect covers a sibling and it is neither text nor image
     * and has no text or image child.
     */
    public static void filterOverlappingSiblings(List<ViewInfo> merged) {
        for(int front = merged.size()-1; front>0; front--){

            // Removals shrink the list, so the index is clamped back into range.
            front = front > merged.size()-1 ? merged.size()-1 : front;
            if(front == 0) break;

            ViewInfo topView = merged.get(front);
            for(int j = front-1; j>=0; j--) {
                ViewInfo thisView = merged.get(j);

                if(topView.bounds == null){
                    if(topView.visibleRect.contains(thisView.visibleRect) && !topView.isTextView() && !topView.isImageView() && !topView.hasTextOrImageChild()){
                        merged.remove(topView);
                        break;
                    }
                }else {
                    if (topView.bounds.contains(thisView.visibleRect)
                            || (thisView.bounds != null && topView.bounds.contains(thisView.bounds))){
                        Logger.logViewFinderDebug("TAG filterOverlapping Removing Sibling :" + thisView.getView().toString() + " : by : " + topView.getView().toString());
                        merged.remove(thisView);
                    }
                }
            }
        }
    }

    /**
     * Registers keys depth-first by following each node's child uuids. Uuids missing from
     * viewTree are skipped. Recursion depth equals tree depth.
     */
    public static void registerTree(ConfigRegistry viewTree, ViewInfo node) {
        if(viewTree == null) return;
        String tag = node.getTag();
        CharSequence contentDesc = node.getContentDescription();
        String className = node.getClassName();
        registerNodeKeys(viewTree, node, tag, contentDesc, className);

        List<String> childrenList = node.getChildUuids();
        if(childrenList != null){
            for(String childUuid : childrenList){
                final ViewInfo child = viewTree.get(childUuid);
                if(child == null) continue;
                registerTree(viewTree, child);
            }
        }
    }

    public static void registerNodeKeys(ConfigRegistry viewTree, ViewInfo node, String tag, CharSequence contentDesc, String className) {
        String id = node.getResourceId();
        // Empty ids from getViewResourceName are skipped here.
        if(id != null && !id.isEmpty()) {

            if(node.isAndroidId()){
                viewTree.addByArId(id, node.uuid);
            }else{
                viewTree.addByRId(id, node.uuid);
            }
        }
        if(tag != null) {
            viewTree.addByTag(tag, node.uuid);
        }

        if(contentDesc != null) {
            viewTree.addByContentDesc(contentDesc.toString().trim(), node.uuid);
        }

        if(className != null) {
            viewTree.addByClassName(className, node.uuid);
        }
    }

    public static boolean isTextOrImage(View thisView) {
        return isTextView(thisView) || isImageView(thisView);
    }

    public static boolean shouldIncludeView(View thisView, ClassNamesConfig filter) {
        // Leap views are excluded before the class filter, so listing their class does not bring
        // them back.
        if(ViewFinder.isLeapView(thisView)){
            return false;
        }

        // always include views whose class is listed in the filter
        if(matchesClassFilter(thisView, filter)){
            return true;
        }

        // Unlisted views are kept if they are text or image, interactive, or have a background
        // colour that is known and not fully transparent.
        return isTextOrImage(thisView) || (thisView.isClickable() || thisView.isFocusable() || thisView.isLongClickable() || !isInvisibleStyle(thisView));
    }

    public static boolean isInvisibleStyle(View thisView) {
        // background colour fully transparent or unknown
        if(thisView == null) return true;
        RgbaColor bgColor = ViewFinder.getBackgroundColor(thisView);
        if(bgColor == null) return true;
        return bgColor.alpha == 0;
    }

    public static boolean isExcludedNode(ViewInfo node) {
        // Always false when no app config is present.
        return LeapCoreCache.isOpaqueViewFilterPresent() && isOpaqueEnough(node.getView(), LeapCoreCache.getOpacityLimit());
    }

    /**
     * Returns "" for a null view, for View.NO_ID (-1), or when the resource lookup throws, as it
     * does for ids without a resource entry.
     */
    public static String getViewResourceName(View view){
        String id = "";
        if(view != null) {
            Resources resources = view.getContext().getResources();
            try {
                id = View.NO_ID == view.getId() ? "" : resources.getResourceName(view.getId());
            } catch (Exception e) { /* ignore */}
            return String.valueOf(id);
        }
        return id;
    }

    public static boolean isTextView(View view) {
        return view instanceof TextView;
    }

    public static boolean isImageView(View view) {
        return view instanceof ImageView;
    }

    /**
     * Applies only to androidx or support DrawerLayout or to listed classes. Children marked
     * IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS are removed, iterating backwards so indices
     * stay valid.
     */
    public static void removeHiddenChildren(View thisView, List<ViewInfo> children, ClassNameFilter filter) {
        if(thisView == null || children == null || children.isEmpty()){
            return;
        }

        if(isDrawerLayout(thisView) || matchesListedClass(thisView, filter)) {
            // Remove IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS from list
            for (int i = children.size() - 1; i >= 0; i--) {
                ViewInfo vi = children.get(i);
                int importantForAcc = vi.getView().getImportantForAccessibility();
                if (View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS == importantForAcc) {
                    children.remove(i);
                }
            }
        }
    }

    public static boolean matchesClassFilter(View view, ClassNamesConfig filter) {
        if(filter != null && filter.classNames != null) {
            return filter.classNames.contains(view.getClass().getCanonicalName());
        }
        return false;
    }

    public static boolean matchesListedClass(View view, ClassNameFilter filter) {
        // When filter is non-null, its classNames must be non-null too.
        if(filter != null && !filter.classNames.isEmpty()) {
            String className = view.getClass().getCanonicalName();
            return filter.classNames.contains(className);
        }
        return false;
    }

    public static boolean isDrawerLayout(View thisView) {
        String className = thisView.getClass().getCanonicalName();
        return "androidx.drawerlayout.widget.DrawerLayout".equals(className) || "android.support.v4.widget.DrawerLayout".equals(className);
    }

    public static boolean isClickableNode(ViewInfo node) {
        if(node != null) {
            View view = node.getView();
            return view != null && (view.isClickable() || view.isLongClickable());
        }
        return false;
    }

    /**
     * A clickable node uses its own visibleRect. A non-clickable leaf gets null. Otherwise the
     * result is the union of the children's bounds, clamped to the node's visibleRect. Children
     * without bounds fall back to their visibleRect, unless their background alpha is below
     * LeapCoreCache.viewAlphaIgnoreLimit, in which case they are skipped.
     */
    public static Rect computeBounds(ViewInfo node, ConfigRegistry viewTree) {
        if(node == null){
            return null;
        }

        // it self may not contain any child
        if(isClickableNode(node)){
            return node.visibleRect;
        }

        // Merge children
        if(node.hasNoChildren()){
            return null;
        }

        // NOTE use recursion
        Rect rect = new Rect();
        boolean isFirstRun = true;
        List<ViewInfo> childList = viewTree.getAll(node.getChildUuids());
        for(ViewInfo childNode : childList){
            Rect bounds = childNode.bounds;
            if(bounds == null){
                // Child bounds are computed lazily and are not stored back on the child.
                bounds = computeBounds(childNode, viewTree);
            }

            if(bounds == null){
                if(isBelowOpacity(childNode, LeapCoreCache.viewAlphaIgnoreLimit)){
                    continue;
                }
                bounds = childNode.visibleRect;
            }

            rect.left = isFirstRun ? bounds.left : Math.min(rect.left, bounds.left);
            rect.top = isFirstRun ? bounds.top : Math.min(rect.top, bounds.top);;
            rect.right = isFirstRun ? bounds.right : Math.max(rect.right, bounds.right);
            rect.bottom = isFirstRun ? bounds.bottom : Math.max(rect.bottom, bounds.bottom);
            isFirstRun = false;
        }

        // Also true when no child contributed, because the Rect stays 0,0,0,0.
        if(rect.isEmpty()){
            if(isBelowOpacity(node, LeapCoreCache.viewAlphaIgnoreLimit)){
                return null;
            }
            // The returned Rect may be the node's own visibleRect instance, so mutating it changes
            // both.
            rect = node.visibleRect;

        }else if(!isClickableNode(node) && isExcludedNode(node)){
            rect = node.visibleRect;

        }

        // node.visibleRect must be non-null once the early returns are passed.
        rect.left = rect.left < node.visibleRect.left ? node.visibleRect.left : rect.left;
        rect.top = rect.top < node.visibleRect.top ? node.visibleRect.top : rect.top;
        rect.right = rect.right > node.visibleRect.right ? node.visibleRect.right : rect.right;
        rect.bottom = rect.bottom > node.visibleRect.bottom ? node.visibleRect.bottom : rect.bottom;

        return rect;
    }

    public static boolean isOpaqueEnough(View thisView, int alphaLimit) {
        return thisView != null && getBackgroundAlpha(thisView) >= alphaLimit;
    }

    public static boolean isBelowOpacity(ViewInfo child, int alphaLimit) {
        if(child == null) return true;
        View v = child.getView();
        return v == null || getBackgroundAlpha(v) < alphaLimit;
    }

    /**
     * Only a ColorDrawable yields a real alpha from 0 to 255. Any other background, or none,
     * counts as 0, so it falls below any positive limit.
     */
    public static int getBackgroundAlpha(View v) {
        if(v == null){
            return 0;
        }
        Drawable background = v.getBackground();
        if(background == null){
            return 0;
        }

        if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            int color = colorDrawable.getColor();
            return Color.alpha(color);
        }

        return 0;
    }

    /**
     * Checks run in order: leap view, zero alpha or not VISIBLE, empty group, zero width or
     * height, then off-screen.
     */
    public static boolean shouldIgnoreView(View thisView, int screenWidth, Rect visibleRect) {
        // ignore leap views
        if(ViewFinder.isLeapView(thisView)){
            return true;
        }

        // ignore because invisible with 0 opacity
        if(thisView == null || thisView.getAlpha() <= 0 || thisView.getVisibility() != View.VISIBLE){
            Logger.logViewFinderDebug("Ignoring View Invisible : " + thisView);
            return true;
        }

        // remove empty group
        if((thisView instanceof ViewGroup) && ViewFinder.isEmptyGroup((ViewGroup) thisView)) {
            // Ignore empty viewgroups
            Logger.logViewFinderDebug("Ignoring View Group : " + thisView);
            return true;
        }

        // if w or h is 0
        if(visibleRect == null || visibleRect.width() == 0 || visibleRect.height() == 0){
            Logger.logViewFinderDebug("Ignoring View No Bounds : " + thisView);
            return true;
        }

        boolean isOffScreen = isOffScreen(visibleRect, screenWidth);
        if (isOffScreen) {
            // If view is drawn outside the screen bounds. Which will be evaluated by approximate rect of view
            Logger.logViewFinderDebug("Ignoring View OffScreen : " + thisView);
        }

        return isOffScreen;
    }

    /**
     * Checks if the view is outside the visible screen area.
     */
    public static synchronized boolean isOffScreen(Rect rect, int screenWidth) {
        // Only the horizontal axis is tested. With screenWidth 1080, a right edge of 5 or a left
        // edge of 1080 is off-screen, while a right edge of 6 is on-screen.
        return rect.right <= 5 || rect.left >= screenWidth;
    }

    /**
     * The parent is marked hasTextOrImageChild if any kept child is a text or image view.
     * childUuids keeps the list order, which is ascending Z when the list was sorted.
     */
    public static ViewInfo finalizeNode(List<ViewInfo> interesting, ViewInfo viewInfo) {
        for(ViewInfo childViewinfo : interesting){
            if(childViewinfo.isTextView() || childViewinfo.isImageView()) {
                viewInfo.setHasTextOrImageChild(true);
                break;
            }
        }

        final List<String> childUuids = collectChildUuids(interesting);
        viewInfo.setChildUuids(childUuids);
        return viewInfo;
    }

    public static List<String> collectChildUuids(List<ViewInfo> filtered) {
        List<String> interestingIds = new ArrayList<>();
        for(ViewInfo child : filtered){
            interestingIds.add(child.uuid);
        }
        return interestingIds;
    }

    public static boolean isNonInteractive(View thisView) {
        return !thisView.isClickable() && !thisView.isFocusable() && !thisView.isLongClickable();
    }

    /**
     * This list should be ordered by z values in ASC.
     */
    public static void sortByZ(List<ViewInfo> filtered) {
        // Views compare equal when either is null. Collections.sort is stable, so ties keep child
        // index order.
        Comparator<ViewInfo> viewInfoComparator = (o1, o2) -> {
            View view1 = o1.getView();
            View view2 = o2.getView();
            if (view1 != null && view2 != null) {
                return Float.compare(view1.getZ(), view2.getZ()); // Returns a int value corresponding to the z value of the two views
            } else {
                return 0;  // Equal if either view is null
            }
        };
        Collections.sort(filtered, viewInfoComparator);
    }
}
