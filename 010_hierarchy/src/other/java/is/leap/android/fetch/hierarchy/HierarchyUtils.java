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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import is.leap.android.fetch.hierarchy.model.Hierarchy;
import is.leap.android.fetch.hierarchy.model.Layout;
import is.leap.android.fetch.hierarchy.model.RGBA;
import is.leap.android.fetch.hierarchy.model.ViewPort;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Hierarchy utils to get the hierarchical information of the application's screen
 */
public class HierarchyUtils {


    public static final int MAX_LENGTH = 1024;

    /**
     * Counts web view evaluations still awaiting their result. It is static, so it is shared by
     * every traversal.
     */
    public static int webCount = 0;

    /**
     * Whichever reaches completion last, the native pass or the final JavaScript callback, calls
     * onFinish and resets this flag.
     */
    public static boolean isNativeFinished = false;

    /**
     * getViewHierarchy sets this flag, from false to true. getHierarchy resets it at the start of
     * each traversal.
     */
    public static boolean isScreenReactNativeFound = false;

    /**
     * Method to start the traversal of views from the root of an activity (from DecorView).
     * Views are recursively iterated in a DFS manner. While traversing, it also collects relevant
     * information and stores it in an object of class {@link Layout}.
     *
     * @param view             current view being traversed
     * @param finishListener   listener that is called when traversal is completed
     * @param activity         current activity being traversed
     * @param clientPackageName client application package name
     */
    public static void getHierarchy(View view, FinishListener finishListener,
                                    final boolean filterElementsOutsideViewPort,
                                    Activity activity,
                                    String clientPackageName,
                                    String sdkVersion,
                                    boolean shouldFetchWeb) {
       // A null root produces no callback at all.
       if(view == null) return;
        isScreenReactNativeFound = false;
        // Immersive mode is decided once for the root, so every node is measured on the same
        // coordinate basis.
        final boolean isImmersiveAndIsRootAndDecorSame = AppUtils.isImmersiveModeAndIsRootViewAndDecorViewSame(activity, view);
        final int screenHeight = AppUtils.getScreenHeight(activity, view, isImmersiveAndIsRootAndDecorSame);
        final int screenWidth =  AppUtils.getScreenWidth(activity, view, isImmersiveAndIsRootAndDecorSame);
        Hierarchy hierarchy = new Hierarchy(screenHeight, screenWidth,
                AppUtils.getDeviceType(activity), getViewPort(activity, screenHeight, screenWidth),
                SnapshotUtils.getActivityName(activity), clientPackageName, sdkVersion);
        Map<String, Layout> layoutMap = new HashMap<>();
        Layout layout = getViewHierarchy(clientPackageName, view, 0, screenWidth, screenHeight, filterElementsOutsideViewPort, finishListener, null, hierarchy, layoutMap, 0f, isImmersiveAndIsRootAndDecorSame, shouldFetchWeb);
        if(layout != null){

            // If a web view is still pending, the final onFinish is left to its callback, while
            // onLayoutFinish is called here once the native pass is complete.
            isNativeFinished = true;
            // A React Native view found anywhere in the tree is reported on the root.
            layout.isScreenReactNative = isScreenReactNativeFound;
            hierarchy.setLayout(layout);
            if(finishListener != null) {
                finishListener.onLayoutFinish(layoutMap);
            }
            if(isNativeFinished && webCount == 0) {
                if(finishListener != null) {
                    finishListener.onFinish(hierarchy.toJSON());
                }
                isNativeFinished = false;
            }
        }
    }

    private static ViewPort getViewPort(Context currentActivity,
                                        final int screenHeight,
                                        final int screenWidth){
        // Casting to int truncates dp values toward zero.
        int heightInDp = (int) AppUtils.convertPixelsToDp(screenHeight, currentActivity);
        int widthInDp = (int) AppUtils.convertPixelsToDp(screenWidth, currentActivity);
        return new ViewPort(widthInDp, heightInDp);
    }


    /**
     * Method to get the alpha value of current view
     *
     * @param view current view being traversed
     * @return alpha of current view
     */
    private static int fetchViewAlpha(View view) {

        // A null view, a missing background and a non-colour drawable all report 0, the same as a
        // fully transparent colour.
        if(view == null) {
            return 0;
        }
        Drawable background = view.getBackground();
        if(background == null) {
            return 0;
        }
        if(background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            return Color.alpha(color);
        }
        return 0;
    }

    /**
     * Method to start the traversal of views from the root or a created mini tree of an activity. It is also called recursively (for view group)
     * Views are recursively iterated in a DFS manner. While traversing, it also collects relevant
     * information and stores it in an object of class {@link Layout}.
     *
     * @param view       current view being traversed
     * @param index      index of current view with respect to it's parent. Set to 0 in case this object is a root of {@link Hierarchy} object.
     * @param screenWidth screen width of device in pixels
     * @param screenHeight screen height of device in pixels
     * @param filterElementsOutsideViewPort If true, skip child views whose bounds lie outside the visible window
     * @param finishListener callback slot after detecting hierarchy
     * @param parentUUID UUID of parent node
     * @param hierarchy hierarchy object to which the current node will be injected
     * @param map map to collect all the nodes in the hierarchy
     * @param parentZ Z index of parent node
     * @param isImmersiveAndIsRootAndDecorSame if current window is in immersive mode and if current view is root view as well as decor view
     */
    private static Layout getViewHierarchy(String clientPackageName, View view, int index, int screenWidth, int screenHeight, boolean filterElementsOutsideViewPort, FinishListener finishListener, String parentUUID, Hierarchy hierarchy, Map<String, Layout> map, float parentZ, boolean isImmersiveAndIsRootAndDecorSame, boolean shouldTraverseWeb) {
        if(view == null)
            return null;
        String className = SnapshotUtils.fetchClazzName(view);
        Layout layout = new Layout();
        // Bounds are clamped only horizontally; see getRectForView.
        Rect rect =  getRectForView(view, screenWidth, isImmersiveAndIsRootAndDecorSame);
        //Snap position in absolute pixels
        layout.bounds = rect;
        layout.locationXOnScreen = rect.left;
        layout.locationYOnScreen = rect.top;
        String id = SnapshotUtils.fetchId(view);
        if(id!=null && !id.isEmpty()){
            layout.id = id;
        }
        layout.resPkgName = SnapshotUtils.fetchResourcePkgName(view, clientPackageName);

        // The node is registered in the map before its children. Each child receives this uuid as
        // its parentUUID.
        layout.uuid = AppUtils.fetchUUID();
        layout.parentUUID = parentUUID;
        map.put(layout.uuid, layout);

        // A weak reference keeps the captured tree from holding views alive after they are
        // detached.
        layout.view = new WeakReference<>(view);

        layout.tag = ViewProperties.fetchTag(view);

        layout.contentDescription = ViewProperties.getContentDescription(view);

        layout.text = ViewProperties.fetchText(view);

        layout.clazz = className;

        String packageName = SnapshotUtils.fetchPackageName(view);
        if(packageName != null && !packageName.isEmpty()){
            layout.packaze = packageName;
        }
        layout.alpha = fetchViewAlpha(view);

        layout.accessibilityLabel = ViewProperties.fetchLabel(view);

        RGBA rgba = ViewProperties.fetchBGColor(view);

        layout.rgba = (rgba != null) ? rgba.toRect() : null;

        layout.isSelected = view.isSelected();

        layout.isScrollContainer = view.isScrollContainer();

        layout.isFocused = view.isFocused();

        layout.isFocusable = view.isFocusable();

        layout.isEnabled = view.isEnabled();

        layout.isClickable = view.isClickable();

        layout.isLongClickable = view.isLongClickable();

        layout.isChecked = ViewProperties.isChecked(view);

        layout.isActivated = view.isActivated();

        layout.visibility = view.getVisibility();

        layout.tint = ViewProperties.getTint(view);

        layout.hint = ViewProperties.getHint(view);

        float z = view.getZ();
        // Negative elevation is clamped to 0, so zIndex never decreases going down the tree. For
        // example, a parent at 4 with a child at -2 gives 4, and with a child at 3 gives 7.
        if(z < 0){
            z = 0;
        }
        layout.zIndex = parentZ + z ;

        layout.isEditable = ViewProperties.getIsEditText(view);

        layout.isTextView = ViewProperties.isTextView(view);

        layout.isImageView =  ViewProperties.isImageView(view);

        //horizontal views like seekbars
        layout.isHorizontallyScrollable = canOnlyHorizontallyScroll(view);

        layout.isVerticallyScrollable = canViewVerticallyScroll(view);

        layout.importantForAccessibility = ViewCompat.getImportantForAccessibility(view);

        layout.importantForAccessibilityStr = ViewProperties.getImportantForAccessibilityStr(view);

        boolean isScreenReactNative = SnapshotUtils.isViewOfTypeReactNative(view);

        layout.isScreenReactNative = isScreenReactNative;

        if(!isScreenReactNativeFound) {
            if (isScreenReactNative)
                isScreenReactNativeFound = true;
        }

        // This is the position among all siblings, including any that were filtered out, so
        // indices can have gaps.
        layout.nodeIndex = index;

        if(view instanceof WebView){
            layout.scale = ((WebView) view).getScale();
        }

        // Compose hosts are filled in by ComposeViewFinder instead of child iteration. This branch
        // and the next are mutually exclusive.
        if (view instanceof ViewGroup && ComposeViewFinder.isComposeView(view)) {
            layout.isViewGroup = true;
            ComposeViewFinder.getComposeView(view, layout);
        }

        if (view instanceof ViewGroup && !ComposeViewFinder.isComposeView(view)) {

            layout.isViewGroup = true;

            ViewGroup viewGroup = ((ViewGroup) view);
            int count = viewGroup.getChildCount();

            if(count != 0) {

                for (int i = 0; i < viewGroup.getChildCount(); i++) {

                    // A child outside the window is skipped entirely: it gets no node, no map
                    // entry and no subtree.
                    if (filterElementsOutsideViewPort) {
                        boolean insideVisibleBounds =  insideVisibleWindow( getRectForView(viewGroup.getChildAt(i), screenWidth, isImmersiveAndIsRootAndDecorSame),screenWidth, screenHeight);
                        if(!insideVisibleBounds){
                            continue;
                        }
                    }

                   Layout childLayout =  getViewHierarchy(clientPackageName, viewGroup.getChildAt(i), i,
                            screenWidth, screenHeight, filterElementsOutsideViewPort, finishListener, layout.uuid, hierarchy, map, layout.zIndex, isImmersiveAndIsRootAndDecorSame, shouldTraverseWeb);
                   layout.children.add(childLayout);
                }
            }

            // Native children are traversed first. The DOM arrives asynchronously as a string in
            // webChildren.
            if(viewGroup instanceof WebView || ViewProperties.isWebView(viewGroup.getClass())){
                WebView webView = ((WebView)viewGroup);
                layout.isWebview = true;
                if(shouldTraverseWeb){
                    // The counter is raised during the synchronous traversal, so getHierarchy's
                    // final check sees this web view as pending.
                    ++webCount;
                    evaluateJavascript(layout, webView, hierarchy, finishListener);
                }
            }

            if(viewGroup instanceof ScrollView){
                layout.scrollParentId = ViewProperties.getScrollParentId(viewGroup);
            }

            // A NestedScrollView uses its own id. An empty id leaves the ScrollView result, if
            // any, unchanged.
            if(viewGroup instanceof NestedScrollView){
                String fetchedId = SnapshotUtils.fetchId(viewGroup);
                if(fetchedId != null && !fetchedId.isEmpty()){
                    layout.scrollParentId = fetchedId;
                }
            }

            layout.isHorizontalScrollView = ViewProperties.canViewHorizontallyScroll(viewGroup, className, layout);

            layout.isRecyclerView = ViewProperties.isViewGroupRecyclerView(viewGroup.getClass());

        }

        return layout;
    }

    /**
     * This method is used to compute view's location in window
     * Caveat: In-window view denotes that it is not necessarily in-screen(it may be partially offset in x or y axis). Hence, visibility may not be guaranteed.
     * @param child current view to be traversed
     * @param screenWidth device screen width in pixels
     * @param isImmersiveAndIsRootAndDecorSame if window is in immersive mode and current view is root view and also decor view of the window
     * @return bounds of the view, clamped horizontally to the screen, or null if the view is null
     */
    private static Rect getRectForView(View child, int screenWidth, boolean isImmersiveAndIsRootAndDecorSame){
        // A null child gives null rather than an empty Rect.
        if(child == null) return null;
        int[] co_ord = ViewProperties.getViewLocation(child, isImmersiveAndIsRootAndDecorSame); //Snap position in absolute pixels
        int left = co_ord[0];
        int top = co_ord[1];
        // Size includes scale. For example, width 200 with scaleX 1.5 gives right = left + 300.
        int right =  left + (int)(child.getWidth() * child.getScaleX());
        int bottom = top + (int)(child.getHeight() * child.getScaleY());
        // A view straddling the left edge starts at 0, e.g. -50..100 becomes 0..100. One starting
        // on screen ends at screenWidth, e.g. 900..1200 on 1080 becomes 900..1080. Views fully off
        // the left edge and all vertical values are left unchanged.
        if(left < 0 && right > 0){
            left = 0;
        }
        if(left >= 0 && right > screenWidth){
            right = screenWidth;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Method to determine if current view is in-window visible or not. Caveat: In-window view denotes that it is not necessarily in-screen(it may be partially offset in x or y axis). Hence, visibility may not be guaranteed.
     * @param bounds current view bounds
     * @param screenWidthInPixels device screen width in pixels
     * @param screenHeightInPixels device screen height in pixels
     * @return true if current view is at least partially within the screen bounds
     */
    private static boolean insideVisibleWindow(Rect bounds, int screenWidthInPixels, int screenHeightInPixels){
        // Edges touching the screen count as inside. For example, left equal to screenWidth is
        // still visible.
        return  !(bounds.right < 0 || bounds.left > screenWidthInPixels ||
                bounds.bottom < 0 || bounds.top > screenHeightInPixels);
    }


    /**
     * Helper method to determine if view can scroll horizontally.
     * @param view current view
     * @return true if current view can only scroll horizontally but not vertically.
     */
    private static boolean canOnlyHorizontallyScroll(View view){
        // A view that scrolls both ways, such as a two-dimensional pan, returns false.
        return canViewHorizontallyScroll(view) && !canViewVerticallyScroll(view);
    }
    /**
     *  Helper method to determine if view can scroll horizontally or not.
     * @param view current view
     * @return true if current view can scroll horizontally. Generally, SeekBars can scroll horizontally.
     */
    private static boolean canViewHorizontallyScroll(View view) {
        try {
            // Checking both directions matters because a view at its start can only scroll
            // forward, and one at its end only backward.
            return view != null && (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1));
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     *  Helper method to determine if view can scroll vertically or not.
     * @param view current view
     * @return true if current view can scroll vertically. Generally, Views that display large amount information like webpage, code snippet, instructions, description, etc can scroll vertically.
     */
    private static boolean canViewVerticallyScroll(View view) {
        try {
            return view != null && (view.canScrollVertically(1) || view.canScrollVertically(-1));
        } catch (NullPointerException ignored) {
            return false;
        }
    }


    /**
     * Method to start traversal of a web page hierarchy(or DOM - Document Object Model tree structure). This method asynchronously evaluates javascript retrieved from JS_HIERARCHY constant defined in
     * Constants.java class.
     * Traversal is also similar, this traversal is recursive like native traversal. Once evaluation is finished and no other web view is pending, the finishListener
     * slot, if registered, is notified. The web result is stored in the layout's webChildren.
     *
     * @param webView        current web view being traversed
     * @param hierarchy      overall hierarchy to store information
     * @param finishListener callback to be called when traversal is completed
     */
    private static void evaluateJavascript(Layout layout, WebView webView, Hierarchy hierarchy, FinishListener finishListener) {

        // WebView must be used on the main thread, so the work is posted there regardless of the
        // caller's thread.
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
                    // This turns on JavaScript in the app's WebView. The previous setting is
                    // restored once the result arrives.
                    final boolean wasJavaScriptEnabled = webView.getSettings().getJavaScriptEnabled();
                    webView.getSettings().setJavaScriptEnabled(true);
                    int[] co_ord = new int[2];
                    // Screen position, not window position, becomes the DOM offset.
                    webView.getLocationOnScreen(co_ord);

                    int webViewLocationX = co_ord[0];
                    int webViewLocationY = co_ord[1];

                    // Numbers are inserted in Java's default text form. For example, scale 2.625
                    // becomes "2.625".
                    String javascript = Constants.JS_HIERARCHY.replace("${webViewScale}", webView.getScale() +"")
                            .replace("${topMargin}", webViewLocationY +"")
                            .replace("${leftMargin}", webViewLocationX +"");

                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                            webView.getSettings().setJavaScriptEnabled(wasJavaScriptEnabled);

                            // The counter is decremented before parsing, so a failed parse still
                            // lets completion fire.
                            --webCount;

                            // create the JsonReader
                            JsonReader jreader = new JsonReader(new StringReader(value));
                            jreader.setLenient(true);
                            try {
                                if(jreader.peek() != JsonToken.NULL) {
                                    if (jreader.peek() == JsonToken.STRING) {
                                        layout.webChildren = jreader.nextString();
                                    }
                                }
                            }catch (IOException e){
                                // If parsing fails, the raw value is unescaped by hand instead.
                                layout.webChildren = getFormattedHtmlValue(value);
                            }finally {
                                try {
                                    jreader.close();
                                } catch (IOException e) {
                                    layout.webChildren = getFormattedHtmlValue(value);
                                }
                            }

                            // Only onFinish is called here. onLayoutFinish is never called on this
                            // path.
                            if(isNativeFinished && webCount == 0) {
                                if (finishListener != null) {
                                    finishListener.onFinish(hierarchy.toJSON());
                                }
                                isNativeFinished = false;
                            }
                        }

                           // After the "<" replacement, escape sequences are decoded in a single
                           // pass, so each backslash is handled exactly once.
                           private String getFormattedHtmlValue(String value){
                               value= value.replace("\\u003C", "<");
                               StringBuilder sb = new StringBuilder(value.length());
                               for (int i = 0; i < value.length(); i++) {
                                   char c = value.charAt(i);
                                   if (c != '\\') {
                                       sb.append(c);
                                       continue;
                                   }
                                   if (i + 1 >= value.length()) break;
                                   char next = value.charAt(++i);
                                   switch (next) {
                                       case 'b': sb.append('\b'); break;
                                       case 'n': sb.append('\n'); break;
                                       case 't': sb.append('\t'); break;
                                       case 'f': sb.append('\f'); break;
                                       case 'r': sb.append('\r'); break;
                                       default: sb.append(next);
                                   }
                               }
                               return sb.toString();
                           }
                    });

        });

    }



}
