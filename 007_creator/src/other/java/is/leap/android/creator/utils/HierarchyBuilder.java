/*
 * Builds a snapshot of the current screen's view tree, and can also encode a screenshot of the
 * current activity as Base64 JPEG. captureHierarchy fills in screen size and viewport, then
 * buildLayoutInfo recurses through the views. It records each view's bounds and state, drops
 * hidden, empty, off-screen or covered children and computes clickable areas. Each WebView met on
 * the way raises pendingWebViewCount and queues an EvaluateTask whose JsResultCallback later
 * lowers it. isCapturing and pendingWebViewCount are shared with that callback: whichever side
 * sees capturing with no pending WebViews delivers the hierarchy and clears isCapturing.
 */
package is.leap.android.creator.utils;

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

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.CreatorLogger;
import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.model.RGBA;
import is.leap.android.creator.model.ViewPort;
import is.leap.android.creator.model.hierarchy.Hierarchy;
import is.leap.android.creator.model.hierarchy.LayoutNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class HierarchyBuilder {

    private static final String TAG = HierarchyBuilder.class.getName() + ":";
    /**
     * Number of WebView scripts still awaited; raised here for each WebView found and lowered in
     * JsResultCallback.parseResult.
     */
    public static int pendingWebViewCount = 0;
    /**
     * Set once the native tree walk is done and cleared on delivery; JsResultCallback only
     * delivers while it is true.
     */
    public static boolean isCapturing = false;
    /**
     * Set once any visited view is reported as a React Native screen; captureHierarchy copies it
     * onto the root node.
     */
    public static boolean screenTypeFound = false;

    /**
     * Returns without calling the listener when root is null. Here the listener is called
     * synchronously only when pendingWebViewCount is already zero after the walk; otherwise
     * delivery is left to the last WebView callback.
     */
    public static void captureHierarchy(View root, MasterManager.ResultListener finishListener) {
        if (root == null) {
            return;
        }
        //Hierarchy info
        Hierarchy hierarchy = new Hierarchy();
        hierarchy.setActivityName(ViewInspector.getActivityName());
        hierarchy.setClientPackageName(CreatorSdk.getInstance().getPackageName());

        //Canvas size in px
        int height = AppUtils.getScreenHeight();
        int width = AppUtils.getScreenWidth();
        hierarchy.setScreenHeight(height);
        hierarchy.setScreenWidth(width);

        //Set View port dp
        Context context = CreatorSdk.getCurrentActivity();
        // The viewport is the screen size converted from px to dp with the current activity,
        // truncated to int.
        int heightInDp = (int) AppUtils.pxToDp(height, context);
        int widthInDp = (int) AppUtils.pxToDp(width, context);

        ViewPort viewPort = new ViewPort(widthInDp, heightInDp);
        hierarchy.setViewPort(viewPort);

        LayoutNode layoutNode = buildLayoutInfo(root, 0, width, height, finishListener, hierarchy);
        if (layoutNode != null) {
            // isCapturing is set only after the walk, so a WebView result that arrives earlier
            // just lowers the count, and the check below then delivers.
            isCapturing = true;
            layoutNode.isReactNativeScreen = screenTypeFound;
            hierarchy.setLayout(layoutNode);
            if (isCapturing && pendingWebViewCount == 0) {
                if (finishListener != null) {
                    finishListener.onResult(hierarchy);
                }
                isCapturing = false;
            }
        }
    }

    /**
     * Returns null for a null view. It also returns null for a ViewGroup whose children were all
     * filtered out and that is not clickable, focusable or long-clickable. A leaf is returned only
     * when shouldKeepLeaf is true.
     */
    private static LayoutNode buildLayoutInfo(View currentView, int nodeIndex, int width, int height, MasterManager.ResultListener finishListener, Hierarchy hierarchy) {
        if (currentView == null) {
            return null;
        }
        LayoutNode layoutInfo = new LayoutNode();
        CreatorLogger.logMessage(TAG + "Views : " + currentView.toString());

        //layout
        int[] location = new int[2];
        // Bounds are screen coordinates, so nodes from every level and the WebView margins share
        // one space.
        currentView.getLocationOnScreen(location);

        int currentViewLeft = location[0];
        int currentViewTop = location[1];
        int currentViewRight = currentViewLeft + currentView.getWidth();
        int currentViewBottom = currentViewTop + currentView.getHeight();

        // Only the horizontal edges are clipped to the screen; top and bottom stay as measured. A
        // view at x = -50 that is 200 px wide gets left 0 and right 150; on a 1080 px screen a
        // view at x = 1000 that is 200 px wide gets right 1080.
        if (currentViewLeft < 0 && currentViewRight > 0) {
            currentViewLeft = 0;
        }

        if (currentViewLeft >= 0 && currentViewRight > width) {
            currentViewRight = width;
        }

        layoutInfo.bounds = new Rect(currentViewLeft, currentViewTop, currentViewRight, currentViewBottom);
        layoutInfo.locationYOnScreen = currentViewTop;
        layoutInfo.locationXOnScreen = currentViewLeft;

        layoutInfo.nodeId = ViewInspector.getNodeId(currentView);
        layoutInfo.uuid = createHierarchyId();
        layoutInfo.tag = getTagString(currentView);
        layoutInfo.contentDesc = getContentDescription(currentView);
        layoutInfo.text = getTextValue(currentView);
        layoutInfo.className = ViewInspector.getClassName(currentView);
        layoutInfo.packageName = ViewInspector.getPackageName(currentView);
        layoutInfo.accessLabel = getLabelForId(currentView);
        // Holds a ColorDrawable's red, green, blue and alpha in the Rect's left, top, right and
        // bottom; any other background gives null.
        layoutInfo.backgroundColor = getBackgroundRect(currentView, null);
        layoutInfo.isSelected = currentView.isSelected();
        layoutInfo.isScrollContainer = currentView.isScrollContainer();
        layoutInfo.isFocused = currentView.isFocused();
        layoutInfo.isFocusable = currentView.isFocusable();
        layoutInfo.isEnabled = currentView.isEnabled();
        layoutInfo.isClickable = currentView.isClickable();
        layoutInfo.isLongClickable = currentView.isLongClickable();
        layoutInfo.isChecked = isRadioChecked(currentView);
        layoutInfo.isActivated = currentView.isActivated();
        layoutInfo.tint = getBackgroundColorFilter(currentView);
        layoutInfo.hint = getHintText(currentView);
        layoutInfo.elevation = currentView.getZ();

        boolean isReactNativeScreen =  ViewInspector.isReactNativeScreen(currentView);
        layoutInfo.isReactNativeScreen = isReactNativeScreen;
        if(!screenTypeFound && isReactNativeScreen) {
            screenTypeFound = true;
        }

        layoutInfo.nodeIndex = nodeIndex;

        if (currentView instanceof ViewGroup) {

            final ViewGroup currentViewGroup = (ViewGroup) currentView;
            int childCount = currentViewGroup.getChildCount();
            if (childCount != 0) {

                List<LayoutNode> childLayoutInfoList = new ArrayList<>();
                // Each child is built first and only then tested by shouldExclude. A WebView
                // inside a child that is later excluded has therefore still been counted in
                // pendingWebViewCount and is still awaited. The index i is the child's position
                // among all children, kept or not.
                for (int i = 0; i < currentViewGroup.getChildCount(); i++) {
                    View child = currentViewGroup.getChildAt(i);
                    LayoutNode childLayoutInfo = buildLayoutInfo(child, i, width, height, finishListener, hierarchy);
                    if (childLayoutInfo != null && !shouldExclude(child, childLayoutInfo.bounds, width, height)) {
                        childLayoutInfoList.add(childLayoutInfo);
                    }
                }
                // Clickable bounds are set only once all surviving siblings exist, because
                // filterOverlapping compares them across siblings.
                for (final LayoutNode layoutChild : childLayoutInfoList) {
                    layoutChild.clickableBounds = getClickableBounds(layoutChild);
                }

                // Sorting by ascending elevation puts the highest sibling last, which
                // filterOverlapping treats as drawn on top.
                if (childLayoutInfoList.size() > 1) {
                    sortByElevation(childLayoutInfoList);
                    filterOverlapping(childLayoutInfoList);
                }
                if(childLayoutInfoList.isEmpty() && !currentView.isClickable() && !currentView.isFocusable() && !currentView.isLongClickable()) {
                    return null;
                }
                layoutInfo.children = childLayoutInfoList;
            }


            // isWebViewClass also matches by superclass name, so WebView subclasses are cast and
            // captured too.
            if (currentViewGroup instanceof WebView || isWebViewClass(currentViewGroup.getClass())) {
                final WebView currentWebView = (WebView) currentViewGroup;
                AppConfig.attachWebView(currentWebView);
                // Counted until the WebView's JavaScript result arrives
                pendingWebViewCount++;
                layoutInfo.isWebview = true;
                fetchWebViewHierarchy(layoutInfo, currentWebView, hierarchy, finishListener);
            }

            if (currentViewGroup instanceof ScrollView) {
                layoutInfo.scrollContainerId = getScrollInfo(currentViewGroup);
            }

            if (currentViewGroup instanceof NestedScrollView) {
                layoutInfo.scrollContainerId = ViewInspector.getScrollContainerId(currentViewGroup);
            }

            // May also set scrollContainerId and isRecyclerview on the node; isRecyclerview is
            // then set again on the next line.
            layoutInfo.isHorizontalScrollview = isHorizontallyScrollable(currentViewGroup, layoutInfo.className, layoutInfo);

            layoutInfo.isRecyclerview = isRecyclerView(currentViewGroup.getClass());
        } else {
            // shouldKeepLeaf returning true means the leaf is kept.
            if (!shouldKeepLeaf(currentView)) {
                return null;
            }
        }
        return layoutInfo;
    }

    private static String getContentDescription(View currentView) {
        if (currentView == null) {
            return null;
        }

        CharSequence contentDescription = currentView.getContentDescription();
        return contentDescription == null ? null : String.valueOf(contentDescription);
    }

    /**
     * Walks up the superclass chain, so any subclass of the support or androidx RecyclerView
     * counts. A class with no canonical name, such as an anonymous one, ends the walk with false.
     */
    private static boolean isRecyclerView(Class clazz) {
        if (clazz == null) {
            return false;
        }

        String className = clazz.getCanonicalName();
        if (className == null) {
            return false;
        }
        if (className.contains("android.support.v7.widget.RecyclerView") || className.contains("androidx.recyclerview.widget.RecyclerView")) {
            return true;
        }
        return isRecyclerView(clazz.getSuperclass());
    }

    /**
     * Same superclass walk as isRecyclerView; contains also matches any class name that includes
     * the platform WebView name.
     */
    private static boolean isWebViewClass(Class clazz) {
        if (clazz == null) {
            return false;
        }
        String className = clazz.getCanonicalName();
        if (className == null) {
            return false;
        }

        if (className.contains("android.webkit.WebView")) {
            return true;
        }
        return isWebViewClass(clazz.getSuperclass());
    }

    /**
     * A clickable or long-clickable node answers with its own bounds. Otherwise it returns the
     * union of its children's clickable bounds, clipped to its own bounds, or null when it has no
     * children or nothing below is clickable. Example: children clickable at (0,0,100,50) and
     * (0,60,100,120) inside a node at (0,0,100,100) unite to (0,0,100,120) and clip to
     * (0,0,100,100).
     */
    private static Rect getClickableBounds(LayoutNode layoutInfo) {
        if (layoutInfo == null) {
            return null;
        }
        if (layoutInfo.isClickable || layoutInfo.isLongClickable) {
            return layoutInfo.bounds;
        } else if (layoutInfo.children == null) {
            return null;
        }

        Rect unitedBounds = new Rect();
        boolean first = true;

        for (LayoutNode layoutChild : layoutInfo.children) {
            Rect clickableBounds = layoutChild.clickableBounds;
            // Children normally already carry clickableBounds from their own parent pass; a null
            // one is computed again here.
            if (clickableBounds == null) {
                clickableBounds = getClickableBounds(layoutChild);
            }

            if (clickableBounds == null) {
                continue;
            }

            // The first contributing rect seeds the union, so the zeroed starting Rect never pulls
            // the result toward the origin.
            unitedBounds.left = first ? clickableBounds.left : Math.min(unitedBounds.left, clickableBounds.left);
            unitedBounds.top = first ? clickableBounds.top : Math.min(unitedBounds.top, clickableBounds.top);
            unitedBounds.right = first ? clickableBounds.right : Math.max(unitedBounds.right, clickableBounds.right);
            unitedBounds.bottom = first ? clickableBounds.bottom : Math.max(unitedBounds.bottom, clickableBounds.bottom);
            first = false;
        }

        // An empty union, including the untouched zero Rect when no child contributed, means
        // nothing clickable.
        if (unitedBounds.isEmpty()) {
            return null;
        }

        if (unitedBounds.left < layoutInfo.bounds.left) {
            unitedBounds.left = layoutInfo.bounds.left;
        }
        if (unitedBounds.top < layoutInfo.bounds.top) {
            unitedBounds.top = layoutInfo.bounds.top;
        }
        if (unitedBounds.right > layoutInfo.bounds.right) {
            unitedBounds.right = layoutInfo.bounds.right;
        }
        if (unitedBounds.bottom > layoutInfo.bounds.bottom) {
            unitedBounds.bottom = layoutInfo.bounds.bottom;
        }

        return unitedBounds;
    }

    /**
     * Checks the view's real child count, not the filtered one; a group whose children were all
     * dropped is handled in buildLayoutInfo by returning null.
     */
    private static boolean shouldRemoveViewGroup(ViewGroup vg) {
        if (vg == null) {
            return false;
        }
        boolean remove = vg.getChildCount() == 0 &&
                !vg.isClickable() &&
                !vg.isFocusable() &&
                !vg.isLongClickable();

        if (remove) {
            CreatorLogger.logMessage(TAG + " shouldRemoveViewGroup : " + vg.toString());
        }
        return remove;
    }

    /**
     * Nested-scrolling ScrollViews, and ones without a ScrollView parent, use their own container
     * id. A ScrollView inside another ScrollView also uses its own container id, unless its first
     * child is a ScrollView; then that child's node id is used.
     */
    private static String getScrollInfo(ViewGroup currScroll) {
        String scrollId = null;
        if (currScroll.isNestedScrollingEnabled()) {
            scrollId = ViewInspector.getScrollContainerId(currScroll);
        } else if (currScroll.getParent() instanceof ScrollView) {
            if (!(currScroll.getChildAt(0) instanceof ScrollView)) {
                return ViewInspector.getScrollContainerId(currScroll);
            }
            return ViewInspector.getNodeId(currScroll.getChildAt(0));
        } else {
            scrollId = ViewInspector.getScrollContainerId(currScroll);
        }
        return scrollId;
    }

    /**
     * A HorizontalScrollView always counts, and inside a ScrollView it also records its container
     * id. A GridView counts when it can currently scroll left or right. A RecyclerView is asked
     * through reflection for getLayoutManager().canScrollHorizontally(), which covers the support
     * and androidx classes without a compile-time reference; a null layout manager gives false.
     */
    private static boolean isHorizontallyScrollable(ViewGroup currentViewGroup, String className, LayoutNode layoutInfo) {
        if (currentViewGroup instanceof HorizontalScrollView) {
            if (currentViewGroup.getParent() instanceof ScrollView) {
                layoutInfo.scrollContainerId = ViewInspector.getScrollContainerId(currentViewGroup);
            }
            return true;
            //看当前的页面是否是可水平滚动的
        } else if (currentViewGroup instanceof GridView) {
            GridView currentViewGridView = (GridView) currentViewGroup;
            return currentViewGridView.canScrollHorizontally(-1) || currentViewGridView.canScrollHorizontally(1);
        } else if (isRecyclerView(currentViewGroup.getClass())) {
            Class<?> recyclerViewClass;
            try {
                recyclerViewClass = currentViewGroup.getClass();
                Method getLayoutManager = recyclerViewClass.getMethod("getLayoutManager");
                Object layoutManager = getLayoutManager.invoke(currentViewGroup);
                if (layoutManager == null) {
                    return false;
                }
                Method canScrollHorizontally = layoutManager.getClass().getMethod("canScrollHorizontally");
                canScrollHorizontally.setAccessible(true);
                Object returnedCanScrollHorizontally = canScrollHorizontally.invoke(layoutManager);
                // The reflected result is turned into a boolean through its text, so only a true
                // value gives true.
                boolean result = Boolean.parseBoolean(String.valueOf(returnedCanScrollHorizontally));
                return result;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            // Reached only when reflection fails: the node is marked as a RecyclerView and false
            // is returned.
            layoutInfo.isRecyclerview = true;
        }
        return false;
    }

    /**
     * Posting to the main looper keeps the WebView calls on the UI thread and defers them instead
     * of running them inside this call.
     */
    private static void fetchWebViewHierarchy(LayoutNode layoutInfo, WebView currentWebView, Hierarchy hierarchy, MasterManager.ResultListener finishListener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new EvaluateTask(currentWebView, layoutInfo, finishListener, hierarchy));
    }

    private static String getHintText(View currentView) {
        if (currentView instanceof TextView) {
            if(((TextView) currentView).getHint() == null) {
                return null;
            }
            return ((TextView) currentView).getHint().toString();
        }
        return null;
    }

    /**
     * Returns the ColorFilter's toString text, not a color; null when there is no background or no
     * filter.
     */
    private static String getBackgroundColorFilter(View currentView) {
        if (currentView != null) {
            if(currentView.getBackground() == null) {
                return null;
            }
            if(currentView.getBackground().getColorFilter() == null) {
                return null;
            }
            return currentView.getBackground().getColorFilter().toString();
        } else {
            return null;
        }
    }

    private static boolean isRadioChecked(View currentView) {
        if (currentView instanceof RadioButton) {
            return ((RadioButton) currentView).isChecked();
        } else {
            return false;
        }
    }

    ////Background Color
    private static RGBA getBackgroundColor(View currentView) {
        Drawable drawable = currentView.getBackground();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            return new RGBA(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        }
        return null;
    }

    /**
     * Packs a ColorDrawable's channels into a Rect as left = red, top = green, right = blue and
     * bottom = alpha.
     */
    private static Rect getBackgroundRect(View currentView, String attribute) {
        Drawable drawable = currentView.getBackground();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            return new Rect(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        } else
            return null;
    }

    //Return Label for element
    private static String getLabelForId(View currentView) {
        // Returns the id of the view this one labels as decimal text, or null when it labels none.
        if (currentView.getLabelFor() != View.NO_ID) {
            return String.valueOf(currentView.getLabelFor());
        } else {
            return null;
        }
    }

    ////Return Text Value
    private static String getTextValue(View currentView) {
        if (currentView instanceof TextView) {
            // String.valueOf turns a null text into the text "null" rather than null.
            return String.valueOf(((TextView) currentView).getText());
        } else {
            return null;
        }
    }

    private static String getTagString(View currentView) {
        // Only String tags are reported; a tag of any other type gives null.
        Object tag = currentView.getTag();
        if(tag == null) {
            return null;
        }
        try {
            if (!(tag instanceof String)) {
                return null;
            }
            return tag.toString();
        } catch (Exception exception) {
            return null;
        }
    }

    private static String createHierarchyId() {
        // A fixed prefix, a random UUID, a hyphen and a second random UUID, so the id differs on
        // every capture, even for the same view.
        return "AcmeAuthHierarchy" +
                UUID.randomUUID() +
                "-" +
                UUID.randomUUID();
    }

    // Drops siblings covered by a sibling that comes later in the list
    private static void filterOverlapping(final List<LayoutNode> childrenViews) {
        // Walks down from the last, highest sibling. Removals shrink the list, so i is pulled back
        // to the last index, and the walk stops when nothing is left below it.
        for (int i = childrenViews.size() - 1; i > 0; --i) {
            int lastIndex = childrenViews.size() - 1;
            i = i > lastIndex ? lastIndex : i;

            if (i == 0) {
                break;
            }
            LayoutNode topSibling = childrenViews.get(i);

            for (int j = i - 1; j >= 0; --j) {
                LayoutNode sibling = childrenViews.get(j);

                // A non-clickable top sibling whose bounds cover a lower sibling is removed
                // itself, and its comparisons end.
                if(topSibling.clickableBounds == null) {
                    if (topSibling.bounds.contains(sibling.bounds)) {
                        childrenViews.remove(topSibling);
                        break;
                    }
                } else {
                    // A clickable top sibling removes each lower sibling whose bounds or clickable
                    // area lie inside its own clickable area. Example: a clickable overlay at
                    // (0,0,1080,2340) removes a button at (100,200,300,260) below it.
                    if (topSibling.clickableBounds.contains(sibling.bounds)
                            || (sibling.clickableBounds != null && topSibling.clickableBounds.contains(sibling.clickableBounds))) {
                        CreatorLogger.logMessage(TAG + "filterOverlapping Removing Sibling :" + sibling.nodeId + " - " + sibling.bounds + ": by :" + topSibling.nodeId + " - " + topSibling.bounds);
                        childrenViews.remove(sibling);
                    }
                }
            }
        }
    }

    private synchronized static boolean isOffScreen(Rect bounds, int width, int height) {
        // Off-screen means ending at or left of x = 5, starting at or past the right or bottom
        // edge, or ending at or above the top. On a 1080 x 2340 screen, (1100,0,1300,100) and
        // (0,-200,100,0) are both off-screen.
        return (bounds.right <= 5 || bounds.left >= width || bounds.top >= height || bounds.bottom <= 0);
    }

    private static void sortByElevation(List<LayoutNode> childLayoutInfoList) {
        Collections.sort(childLayoutInfoList, new Comparator<LayoutNode>() {
            @Override
            public int compare(LayoutNode o1, LayoutNode o2) {
                if (o1 == null || o2 == null ||  o1.elevation == -1 || o2.elevation == -1) {
                    return -1;
                } else {
                    // Compares getZ() values, so lower siblings sort first.
                    return Float.compare(o1.elevation, o2.elevation);
                }
            }
        });
    }

    private static boolean shouldKeepLeaf(View currentView) {
        // A view that is not a group is kept when it shows text or an image, is clickable,
        // focusable or long-clickable, or has a non-transparent solid color background.
        return currentView instanceof TextView ||
                currentView instanceof ImageView ||
                currentView.isClickable() ||
                currentView.isFocusable() ||
                currentView.isLongClickable() ||
                !isTransparent(currentView);

    }

    private static boolean isTransparent(View currentView) {
        // Only a ColorDrawable background can count as visible; no background or any other
        // drawable counts as transparent, as does the all-zero color.
        if(currentView == null) {
            return true;
        }
        RGBA backgroundColor = getBackgroundColor(currentView);
        if (backgroundColor == null) {
            return true;
        }
        return backgroundColor.r == 0 && backgroundColor.g == 0 && backgroundColor.b == 0 && backgroundColor.a == 0;
    }

    private static boolean shouldExclude(View currentView, Rect bounds, int width, int height) {
        // Drops views that are invisible, gone or fully transparent, and views whose class is
        // under the package prefix isAuiView checks. It then drops empty non-interactive groups,
        // zero-size bounds and off-screen bounds.
        if(currentView.getAlpha() <= 0 || currentView.getVisibility() != View.VISIBLE || isAuiView(currentView)) {
            return true;
        }
        if(currentView instanceof ViewGroup && shouldRemoveViewGroup((ViewGroup) currentView)) {
            return true;
        } else if(bounds.width() == 0 || bounds.height() == 0) {
            return true;
        } else {
            return isOffScreen(bounds, width, height);
        }
    }

    private static boolean isAuiView(View currentView) {
        if(currentView == null) {
            return false;
        }
        final String canonicalName = currentView.getClass().getCanonicalName();
        return canonicalName != null && canonicalName.startsWith("is.leap.android.aui");
    }

    public static String captureScreenshotBase64(Activity currentActivity, int quality, boolean resize) {
        // Returns null when there is no activity, when the window capture throws or yields
        // nothing, or when closing the stream fails. quality goes straight to Bitmap.compress for
        // JPEG, and the bytes are encoded as Base64 without line breaks.
        if(currentActivity == null) {
            return null;
        }
        Bitmap screenBitMap = null;
        try {
            screenBitMap = ScreenshotCapture.captureWindow(currentActivity);
        } catch (Exception exception) {
            CreatorLogger.log(TAG + "fetchScreenShotForCurrentWindow() : " + exception.getMessage());
        }

        if(screenBitMap == null) {
            return null;
        }

        if(resize) {
            screenBitMap = scaleBitmap(screenBitMap);
        }

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        screenBitMap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream);

        try {

            byteArrayBitmapStream.flush();
            byteArrayBitmapStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The compressed bytes are already in the stream, so recycling here does not affect
            // the encoded result.
            screenBitMap.recycle();
        }
        return Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap scaleBitmap(Bitmap bitmap) {
        // Caps the longer side at 1024 px and keeps the aspect ratio, truncating the other side; a
        // square bitmap takes the height branch. A 1080 x 2340 bitmap becomes 472 x 1024 (1080 /
        // 2340 * 1024 = 472.6), and a 2340 x 1080 one becomes 1024 x 472. Bitmaps already within
        // the cap, and any failure, return the input unchanged.
        try {
            if (bitmap.getHeight() >= bitmap.getWidth()) {
                if (bitmap.getHeight() <= 1024) {
                    // if image height is already smaller than the required height
                    return bitmap;
                } else {
                    double aspectRatio = (bitmap.getWidth() / (double) bitmap.getHeight());
                    int targetWidth = (int) (1024 * aspectRatio);
                    return Bitmap.createScaledBitmap(bitmap, targetWidth, 1024, false);
                }
            } else {
                if (bitmap.getWidth() <= 1024) {
                    // if image width is already smaller than the required width
                    return bitmap;
                } else {
                    double aspectRatio = (bitmap.getHeight() / (double) bitmap.getWidth());
                    int targetHeight = (int) (1024 * aspectRatio);
                    return Bitmap.createScaledBitmap(bitmap, 1024, targetHeight, false);
                }
            }
        } catch (Exception exception) {
            return bitmap;
        }
    }
}
