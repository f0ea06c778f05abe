/*
 * Captures the on-screen native view tree, and optionally a screenshot, into a ViewHierarchy
 * model. captureHierarchy fills in screen and viewport data. buildLayout then recurses through the
 * views, dropping invisible, off-screen or empty ones, computing each kept child's clickable area,
 * ordering siblings by z and pruning overlapped ones. Each WebView met along the way is counted in
 * pendingWebViewCount, and a JsHierarchyFetcher is posted for it. The finish listener fires only
 * when hasPendingCapture is set and that count is zero, either at the end of captureHierarchy or
 * from the last JsResultHandler callback. Both static fields are shared by every capture.
 */
package is.leap.android.snap.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import is.leap.android.snap.Logger;
import is.leap.android.snap.LeapSnapSDKInternal;
import is.leap.android.snap.managers.MasterManager;
import is.leap.android.snap.model.RGBA;
import is.leap.android.snap.model.ViewPort;
import is.leap.android.snap.model.capture.ViewHierarchy;
import is.leap.android.snap.model.capture.ViewLayout;
import is.leap.android.snap.model.hierarchy.Layout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class ViewHierarchyCapture {

    private static final String logTag = ViewHierarchyCapture.class.getName()+":";

    /**
     * Number of WebView scripts started but not yet answered; buildLayout raises it and
     * JsResultHandler lowers it.
     */
    public static int pendingWebViewCount = 0;
    /**
     * Set when captureHierarchy produced a root layout and cleared once the listener has fired;
     * both completion checks require it.
     */
    public static boolean hasPendingCapture = false;

    /**
     * A null view returns at once with no callback. Screen size is kept in pixels, and the
     * viewport is that same size converted to dp for the current activity.
     */
    public static void captureHierarchy(final View view, final MasterManager.HierarchyCallback finishListener){
        if(view == null)
            return;

        final ViewHierarchy hierarchy = new ViewHierarchy();

        hierarchy.setActivityName(ViewInfo.getCurrentActivityName());
        hierarchy.setPackageName(LeapSnapSDKInternal.getInstance().getPackageName());

        int height = SystemUtils.getCurrentScreenHeight();
        int width = SystemUtils.getCurrentScreenWidth();
        hierarchy.setScreenHeight(height);
        hierarchy.setScreenWidth(width);
        Context context = LeapSnapSDKInternal.getCurrentActivity();
        int viewPortHeight = (int)SystemUtils.pxToDp(height, context);
        int viewPortWidth = (int)SystemUtils.pxToDp(width, context);
        ViewPort viewPort = new ViewPort(viewPortWidth, viewPortHeight);
        hierarchy.setViewPort(viewPort);

        // Each WebView met here raises pendingWebViewCount before its fetch is posted. If the root
        // comes back null, the flag stays false and neither completion check fires the listener.
        ViewLayout layout = buildLayout(view, 0, width, height, finishListener, hierarchy);
        if(!(layout == null))
            hasPendingCapture = true;

        hierarchy.setRootLayout(layout);
        // With no WebView results outstanding the listener fires right away; otherwise the last
        // JsResultHandler call fires it.
        if(hasPendingCapture && pendingWebViewCount == 0){
            if(finishListener != null)
                finishListener.onHierarchyCaptured(hierarchy);
            hasPendingCapture = false;
        }
    }

    /**
     * Returns null for views to drop. A ViewGroup is dropped only when all its children were
     * filtered and it is not interactive. A leaf is kept only when shouldKeepLeaf returns true.
     */
    private static ViewLayout buildLayout(View layout, int viewIndex, int width, int height, final MasterManager.HierarchyCallback finishListener, ViewHierarchy hierarchy) {

        if (layout == null) {
            return null;
        }

        ViewLayout viewInfo = new ViewLayout();

        Logger.log(logTag+"Views : " + layout.toString());

        int coordinates[] = new int[2];
        layout.getLocationOnScreen(coordinates);

        // calculate absolute values and store them for later use.
        int left = coordinates[0];
        int top = coordinates[1];
        int right = left + layout.getWidth();
        int bottom = top + layout.getHeight();

        // Only horizontal edges are clamped. A view starting left of the screen but reaching into
        // it starts at 0, so left -20 with width 100 becomes 0..80. A view starting on screen but
        // passing the right edge is cut at width, so left 1000 with width 200 on a 1080-wide
        // screen becomes 1000..1080.
        if (left < 0 && right > 0) {
            left = 0;
        }
        if (left >= 0 && right > width) {
            right = width;
        }

        viewInfo.bounds = new Rect(left, top, right, bottom);

        viewInfo.left = left;
        viewInfo.top  = top;

        viewInfo.resourceName = ViewInfo.getResourceName(layout);
        viewInfo.hierarchyId = generateHierarchyId();

        viewInfo.tag = getTagValue(layout);
        // String.valueOf turns a missing content description into the text "null".
        viewInfo.contentDescription = String.valueOf(layout.getContentDescription());
        viewInfo.text = getTextContent(layout);

        String className = ViewInfo.getClassName(layout);
        viewInfo.className = className;
        viewInfo.packageName = ViewInfo.getPackageName(layout);

        viewInfo.labelFor = getLabelForId(layout);
        viewInfo.backgroundRect = getBackgroundRect(layout, null);
        viewInfo.selected = layout.isSelected();
        viewInfo.scrollContainer = layout.isScrollContainer();
        viewInfo.focused= layout.isFocused();
        viewInfo.focusable = layout.isFocusable();
        viewInfo.enabled = layout.isEnabled();
        viewInfo.clickable = layout.isClickable();
        viewInfo.longClickable = layout.isLongClickable();
        viewInfo.checked = isRadioChecked(layout);
        viewInfo.activated = layout.isActivated();
        viewInfo.backgroundFilter = getBackgroundFilter(layout);
        viewInfo.hint = getHintText(layout);
        viewInfo.z = layout.getZ();
        // The index is the position in the parent's full child list before filtering, not among
        // the kept children.
        viewInfo.index = viewIndex;

        if (layout instanceof ViewGroup) {
            ViewGroup viewGroup = null;
            viewGroup = (ViewGroup) layout;
            int childCount = 0;
            childCount = viewGroup.getChildCount();
            if (childCount != 0) {
                List<Layout> childList = new ArrayList<Layout>();
                // Building each child first also sets clickable bounds on that child's own kept
                // children; the child is then checked by isFilteredOut against its clamped bounds.
                for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                    View child = viewGroup.getChildAt(idx);
                    ViewLayout childInfo = buildLayout(child, idx, width, height, finishListener, hierarchy);
                    if(childInfo != null && !isFilteredOut(child, childInfo.bounds, width, height))
                        ((List) childList).add(childInfo);
                }
                // Clickable areas are computed once all kept siblings exist, because
                // filterOverlapping compares them.
                for(ViewLayout aChild:(List<ViewLayout>)(List<?>)childList){
                    aChild.clickableBounds = computeClickableBounds(aChild);
                }
                if (childList.size() > 1) {
                    sortByZ((List<ViewLayout>)(List<?>)childList);
                    filterOverlapping((List<ViewLayout>)(List<?>)childList);
                }
                // A group whose children were all filtered out is dropped unless it can be
                // clicked, focused or long-clicked. A group with no children at all skips this
                // block and is kept here, leaving isFilteredOut to reject it at the parent level.
                if (childList.isEmpty() && !layout.isClickable() && !layout.isFocusable() && !layout.isLongClickable()) {
                    return null;
                }
                viewInfo.children = (List<ViewLayout>)(List<?>)childList;
            }

            // WebView is a ViewGroup, so its native children go through the loop above first. A
            // WebView dropped by the return above is never counted or fetched.
            if(layout instanceof WebView){
                ViewHierarchyCapture.pendingWebViewCount++;
                viewInfo.isWebView = true;
                fetchWebViewHierarchy(viewInfo, (WebView) layout, hierarchy, finishListener);
            }

            if(layout instanceof ScrollView){
                viewInfo.scrollInfo = getScrollInfo(viewGroup);
            }
            if(layout instanceof NestedScrollView){
                viewInfo.scrollInfo = ViewInfo.getResourceName(viewGroup);
            }

            // canScrollHorizontally may also set scrollInfo, for a HorizontalScrollView whose
            // parent is a ScrollView.
            viewInfo.horizontallyScrollable = canScrollHorizontally(viewGroup,className, viewInfo);
            return viewInfo;
        }
        // Leaf views go through shouldKeepLeaf; true keeps them.
        if (shouldKeepLeaf(layout)) {
            return viewInfo;
        }
        return null;
    }

    /**
     * Computes a node's clickable area. It is the node's own bounds when clickable or
     * long-clickable; otherwise it is the smallest rectangle around its children's clickable
     * areas, clipped to its own bounds. For example, child areas (10,10,50,50) and (40,60,100,90)
     * join to (10,10,100,90), and parent bounds (0,0,80,200) clip that to (10,10,80,90).
     */
    private static Rect computeClickableBounds(ViewLayout viewInfo) {
        if (viewInfo == null) {
            return null;
        }
        if (viewInfo.clickable || viewInfo.longClickable) {
            return viewInfo.bounds;
        }

        if (viewInfo == null || viewInfo.children == null) {
            return null;
        }

        Rect clickableBounds = new Rect();
        boolean isFirst = true;
        for (ViewLayout child:viewInfo.children) {
            // A value cached by the child's own build is reused; otherwise the child is computed
            // now without storing the result.
            Rect childBounds = child.clickableBounds != null ? child.clickableBounds : computeClickableBounds(child);
            if (childBounds == null) {
                continue;
            }
            clickableBounds.left = isFirst ? childBounds.left : Math.min(clickableBounds.left, childBounds.left);
            clickableBounds.top = isFirst ? childBounds.top : Math.min(clickableBounds.top, childBounds.top);
            clickableBounds.right = isFirst ? childBounds.right : Math.max(clickableBounds.right, childBounds.right);
            clickableBounds.bottom = isFirst ? childBounds.bottom : Math.max(clickableBounds.bottom, childBounds.bottom);
            isFirst = false;
        }

        // The rect starts as all zeros, so this also returns null when no child contributed or
        // when the union has zero width or height.
        if (clickableBounds.isEmpty()) {
            return null;
        }

        // Ensure clickableBounds are always within the bounds
        if (clickableBounds.left < viewInfo.bounds.left) clickableBounds.left = viewInfo.bounds.left;
        if (clickableBounds.top < viewInfo.bounds.top) clickableBounds.top = viewInfo.bounds.top;
        if (clickableBounds.right > viewInfo.bounds.right) clickableBounds.right = viewInfo.bounds.right;
        if (clickableBounds.bottom > viewInfo.bounds.bottom) clickableBounds.bottom = viewInfo.bounds.bottom;

        return clickableBounds;
    }

    /**
     * isFilteredOut uses this check: it is true only for a group with no children that cannot be
     * clicked, focused or long-clicked. A null group is never removed.
     */
    private static boolean shouldRemoveViewGroup(ViewGroup layout) {
        if (layout == null) {
            return false;
        }
        // Check if ViewGroup has no children and is not interactive
        boolean shouldRemove = (layout.getChildCount() == 0
                && !layout.isClickable()
                && !layout.isFocusable()
                && !layout.isLongClickable());
        if (shouldRemove) {
            Logger.log(logTag+" shouldRemoveViewGroup : " + layout.toString());
        }
        return shouldRemove;
    }

    /**
     * Every branch yields a resource name; the only choice is whose. Under a ScrollView parent, a
     * first child that is itself a ScrollView supplies the name instead of this group.
     */
    private static String getScrollInfo(ViewGroup layout) {

        if (layout.isNestedScrollingEnabled()) {
            return ViewInfo.getResourceName(layout);
        }
        else if(layout.getParent() instanceof  ScrollView){
            return layout.getChildAt(0) instanceof  ScrollView ? ViewInfo.getResourceName(layout.getChildAt(0)):ViewInfo.getResourceName(layout);
        }
        else{
            return ViewInfo.getResourceName(layout);
        }
    }

    /**
     * HorizontalScrollView always counts as scrollable, and GridView counts when it can scroll
     * left (-1) or right (+1). The reflective branch runs only when the class name equals one of
     * the two LayoutManager names; any reflection failure is printed and yields false.
     */
    private static boolean canScrollHorizontally(ViewGroup layout, String className, ViewLayout viewInfo){

        if(layout instanceof HorizontalScrollView){
            if(layout.getParent() instanceof ScrollView)
                viewInfo.scrollInfo = ViewInfo.getResourceName(layout);
            return true;
        }
        else if(layout instanceof GridView){
            GridView grid = (GridView)layout;
            return grid.canScrollHorizontally(-1) || grid.canScrollHorizontally(+1);
        }
        else if("androidx.recyclerview.widget.RecyclerView.LayoutManager".equals(className) || "android.support.v7.widget.RecyclerView.LayoutManager".equals(className)){
            try {
                Class<?> LayoutManagerClass = Class.forName(className);
                Method canScrollHorizontally = LayoutManagerClass.getMethod("canScrollHorizontally");
                canScrollHorizontally.setAccessible(true);
                Object canScrollHorizontallyData = canScrollHorizontally.invoke(layout);
                return Boolean.parseBoolean(String.valueOf(canScrollHorizontallyData));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The fetch is posted to the main looper instead of being run inline, so the fetcher's WebView
     * calls happen on the main thread; the JavaScript result arrives later through
     * JsResultHandler.
     */
    private static void fetchWebViewHierarchy(final ViewLayout viewInfo, WebView view, final ViewHierarchy hierarchy, final MasterManager.HierarchyCallback finishListener){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new JsHierarchyFetcher(view, viewInfo, finishListener, hierarchy));
    }

    private static String getHintText(View layout) {
        return (layout instanceof TextView) ? ((TextView) layout).getHint() == null ? null : ((TextView) layout).getHint().toString() : null;
    }

    /**
     * Returns the color filter's toString text, or null when the view, its background or the
     * filter is missing.
     */
    private static String getBackgroundFilter(View layout){
        if(layout == null)
            return null;

        if(layout.getBackground() == null)
            return null;

        if(layout.getBackground().getColorFilter() == null)
            return null;

        return layout.getBackground().getColorFilter().toString();

    }

    private static boolean isRadioChecked(View layout){
        if (layout instanceof RadioButton)
            return ((RadioButton)layout).isChecked();
        else
            return false;
    }

    /**
     * Only a ColorDrawable yields a color. Any other background, or none, gives null, which
     * hasTransparentBackground treats as transparent.
     */
    private static RGBA getBackgroundColor(View layout) {
        Drawable background = layout.getBackground();
        if (background == null) {
            return null;
        }
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            return new RGBA(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        }
        return null;
    }

    private static Rect getBackgroundRect(View layout, String className) {
        Drawable background = layout.getBackground();
        if (background == null) {
            return null;
        }
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            return new Rect(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        }
        return null;
    }

    private static String getLabelForId(View layout) {
        // The label target id is returned as a decimal string; View.NO_ID means there is none.
        return (layout.getLabelFor() != View.NO_ID) ? String.valueOf(layout.getLabelFor()) : null;
    }

    private static String getTextContent(View layout) {
        return (layout instanceof TextView) ? String.valueOf(((TextView) layout).getText()) : null;
    }

    /**
     * Only String tags are kept; any other tag object gives null.
     */
    private static String getTagValue(View layout) {
        Object tag = null;
        tag = layout.getTag();
        if (tag == null) {
            return null;
        }
        try {
            return (tag instanceof String) ? String.valueOf(tag) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The prefix is followed by two fresh random UUIDs joined by a hyphen, so each call returns a
     * different id.
     */
    private static String generateHierarchyId(){
        return "AcmeAuthHierarchy"+ UUID.randomUUID()+"-"+ UUID.randomUUID();
    }

    /**
     * Prunes overlapped siblings in a list sorted by ascending z, walking down from the last
     * entry. Each entry is checked against the earlier siblings in turn. If it has no clickable
     * area and its bounds contain a sibling's bounds, the entry itself is removed and its scan
     * ends. If its clickable area contains a sibling's bounds, that sibling is removed.
     */
    private static void filterOverlapping(List<ViewLayout> childrenViews) {
        int i = childrenViews.size() - 1;
        while (i > 0) {
            // Removals shrink the list, so the index is pulled back to the new last entry before
            // it is used.
            if (i > (childrenViews.size() - 1)) {
                i = childrenViews.size() - 1;
            }
            if (i != 0) {
                ViewLayout child  = childrenViews.get(i);
                for (int j = i - 1; j >= 0; j--) {
                    ViewLayout siblingChild = childrenViews.get(j);
                    Rect clickableBounds = child.clickableBounds;

                    if (clickableBounds == null) {
                        // Remove the child if it completely covers a sibling
                        if(child.bounds.contains(siblingChild.bounds)){
                            childrenViews.remove(child);
                            break;
                        }
                    } else if (clickableBounds.contains(siblingChild.bounds)) {
                            Logger.log(logTag+"filterOverlapping Removing Sibling :" + siblingChild.resourceName+
                                    " - " + siblingChild.bounds +": by :" + child.resourceName + " - " + child.bounds);
                        childrenViews.remove(siblingChild);
                    }
                }
            }
            else{
                break;
            }
            i--;
        }
    }

    /**
     * Checks whether widget bounds are off screen
     * @param bounds contains left , top , right and bottom bounds of widget.
     * @param screenWidth
     * @param screenHeight
     * @return {@link Boolean} it returns true if widget is off screen.
     */
    private static synchronized boolean isOutsideScreen(Rect bounds, int screenWidth, int screenHeight){
        // A view counts as on screen only if its right edge is past 5 pixels and it overlaps the
        // screen on the other three sides. For example, right 3 is outside, while left 0, right 6
        // with a top inside the screen is on it.
        return !(bounds.right > 5 && bounds.left < screenWidth && bounds.top < screenHeight && bounds.bottom > 0);
    }
    /**
     * Sorting by ascending z puts higher views last, so filterOverlapping reaches them first. Any
     * pair with a null entry or a z of exactly -1 compares as -1.
     */
    private static void sortByZ(List<ViewLayout> children) {
        Collections.sort(children, new Comparator<ViewLayout>() {
            @Override
            public int compare(ViewLayout v1, ViewLayout v2) {
                if (v1 != null && v2 != null && v1.z != -1 && v2.z != -1) {
                    return Float.compare(v1.z, v2.z);
                }
                return -1;
            }
        });
    }

    /**
     * A leaf is kept when it is a TextView or ImageView, can be clicked, focused or long-clicked,
     * or has a background color that is not all zeros.
     */
    private static boolean shouldKeepLeaf(View layout) {
        return (layout instanceof TextView
                || layout instanceof ImageView
                || layout.isClickable()
                || layout.isFocusable()
                || layout.isLongClickable()
                || !hasTransparentBackground(layout));
    }
    /**
     * A null view, a background that is not a ColorDrawable, or a color with all four channels
     * zero counts as transparent.
     */
    private static boolean hasTransparentBackground(View layout) {
        if (layout == null) {
            return true;
        }
        RGBA color = getBackgroundColor(layout);
        return (color == null || (color.r == 0 && color.g == 0 && color.b == 0 && color.a == 0));
    }
    /**
     * Checks run in this order: alpha at or below 0, not VISIBLE, or a class under the excluded
     * package prefix; then an empty non-interactive group; then zero width or height of the
     * clamped bounds; then isOutsideScreen.
     */
    private static boolean isFilteredOut(View child, Rect bounds, int width, int height) {
        boolean shouldFilter = (child.getAlpha()<=0
                || child.getVisibility()!=View.VISIBLE
                || isLibraryView(child));

        if(!shouldFilter && child instanceof ViewGroup){
            if (shouldRemoveViewGroup((ViewGroup)child)) {
                return true;
            }
        }
        if(shouldFilter)
            return true;

        if(bounds.width() == 0 || bounds.height() == 0) {
            return true;
        }

        if(isOutsideScreen(bounds,width, height)){
            return true;
        }

        return false;
    }

    private static boolean isLibraryView(View child) {
        if (child == null) {
            return false;
        }
        Class viewClass = child.getClass();
        // Anonymous and local classes have no canonical name, so they never match the prefix.
        String canonicalName = viewClass.getCanonicalName();
        return (canonicalName!=null && canonicalName.startsWith("is.leap.android.aui"));
    }

    /**
     * Returns null when there is no activity, when the capture throws or yields null, or when
     * closing the stream fails. The bitmap is compressed to JPEG at the given quality (0 to 100)
     * and recycled in finally. Base64.DEFAULT output contains line breaks.
     */
    public static String captureScreenshotBase64(Activity activity, int quality, boolean shouldScaleScreenshot){
        if(activity == null)
            return null;

        String screenShot = null;
        Bitmap bitmap = null;
        try{
            bitmap = ScreenshotUtils.captureScreenshot(activity);
        }
        catch (Exception e) {
            Logger.logMessage(logTag+"fetchScreenShotForCurrentWindow() : "+e.getMessage());
        }
        if(bitmap == null){
            return null;
        }
        if(shouldScaleScreenshot){
            bitmap = scaleBitmap(bitmap);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        try{
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
        }
        catch (IOException e){
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
        }
        screenShot = android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(),android.util.Base64.DEFAULT);
        return screenShot;
    }

    /**
     * Scales the image so its longer side becomes 1024 pixels, keeping the aspect ratio and
     * truncating the other side; 1080x2340 becomes 472x1024. An image whose longer side is 1024 or
     * less is returned unchanged, as is the input when scaling throws.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap){
        try {
            if(bitmap.getHeight() >= bitmap.getWidth()){
                if(bitmap.getHeight()>1024) { // if image height is greater than 1024
                    double y = 1024;
                    double aspectRatio = (double) bitmap.getWidth() / bitmap.getHeight();
                    double x = (y * aspectRatio);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) x, (int)y, false);
                }
            }else{
                if(bitmap.getWidth()>1024) { // if image width is greater than 1024
                    double x = 1024;
                    double aspectRatio = (double) bitmap.getHeight() / bitmap.getWidth();
                    double y = (x * aspectRatio);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) x, (int)y, false);
                }
            }
        }
        catch (Exception e){
            // fall back to the unscaled bitmap
        }
        return bitmap;
    }
}
