/*
 * Builds a tree of Layout records that describes an Android view hierarchy, together with screen
 * metadata, and hands it to a FinishListener as a uuid-keyed layout map and as JSON. The entry
 * points create a Hierarchy, reset the shared flags and walk the views recursively through
 * getViewHierarchy, which registers each visited node in the map and recurses into ViewGroup
 * children. Flutter views and WebViews are filled in later: a Flutter listener or injected
 * JavaScript supplies their subtrees, and the static counters flutterCount and webCount track them
 * while they are pending. The listener fires from whichever finishes last, the native walk or a
 * callback, once isNativeFinished is set and both counters are zero, so these statics are shared
 * across calls and callbacks.
 */
package is.leap.android.fetch.hierarchy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import is.leap.android.fetch.hierarchy.flutter.model.HierarchyRequestData;
import is.leap.android.fetch.hierarchy.model.Hierarchy;
import is.leap.android.fetch.hierarchy.model.Layout;
import is.leap.android.fetch.hierarchy.model.RGBA;
import is.leap.android.fetch.hierarchy.model.ViewPort;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods for fetching the hierarchy layout
 */
public class HierarchyUtils {

    public static final int MAX_LENGTH = 1024;

    /**
     * Number of WebView DOM fetches started but not yet answered. It is raised before the
     * JavaScript is posted and lowered in the result callback, so completion waits for each
     * pending page.
     */
    public static int webCount = 0;
    /**
     * Supplies Flutter subtrees; while it is null, Flutter views are walked like any other view
     * instead of being handed off.
     */
    private static FlutterListener flutterListener;
    /**
     * Number of Flutter subtree requests still waiting for their callback; the listener fires only
     * once this is back to zero.
     */
    public static int flutterCount = 0;
    /**
     * Set once the synchronous native walk has produced a root layout, so asynchronous callbacks
     * cannot fire the listener while the walk may still add pending work. It is reset to false
     * right after the listener fires.
     */
    public static boolean isNativeFinished = false;
    /**
     * Set during a walk if any visited view is React Native; the entry points copy it onto the
     * root layout when the walk returns.
     */
    public static boolean isScreenReactNativeFound = false;


    /**
     * Works like getHierarchy, but takes the screen size from the caller instead of measuring it
     * and never filters out off-screen children.
     */
    public static void getHierarchyForFlutter(final View view,
                                              @Nullable FinishListener listener,
                                              Activity activity,
                                              String clientPackageName,
                                              String sdkVersion,
                                              boolean isShouldFetchWeb,
                                              int screenWidth,
                                              int screenHeight
    ) {
        // A null root returns without calling the listener, so nothing waiting on onFinish is
        // notified.
        if (view == null) {
            return;
        }

        // Check if the root element is of immersive mode
        boolean isImmersiveAndIsRootAndDecorSame = AppUtils.isImmersiveModeAndIsRootViewAndDecorViewSame(activity,view);

        //Evaluated hierarchy
        Hierarchy hierarchy = new Hierarchy(screenHeight,
                screenWidth,
                AppUtils.getDeviceType(activity),
                getViewPort(activity, screenHeight, screenWidth),
                SnapshotUtils.getActivityName(activity),
                clientPackageName,
                sdkVersion);

        // Layout Key/Value
        Map<String, Layout> layoutMap = new HashMap<>();
        // Cleared before the walk because the flag is static and would otherwise carry over from
        // an earlier screen.
        isScreenReactNativeFound = false;
        Layout resultLayout = getViewHierarchy(
                clientPackageName,
                view,
                0,
                screenWidth,
                screenHeight,
                false,
                listener,
                null,
                hierarchy,
                layoutMap,
                0f,
                isImmersiveAndIsRootAndDecorSame,
                isShouldFetchWeb);

        if (resultLayout != null) {
            // Marked before the check so that a Flutter or web callback arriving later can see the
            // walk is done; if nothing is pending, the listener fires right here instead.
            isNativeFinished = true;
            resultLayout.isScreenReactNative = isScreenReactNativeFound;
            hierarchy.setLayout(resultLayout);
            // True right away when the walk started no Flutter or web fetch, or when each one has
            // already answered.
            if(isNativeFinished && webCount==0 && flutterCount == 0){
                if(listener != null){
                    listener.onLayoutFinish(layoutMap);
                    listener.onFinish(hierarchy.toJSON());
                }
                // Reset so that a late callback that brings a counter to zero cannot fire the
                // listener a second time for this hierarchy.
                isNativeFinished = false;
            }
        }
    }

    /**
     * Converts View to Layout JSON
     * @param nativeView native view to convert
     * @param requestData request parameters
     * @return the layout as JSON
     */
    public static JSONObject getNativeHierarchyForFlutter(final View nativeView,
                                                          HierarchyRequestData requestData
    ) {
        // Converts the subtree under nativeView using the parameters carried in requestData, and
        // restarts the node index at 0; a JSON serialisation failure is rethrown unchecked.
        try {
            return getViewHierarchy(requestData.getClientPackageName(),
                    nativeView,
                    0,
                    requestData.getScreenWidth(),
                    requestData.getScreenHeight(),
                    requestData.isFilterElementsOutsideViewPort(),
                    requestData.getFinishListener(),
                    requestData.getParentUUID(),
                    requestData.getHierarchy(),
                    requestData.getLayoutMap(),
                    requestData.getParentZIndex(),
                    requestData.isImmersiveAndIsRootAndDecorSame(),
                    requestData.isShouldFetchWeb()
                ).toJSON();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Function for getting the view hierarchy by using {@link View}
     */
    public static void getHierarchy(final View view, @Nullable FinishListener listener,
                                    boolean filterElementsOutsideViewPort, Activity activity, String clientPackageName, String sdkVersion,
                                    boolean isShouldFetchWeb
                                    ) {
        // A null root returns without calling the listener, so nothing waiting on onFinish is
        // notified.
        if (view == null) {
            return;
        }

        // Check if the root element is of immersive mode
        boolean isImmersiveAndIsRootAndDecorSame = AppUtils.isImmersiveModeAndIsRootViewAndDecorViewSame(activity,view);

        // The screen size is measured against the activity and root view, and the immersive flag
        // decides how. The same flag is passed down so that child bounds are computed the same
        // way.
        int height = AppUtils.getScreenHeight(activity, view, isImmersiveAndIsRootAndDecorSame);
        int width = AppUtils.getScreenWidth(activity, view, isImmersiveAndIsRootAndDecorSame);

        //Evaluated hierarchy
        Hierarchy hierarchy = new Hierarchy(height,
                width,
                AppUtils.getDeviceType(activity),
                getViewPort(activity, height, width),
                SnapshotUtils.getActivityName(activity),
                clientPackageName,
                sdkVersion);

        // Layout Key/Value
        Map<String, Layout> layoutMap = new HashMap<>();
        isScreenReactNativeFound = false;
        Layout resultLayout = getViewHierarchy(
                clientPackageName,
                view,
                0,
                width,
                height,
                filterElementsOutsideViewPort,
                listener,
                null,
                hierarchy,
                layoutMap,
                0f,
                isImmersiveAndIsRootAndDecorSame,
                isShouldFetchWeb);

        // Uses the same completion handshake as getHierarchyForFlutter: mark the walk finished,
        // then fire only if no Flutter or web fetch is pending.
        if (resultLayout != null) {
            isNativeFinished = true;
            resultLayout.isScreenReactNative = isScreenReactNativeFound;
            hierarchy.setLayout(resultLayout);
            if(isNativeFinished && webCount==0 && flutterCount == 0){
                if(listener != null){
                    listener.onLayoutFinish(layoutMap);
                    listener.onFinish(hierarchy.toJSON());
                }
                isNativeFinished = false;
            }
        }
    }

    /**
     * Converts the pixel screen size into a viewport in dp. The int casts truncate, so a converted
     * 392.7 becomes 392.
     */
    private static ViewPort getViewPort(Context context , int height, int width) {
        int viewPortHeight = (int) AppUtils.convertPixelsToDp(height, context);
        int viewPortWidth = (int) AppUtils.convertPixelsToDp(width, context);
        return new ViewPort(viewPortWidth, viewPortHeight);
    }

    /**
     * Fetch the view alpha value
     */
    private static int fetchViewAlpha(View view) {
        // Alpha is read only from a plain ColorDrawable background. A null view, a missing
        // background or any other drawable type gives 0. A background colour of 0x80FF0000 gives
        // 128.
        if (view == null) {
            return 0;
        }
        Drawable bgDrawable = view.getBackground();
        if(bgDrawable == null) {
            return 0;
        }
        // Checking if view has background color
        if (bgDrawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) bgDrawable).getColor();
            return Color.alpha(color);
        }
        return 0;
    }

    /**
     * Get the basic layout data
     */
    public static Layout getBasicLayoutData(final View view,
                                               String clientPackageName,
                                               int width, String parentUUID,
                                               Map<String, Layout> layoutMap,
                                               int nodeIndex,
                                               float parentZIndex,
                                               boolean isImmersiveAndIsRootAndDecorSame) {
        // Fills the same per-view fields as getViewHierarchy, but does not recurse, start Flutter
        // or web fetches, or set group and scroll details. The layout is still registered in
        // layoutMap and can still set the shared React Native flag.
        if (view == null) {
            return null;
        }
        Layout layoutInfo = new Layout();
        String viewClazzName = SnapshotUtils.fetchClazzName(view);
        // View Bounds
        Rect bounds = getRectForView(view, width, isImmersiveAndIsRootAndDecorSame);
        layoutInfo.bounds = bounds;
        layoutInfo.locationXOnScreen = bounds.left;
        layoutInfo.locationYOnScreen = bounds.top;
        // Id
        String id = SnapshotUtils.fetchId(view);
        // An empty id leaves the layout's id unset rather than storing an empty string.
        if (id != null && !id.isEmpty()) {
            layoutInfo.id = id;
        }
        layoutInfo.resPkgName = SnapshotUtils.fetchResourcePkgName(view, clientPackageName);
        layoutInfo.uuid = AppUtils.fetchUUID();
        layoutInfo.parentUUID = parentUUID;
        // Registered before the remaining fields are filled; the map and the caller hold the same
        // object, so later assignments show up in both.
        layoutMap.put(layoutInfo.uuid, layoutInfo);
        // Held weakly so that the stored layout does not keep the view alive after it is detached.
        layoutInfo.view = new WeakReference<>(view);
        layoutInfo.tag = ViewProperties.fetchTag(view);
        layoutInfo.contentDescription = ViewProperties.getContentDescription(view);
        layoutInfo.text = ViewProperties.fetchText(view);
        layoutInfo.clazz = viewClazzName;
        // Package Name
        String packaze = SnapshotUtils.fetchPackageName(view);
        if (packaze != null && !packaze.isEmpty()) {
            layoutInfo.packaze = packaze;
        }
        // Alpha
        layoutInfo.alpha = fetchViewAlpha(view);
        // Accessibility Label
        layoutInfo.accessibilityLabel = ViewProperties.fetchLabel(view);
        // Background Color
        RGBA rgba = ViewProperties.fetchBGColor(view);
        layoutInfo.rgba = rgba!=null?rgba.toRect():null;
        // Selected, Scroll Container, Focused, Focusable, Enabled, Checked, Activated, Visibility
        layoutInfo.isSelected = view.isSelected();
        layoutInfo.isScrollContainer = view.isScrollContainer();
        layoutInfo.isFocused = view.isFocused();
        layoutInfo.isFocusable = view.isFocusable();
        layoutInfo.isEnabled = view.isEnabled();
        layoutInfo.isClickable = view.isClickable();
        layoutInfo.isLongClickable = view.isLongClickable();
        layoutInfo.isChecked = ViewProperties.isChecked(view);
        layoutInfo.isActivated = view.isActivated();
        layoutInfo.visibility = view.getVisibility();
        layoutInfo.tint = ViewProperties.getTint(view);
        layoutInfo.hint = ViewProperties.getHint(view);

        // ZIndex
        float viewZIndex = view.getZ();
        // Negative elevations count as 0 before the parent's accumulated z is added, so z never
        // falls going down the tree. A child at -2 under a parent at 4 gets 4, and a child at 3
        // gets 7.
        if(viewZIndex <0.0){
            viewZIndex = 0f;
        }
        viewZIndex = parentZIndex + viewZIndex;
        layoutInfo.zIndex = viewZIndex;
        // Is Editable
        layoutInfo.isEditable = ViewProperties.getIsEditText(view);
        layoutInfo.isTextView = ViewProperties.isTextView(view);
        layoutInfo.isImageView = ViewProperties.isImageView(view);
        layoutInfo.isFlutterView = ViewProperties.isFlutterView(view.getClass());
        layoutInfo.isHorizontallyScrollable = canOnlyHorizontallyScroll(view);
        layoutInfo.isVerticallyScrollable = canViewVerticallyScroll(view);
        layoutInfo.importantForAccessibility = ViewCompat.getImportantForAccessibility(view);
        layoutInfo.importantForAccessibilityStr = ViewProperties.getImportantForAccessibilityStr(view);
        boolean isScreenReactNative = SnapshotUtils.isViewOfTypeReactNative(view);
        layoutInfo.isScreenReactNative = isScreenReactNative;
        // This only ever turns the shared flag on; the entry points turn it off before each walk.
        if(!isScreenReactNativeFound && isScreenReactNative){
            isScreenReactNativeFound=true;
        }
        // For children this is their position in the parent, which counts siblings that were
        // filtered out.
        layoutInfo.nodeIndex = nodeIndex;
        if (view instanceof WebView) {
            layoutInfo.scale = ((WebView) view).getScale();
        }
        return layoutInfo;

    }

    /**
     * Recursive method that goes through {@link View} to create a {@link Hierarchy} model
     *
     * @param view                          View to apply recursive strategy
     * @param nodeIndex                     Node Index
     * @param width                         Screen width
     * @param height                        Screen height
     * @param listener                      finish-listener
     * @param parentUUID                    Parent UUID
     * @param hierarchy                     Hierarchy
     * @param layoutMap                     Layout map
     * @param parentZIndex                  Parent z-index
     * @param isImmersiveAndIsRootAndDecorSame isImmersiveAndIsRootAndDecorSame flag
     * @return View as {@link Layout}
     */
    private static Layout getViewHierarchy(String clientPackageName,
                                           final View view, int nodeIndex,
                                           int width, int height,
                                           boolean filterElementsOutsideViewPort,
                                           @Nullable FinishListener listener,
                                           String parentUUID,
                                           Hierarchy hierarchy,
                                           Map<String, Layout> layoutMap,
                                           float parentZIndex,
                                           boolean isImmersiveAndIsRootAndDecorSame,
                                           boolean isShouldFetchWeb) {
        // A null child yields null, and the parent adds that null to its children list as it is.
        if (view == null) {
            return null;
        }
        String viewClazzName = SnapshotUtils.fetchClazzName(view);
        Layout layoutInfo = new Layout();
        // View Bounds
        Rect bounds = getRectForView(view, width, isImmersiveAndIsRootAndDecorSame);
        layoutInfo.bounds = bounds;
        layoutInfo.locationXOnScreen = bounds.left;
        layoutInfo.locationYOnScreen = bounds.top;
        // Id
        String id = SnapshotUtils.fetchId(view);
        if (id != null && !id.isEmpty()) {
            layoutInfo.id = id;
        }
        layoutInfo.resPkgName = SnapshotUtils.fetchResourcePkgName(view, clientPackageName);
        layoutInfo.uuid = AppUtils.fetchUUID();
        layoutInfo.parentUUID = parentUUID;
        // Each visited view gets a fresh uuid here, and this map is what onLayoutFinish receives
        // once everything is done.
        layoutMap.put(layoutInfo.uuid, layoutInfo);
        // Weak Reference
        layoutInfo.view = new WeakReference<>(view);
        // Tag
        layoutInfo.tag = ViewProperties.fetchTag(view);
        // Content description
        layoutInfo.contentDescription = ViewProperties.getContentDescription(view);
        // Text
        layoutInfo.text = ViewProperties.fetchText(view);
        // Class
        layoutInfo.clazz = viewClazzName;
        // Package Name
        String packaze = SnapshotUtils.fetchPackageName(view);
        if (packaze != null && !packaze.isEmpty()) {
            layoutInfo.packaze = packaze;
        }
        // Alpha
        layoutInfo.alpha = fetchViewAlpha(view);
        // Accessibility Label
        layoutInfo.accessibilityLabel = ViewProperties.fetchLabel(view);
        // Background Color
        RGBA rgba = ViewProperties.fetchBGColor(view);
        layoutInfo.rgba = rgba!=null?rgba.toRect():null;
        // Selected, Scroll Container, Focused, Focusable, Enabled, Checked, Activated, Visibility
        layoutInfo.isSelected = view.isSelected();
        layoutInfo.isScrollContainer = view.isScrollContainer();
        layoutInfo.isFocused = view.isFocused();
        layoutInfo.isFocusable = view.isFocusable();
        layoutInfo.isEnabled = view.isEnabled();
        layoutInfo.isClickable = view.isClickable();
        layoutInfo.isLongClickable = view.isLongClickable();
        layoutInfo.isChecked = ViewProperties.isChecked(view);
        layoutInfo.isActivated = view.isActivated();
        layoutInfo.visibility = view.getVisibility();
        layoutInfo.tint = ViewProperties.getTint(view);
        layoutInfo.hint = ViewProperties.getHint(view);

        // ZIndex
        float viewZIndex = view.getZ();
        // Clamped and accumulated as in getBasicLayoutData; children receive this sum as their
        // parent z-index.
        if(viewZIndex <0.0){
            viewZIndex = 0f;
        }
        viewZIndex = parentZIndex + viewZIndex;
        layoutInfo.zIndex = viewZIndex;
        // Is Editable
        layoutInfo.isEditable = ViewProperties.getIsEditText(view);
        layoutInfo.isTextView = ViewProperties.isTextView(view);
        layoutInfo.isImageView = ViewProperties.isImageView(view);
        layoutInfo.isFlutterView = ViewProperties.isFlutterView(view.getClass());
        layoutInfo.isHorizontallyScrollable = canOnlyHorizontallyScroll(view);
        layoutInfo.isVerticallyScrollable = canViewVerticallyScroll(view);
        layoutInfo.importantForAccessibility = ViewCompat.getImportantForAccessibility(view);
        layoutInfo.importantForAccessibilityStr = ViewProperties.getImportantForAccessibilityStr(view);
        boolean isScreenReactNative = SnapshotUtils.isViewOfTypeReactNative(view);
        layoutInfo.isScreenReactNative = isScreenReactNative;
        if(!isScreenReactNativeFound && isScreenReactNative){
            isScreenReactNativeFound=true;
        }
        layoutInfo.nodeIndex = nodeIndex;
        if (view instanceof WebView) {
            layoutInfo.scale = ((WebView) view).getScale();
        }
        // A Flutter view is handed off only when a listener is set. Its children are not walked
        // here, and the layout is returned at once; its Flutter subtree is added when the callback
        // runs.
        if(layoutInfo.isFlutterView && flutterListener != null){
            // Counted before the request is made, so a completion check elsewhere cannot fire
            // between the request and its callback.
            flutterCount++;
            // The request repeats this call's own arguments, so parentUUID and parentZIndex belong
            // to this view's parent, not to this view.
            HierarchyRequestData data = new HierarchyRequestData(
                    clientPackageName,
                    nodeIndex,
                    width,
                    height,
                    filterElementsOutsideViewPort,
                    listener,
                    parentUUID,
                    hierarchy,
                    layoutMap,
                    parentZIndex,
                    isImmersiveAndIsRootAndDecorSame,
                    isShouldFetchWeb
            );
            flutterListener.getFlutterHierarchy(data, flutterHierarchyJson -> {
                // Lowered first so that the check below treats this request as done even when its
                // JSON fails to parse.
                flutterCount--;
                try {
                    JSONObject flutterHierarchy = new JSONObject(flutterHierarchyJson);
                    // The Flutter subtree is attached under this view's uuid. On a parse error
                    // nothing is added and only a debug log line is written.
                    Layout flutterLayout = Layout.getFlutterHierarchyLayout(flutterHierarchy, layoutInfo.uuid);
                    layoutInfo.children.add(flutterLayout);
                } catch (JSONException e) {
                    Log.d("HierarchyUtils", "isFlutterView: exception: "+e.getMessage());
                }
                // Fires only if the native walk has finished and no Flutter or web fetch is still
                // pending, so whichever callback answers last delivers the result.
                if(isNativeFinished && webCount==0 && flutterCount == 0){
                    if(listener != null){
                        listener.onLayoutFinish(layoutMap);
                        listener.onFinish(hierarchy.toJSON());
                    }
                    isNativeFinished = false;
                }
            });
            return layoutInfo;
        } else if (view instanceof ViewGroup && ComposeViewFinder.isComposeView(view)) {
            // Compose hosts are filled in by ComposeViewFinder instead of child iteration.
            layoutInfo.isViewGroup = true;
            // Compose hosts also skip the WebView, scroll parent, horizontal scroll and
            // RecyclerView checks that ordinary groups get below.
            ComposeViewFinder.fillComposeLayout(view, layoutInfo);
        } else if (view instanceof ViewGroup) {
            layoutInfo.isViewGroup = true;
            ViewGroup viewGroup = (ViewGroup) view;
            int childrenCount = viewGroup.getChildCount();
            if (childrenCount != 0) {
                // The child count is re-read on each pass. i is passed as the child's node index,
                // so with children 0, 1 and 2 and child 1 off-screen, the kept layouts carry
                // indexes 0 and 2.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    // Each child's own rect is tested against the screen only when filtering is
                    // requested; otherwise every child is walked.
                    if (!filterElementsOutsideViewPort || insideVisibleWindow(getRectForView(viewGroup.getChildAt(i),
                            width, isImmersiveAndIsRootAndDecorSame), width, height)) {
                        Layout subLayout = getViewHierarchy(clientPackageName, viewGroup.getChildAt(i), i,
                                width, height, filterElementsOutsideViewPort,
                                listener, layoutInfo.uuid, hierarchy, layoutMap,
                                layoutInfo.zIndex,isImmersiveAndIsRootAndDecorSame, isShouldFetchWeb);
                        layoutInfo.children.add(subLayout);
                    }
                }
            }
            // A WebView still has its native children walked above. Its DOM is fetched separately
            // and stored as text in webChildren only when web fetching is enabled.
            if(viewGroup instanceof WebView || ViewProperties.isWebView(viewGroup.getClass())){
                WebView webView = (WebView) viewGroup;
                layoutInfo.isWebview = true;
                if(isShouldFetchWeb){
                    // Raised here, before the posted fetch runs, so the entry point's completion
                    // check sees this page as pending.
                    webCount++;
                    evaluateJavascript(layoutInfo, webView, hierarchy, layoutMap, listener);
                }
            }
            // Scroll Parent Id
            if (viewGroup instanceof ScrollView) {
                // For a ScrollView the scroll parent id comes from ViewProperties.
                layoutInfo.scrollParentId = ViewProperties.getScrollParentId(viewGroup);
            }
            // A NestedScrollView uses its own id as its scroll parent id, and only when that id is
            // non-empty.
            if(viewGroup instanceof NestedScrollView){
                String viewGroupId = SnapshotUtils.fetchId(viewGroup);
                if (viewGroupId != null && !viewGroupId.isEmpty()) {
                    layoutInfo.scrollParentId = viewGroupId;
                }
            }
            boolean isHorizontalScroll = ViewProperties.canViewHorizontallyScroll(viewGroup, viewClazzName, layoutInfo);
            layoutInfo.isHorizontalScrollView = isHorizontalScroll;
            // Check if it is a RecyclerView
            layoutInfo.isRecyclerView = ViewProperties.isViewGroupRecyclerView(viewGroup.getClass());
        }
        return layoutInfo;
    }

    /**
     * Return a {@link Rect} with the view coordinates and dimensions
     *
     * @param view Current View
     * @param width Current Screen Width
     * @param isImmersiveAndIsRootAndDecorSame isImmersiveAndIsRootAndDecorSame flag
     * @return View as a {@link Rect}
     */
    static Rect getRectForView(View view, int width, boolean isImmersiveAndIsRootAndDecorSame) {
        // A null view gives a null rect.
        if (view == null) {
            return null;
        }

        // Fetching the Coordinates of the view
        int[] location = ViewProperties.getViewLocation(view, isImmersiveAndIsRootAndDecorSame);

        int leftCoord = location[0];
        int topCoord = location[1];
        // Right and bottom use the drawn size, so a view 400 pixels wide with scaleX 0.5 spans 200
        // pixels.
        int rightCoord = leftCoord + (int) (view.getWidth() * view.getScaleX());
        int bottomCoord = topCoord + (int) (view.getHeight() * view.getScaleY());

        // A view that straddles the left edge is cut to start at 0, so left -50 and right 150
        // becomes 0 to 150. A view lying wholly to the left keeps its negative left.
        if (leftCoord < 0 && rightCoord > 0) {
            leftCoord = 0;
        }

        // A view that starts on-screen and runs past the right edge is cut at width, so left 900
        // and right 1200 on a 1080-wide screen becomes 900 to 1080. Top and bottom are never
        // clamped.
        if (leftCoord >= 0 && rightCoord > width) {
            rightCoord = width;
        }

        // Fetching the dimensions of the view
        return new Rect(leftCoord, topCoord, rightCoord, bottomCoord);
    }

    /**
     * Check if an element is present in the normal visible window
     * @param rect Rect
     * @param width Screen Width
     * @param height Screen Height
     * @return True if present, otherwise false
     */
    static boolean insideVisibleWindow(Rect rect, int width, int height) {
        // Check if the Rect overlaps the window coordinates
        return (rect.right >= 0 && (rect.left <= width)) && (rect.bottom >= 0 && (rect.top <= height));
    }

    /**
     * True only for views that scroll sideways and not vertically, so a view that scrolls both
     * ways is not flagged horizontal here.
     */
    private static boolean canOnlyHorizontallyScroll(View view) {
        return canViewHorizontallyScroll(view) && !canViewVerticallyScroll(view);
    }

    private static boolean canViewHorizontallyScroll(View view) {
        // A direction counts if the view can move either way from its current position: 1 asks
        // about scrolling right and -1 about scrolling left. A NullPointerException from the check
        // is read as not scrollable.
        try {
            return view != null && (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1));
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * The same test as the horizontal check, with 1 meaning down and -1 meaning up.
     */
    private static boolean canViewVerticallyScroll(View view) {
        try {
            return view != null && (view.canScrollVertically(1) || view.canScrollVertically(-1));
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Evaluates JavaScript in the WebView to fetch its DOM hierarchy
     */
    private static void evaluateJavascript(Layout layoutInfo, WebView webView, Hierarchy hierarchy, Map<String, Layout> layoutMap, @Nullable FinishListener listener) {
        // Posted to the main looper because WebView methods must be called on the UI thread. Even
        // on the main thread, this makes the fetch run only after the current walk returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // This turns JavaScript on for the WebView until the result arrives, then restores the
            // previous setting.
            final boolean wasJavaScriptEnabled = webView.getSettings().getJavaScriptEnabled();
            // JavaScript is forced on so the script can run; the saved setting is used in the
            // callback to switch it back.
            webView.getSettings().setJavaScriptEnabled(true);

            // The WebView's screen position is added to each element's scaled bounds, so DOM
            // rectangles land in the same coordinates as native views.
            int[] leftTopOfWebView = new int[2];
            webView.getLocationOnScreen(leftTopOfWebView);
            int webViewLocationX = leftTopOfWebView[0];
            int webViewLocationY = leftTopOfWebView[1];

            // The script walks the DOM from the html element and returns it as a JSON string. Each
            // node gets a random uuid and its lowercased tag, and script, style and head nodes
            // stop there. Other nodes copy each attribute, their first client rect, that rect
            // scaled and offset as normalised_bounds, innerText (except on html), value and their
            // child nodes. With scale 2.0 and the WebView at y 100, an element top of 30 maps to
            // 160.
            String javascript =
                    "(function (webViewScale, topMargin=0, leftMargin=0) {\n" +
                            "    var fetchClientHierarchy = function(root){\n" +
                            "        var node = {};\n" +
                            "        if(root!==undefined){\n" +
                            "            node.uuid = 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function(c) {\n" +
                            "                var dt = new Date().getTime();\n" +
                            "                var r = (dt + Math.random()*16)%16 | 0;\n" +
                            "                dt = Math.floor(dt/16);\n" +
                            "                return (c=='x' ? r :(r&0x3|0x8)).toString(16);\n" +
                            "            });\n" +
                            "            node.tag = root.tagName.toLowerCase();\n" +
                            "            if(node.tag === 'script' || node.tag === 'style' || node.tag === 'head')\n" +
                            "            return node;\n" +
                            "            var attributeNames = root.getAttributeNames();\n" +
                            "            for(var i=0; i<attributeNames.length; i++){\n" +
                            "                node[attributeNames[i]] = root.getAttribute(attributeNames[i]);\n" +
                            "            }\n" +
                            "            node.bounds = root.getClientRects()[0];\n" +
                            "            if(node.bounds!==undefined){\n" +
                            "               node.normalised_bounds = {};\n" +
                            "               node.normalised_bounds.top = (node.bounds.top*webViewScale) + topMargin;\n" +
                            "               node.normalised_bounds.bottom = (node.bounds.bottom*webViewScale) + topMargin;\n" +
                            "               node.normalised_bounds.left = (node.bounds.left*webViewScale) + leftMargin;\n" +
                            "               node.normalised_bounds.right = (node.bounds.right*webViewScale) + leftMargin;\n" +
                            "            }\n" +
                            "            if(node.tag !== 'html')\n" +
                            "            node.innerText = root.innerText;\n" +
                            "            node.value = root.value;\n" +
                            "            node.children = [];\n" +
                            "            var childs = root.children.length;\n" +
                            "            for(var child=0;child<childs;child++){\n" +
                            "                 node.children.push(fetchClientHierarchy(root.children[child]));\n" +
                            "            }\n" +
                            "        }\n" +
                            "        return node\n" +
                            "    }\n" +
                            "    var layout = fetchClientHierarchy(document.getElementsByTagName('html')[0])\n" +
                            "    return JSON.stringify(layout)\n" +
                            "}(${webViewScale},${topMargin},${leftMargin}));";

            // The placeholders are filled by plain text replacement: topMargin gets the y
            // coordinate and leftMargin the x coordinate.
            javascript = javascript.replace("${webViewScale}", webView.getScale()+"");
            javascript = javascript.replace("${topMargin}", webViewLocationY+"");
            javascript = javascript.replace("${leftMargin}", webViewLocationX+"");

            webView.evaluateJavascript(javascript,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // Counted down first so the completion check below sees this page as
                            // done whatever happens during parsing.
                            webCount--;
                            // JavaScript is switched back off only if it was off before the fetch.
                            if (!wasJavaScriptEnabled) {
                                webView.getSettings().setJavaScriptEnabled(false);
                            }
                            // The callback value is the script's result encoded as JSON. Because
                            // the script returns a string, the value is a quoted JSON string,
                            // which the reader decodes back into the DOM JSON.
                            JsonReader reader = new JsonReader(new StringReader(value));
                            reader.setLenient(true);
                            // Format the webview string
                            String result;
                            try {
                                // A JSON null result, or any token that is not a string, leaves
                                // webChildren unchanged.
                                if (reader.peek() != JsonToken.NULL) {
                                    if (reader.peek() == JsonToken.STRING) {
                                        result = reader.nextString();
                                        layoutInfo.webChildren = result;
                                    }
                                }
                            } catch (IOException e) {
                                // Handle with the default implementation of extracting the html tree
                                String formattedHtmlValue = getFormattedHtmlValue(value);
                                // On a read error the raw value is unescaped by hand instead.
                                layoutInfo.webChildren = formattedHtmlValue;
                            } finally {
                                try {
                                    // A failure while closing also falls back to the
                                    // hand-unescaped value, which overwrites any result already
                                    // decoded.
                                    reader.close();
                                } catch (IOException e) {
                                    // Handle with the default implementation of extracting the html tree
                                    String formattedHtmlValue = getFormattedHtmlValue(value);
                                    layoutInfo.webChildren = formattedHtmlValue;
                                }
                            }
                            // The same shared completion check as the Flutter callback: the last
                            // pending fetch after the native walk fires the listener.
                            if(isNativeFinished && webCount==0 && flutterCount == 0){
                                if(listener != null){
                                    listener.onLayoutFinish(layoutMap);
                                    listener.onFinish(hierarchy.toJSON());
                                }
                                isNativeFinished = false;
                            }
                        }

                        // Undoes JSON string escapes by plain replacement in a fixed order, then
                        // drops any backslash still left. The quotes around the whole value are
                        // kept.
                        private String getFormattedHtmlValue(String value) {
                            value = value.replace("\\u003C", "<");
                            value = value.replace("\\\"", "\"");
                            value = value.replace("\\\\", "\\");
                            value = value.replace("\\\'", "\'");
                            value = value.replace("\\\'", "\'");
                            value = value.replace("\\b", "\b");
                            value = value.replace("\\n", "\n");
                            value = value.replace("\\t", "\t");
                            value = value.replace("\\f", "\f");
                            value = value.replace("\\r", "\r");
                            value = value.replace("\\", "");

                            return value;
                        }
                    });
        });
    }

    /**
     * Replaces the shared Flutter listener for all later walks; null makes later walks treat
     * Flutter views as ordinary views.
     */
    public static void setFlutterListener(FlutterListener flutterListener) {
        HierarchyUtils.flutterListener = flutterListener;
    }

}
