/*
 * Walks a live Android view tree and builds a tree of Layout nodes for it. Each node records
 * screen bounds, text, ids, colours and interaction flags. The walk drops invisible, off-screen,
 * zero-size and non-interactive views, orders siblings by z, and removes siblings covered by
 * others. For each WebView it posts a script to the main looper that returns the page's DOM as a
 * JSON string. The static webCount and isNativeFinished fields make sure the finish listener runs
 * only after the native walk and every pending script result are done. Separately,
 * fetchScreenShotForCurrentWindow captures the window as a Base64 JPEG, optionally scaled down to
 * a thumbnail.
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
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import is.leap.android.creator.LeapCreatorCache;
import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.model.RGBA;
import is.leap.android.creator.model.ViewPort;
import is.leap.android.creator.model.hierarchy.Hierarchy;
import is.leap.android.creator.model.hierarchy.Layout;
import is.leap.android.creator.ui.activity.LeapOtpActivity;
import is.leap.android.creator.ui.activity.LeapScannerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Every member is static, so state kept across a capture lives in the static fields below and is
 * shared by all callers.
 */
public class ScreenCaptureUtils {

    /**
     * Matched with contains() against canonical names up the superclass chain, so subclasses of
     * WebView are also found.
     */
    public static final String ANDROID_WEBVIEW = "android.webkit.WebView";

    /**
     * Both RecyclerView names are checked because the host app may be built on either library;
     * they are matched by name rather than by class reference.
     */
    public static final String ANDROIDX_RECYCLERVIEW = "androidx.recyclerview.widget.RecyclerView";
    public static final String ANDROID_SUPPORT_RECYCLERVIEW = "android.support.v7.widget.RecyclerView";

    public static final String ANDROIDX_RECYCLERVIEW_LAYOUT_MANAGER = "androidx.recyclerview.widget.RecyclerView.LayoutManager";
    public static final String ANDROID_SUPPORT_RECYCLERVIEW_LAYOUT_MANAGER = "android.support.v7.widget.RecyclerView.LayoutManager";

    private static final String TAG = ScreenCaptureUtils.class.getName() + ":";
    /**
     * Prefix for every node uuid built by fetchUUID.
     */
    private static final String JINY_HIERARCHY = "JinyAuthHierarchy";

    /**
     * Number of WebView scripts posted but not yet answered. It is raised in getViewHierarchy and
     * lowered in each script callback, and onFinish may run only when it is zero.
     */
    public static int webCount = 0;
    /**
     * Set once the native walk has produced a root. Whichever of getHierarchy or the last script
     * callback sees it set with webCount at zero calls onFinish, then clears it so onFinish runs
     * once.
     */
    public static boolean isNativeFinished = false;
    /**
     * Set to true when any walked view is of the react native type; copied onto the root layout at
     * the end of getHierarchy.
     */
    public static boolean isScreenReactNativeFound = false;
    /**
     * Upper limit in pixels for the longer side of a thumbnail screenshot.
     */
    public static final int MAX_LENGTH = 1024;

    /**
     * A view whose right edge is at or left of this many pixels counts as off screen in
     * isViewOffScreen.
     */
    public static final int VIEW_OUTBOUND_START_OFFSET = 5;

    /**
     * Entry point for one capture. A null decor view does nothing. The method fills in screen
     * metadata, walks the tree, and then either finishes at once or leaves finishing to the last
     * WebView callback. If the root itself is filtered out and comes back null, the listener is
     * not called from here.
     */
    public static void getHierarchy(View decorView, MasterManager.FinishListener finishHandler) {
        if (decorView == null) return;
        final Hierarchy hierarchy = new Hierarchy();
        hierarchy.setActivityName(SnapshotUtils.getActivityName());
        String clientPackageName = LeapCreatorInternal.getInstance().getClientPackageName();
        hierarchy.setClientPackageName(clientPackageName);
        int height = AppUtils.getScreenHeight();
        int width = AppUtils.getScreenWidth();
        hierarchy.setScreenHeight(height);
        hierarchy.setScreenWidth(width);

        Context context = LeapCreatorInternal.getCurrentActivity();
        // Viewport is stored in dp, while screen height and width stay in pixels.
        int viewPortHeightDP = (int) AppUtils.convertPixelsToDp((float)height, context);
        int viewPortWidthDP = (int) AppUtils.convertPixelsToDp((float)width, context);
        hierarchy.setViewPort(new ViewPort(viewPortWidthDP, viewPortHeightDP));
        // The root gets element position 0. screenWidth and screenHeight are passed down for
        // clamping and off-screen tests at every level.
        Layout rootLayout = getViewHierarchy(clientPackageName, decorView, 0, width, height, finishHandler, hierarchy);

        if (rootLayout != null) {
            // Must be set before the check below so that script callbacks still pending will see
            // the native walk as done. If the walk runs on the main thread, no posted script can
            // answer before this line.
            isNativeFinished = true;
            rootLayout.isScreenReactNative = isScreenReactNativeFound;
            hierarchy.setLayout(rootLayout);
            // When a WebView was found, webCount is above zero here, and the last script callback
            // calls onFinish instead.
            if (isNativeFinished && webCount == 0) {
                if (finishHandler != null) {
                    finishHandler.onFinish(hierarchy);
                }
                isNativeFinished = false;
            }
        }
    }

    /**
     * Maps the accessibility importance constant to a readable string. Any value outside the four
     * known constants falls through to "auto".
     */
    private static String getImportantForAccessibilityStr(View view) {
        int important = ViewCompat.getImportantForAccessibility(view);
        switch (important) {
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES:
                return "yes";
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO:
                return "no";
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS:
                return "noHideDescendants";
            default:
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO:
                return "auto";
        }
    }

    /**
     * Recursively builds the Layout for one view and returns null when the view should be dropped.
     * A leaf is dropped unless isValidView accepts it. A ViewGroup whose children were all
     * filtered out is dropped unless it is itself clickable, focusable or long-clickable. A
     * ViewGroup with no children at all is still returned here; its parent then drops it through
     * shouldIgnoreView.
     */
    private static Layout getViewHierarchy(
        String clientPackageName,
        View view,
        int elementPosition,
        int screenWidth,
        int screenHeight,
        MasterManager.FinishListener finishHandler,
        final Hierarchy hierarchy
    ) {
        if (view == null) {
            return null;
        }
        Layout layout = new Layout();
        LeapCreatorLogger.d(TAG + "Views : " + view.toString());
        int[] coOrds = new int[2];
        view.getLocationOnScreen(coOrds);
        int X = coOrds[0];
        int Y = coOrds[1];
        // Bounds use the scaled size. For example, X 100, width 200 and scaleX 0.5 give right =
        // 200.
        int right = X + (int)(view.getWidth() * view.getScaleX());
        int bottom = Y + (int)(view.getHeight() * view.getScaleY());

        // Horizontal clamping: a view that starts left of the screen but reaches into it starts at
        // 0 (X -50, right 150 becomes 0..150). A view that starts on screen is cut at screenWidth.
        // Y is never clamped.
        if (X < 0 && right > 0) {
            X = 0;
        }

        if (X >= 0 && right > screenWidth) {
            right = screenWidth;
        }

        layout.bounds = new Rect(X, Y, right, bottom);
        layout.locationXOnScreen = X;
        layout.locationYOnScreen = Y;
        layout.id = SnapshotUtils.fetchId(view);
        layout.resPkgName = SnapshotUtils.fetchResourcePkgName(view, clientPackageName);
        layout.uuid = fetchUUID();
        layout.tag = fetchTag(view);
        layout.contentDescription = getContentDescription(view);
        layout.text = fetchText(view);
        String className = SnapshotUtils.fetchClazzName(view);
        layout.clazz = className;
        layout.packaze = SnapshotUtils.fetchPackageName(view);
        layout.accessibilityLabel = fetchLabel(view);
        // The two-argument fetchBGColor packs the colour into a Rect: red in left, green in top,
        // blue in right, alpha in bottom. isViewNotOpaque reads bottom as the alpha.
        layout.rgba = fetchBGColor(view, null);
        layout.isSelected = view.isSelected();
        layout.isScrollContainer = view.isScrollContainer();
        layout.isFocused = view.isFocused();
        layout.isFocusable = view.isFocusable();
        layout.isEnabled = view.isEnabled();
        layout.isClickable = view.isClickable();
        layout.isLongClickable = view.isLongClickable();
        layout.isChecked = isChecked(view);
        layout.isActivated = view.isActivated();
        layout.tint = getTint(view);
        layout.hint = getHint(view);
        layout.zIndex = view.getZ();
        layout.isEditText = getIsEditText(view);
        layout.isTextView = isTextView(view);
        layout.isImageView = isImageView(view);
        layout.importantForAccessibility = ViewCompat.getImportantForAccessibility(view);
        layout.importantForAccessibilityStr = getImportantForAccessibilityStr(view);

        boolean isScreenReactNative = SnapshotUtils.isViewOfTypeReactNative(view);
        layout.isScreenReactNative = isScreenReactNative;
        // Sticky flag for the whole capture: once any view matches, it stays true.
        if (!isScreenReactNativeFound && isScreenReactNative) {
            isScreenReactNativeFound = true;
        }

        // Position as given by getChildAt in the parent, counted before any sibling was filtered
        // out.
        layout.nodeIndex = elementPosition;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int viewGroupChildCount = viewGroup.getChildCount();
            if (viewGroupChildCount != 0) {
                List<Layout> children = new ArrayList<>();
                // Each child is built in full, with its own subtree, before shouldIgnoreView
                // decides whether to keep it, using the bounds just computed.
                for (int position = 0; position < viewGroup.getChildCount(); position++) {
                    View childView = viewGroup.getChildAt(position);
                    Layout currentLayout = getViewHierarchy(clientPackageName, childView, position, screenWidth, screenHeight, finishHandler, hierarchy);
                    if (currentLayout != null) {
                        if (!shouldIgnoreView(childView, currentLayout.bounds, screenWidth, screenHeight)) {
                            children.add(currentLayout);
                        }
                    }
                }

                // This runs after the child list is final, so getClickableBounds at higher levels
                // can reuse each child's stored value instead of recomputing it.
                for (Layout child : children) {
                    child.clickableBounds = getClickableBounds(child);
                }

                // Sorting and overlap filtering only matter for two or more siblings.
                // filterOverlappingSiblings relies on the ascending z order this sort leaves, with
                // the topmost sibling last.
                if (children.size() > 1) {
                    reorderBaseOnZIndex(children);
                    filterOverlappingSiblings(children);
                }

                // Runs after the overlap pass, so a child hidden here may already have caused a
                // sibling to be removed.
                filterNoHideDescendants(children);

                // Remove if : NO children and is not [clickable || focusable || longclickable]
                if (children.isEmpty() && !view.isClickable() && !view.isFocusable() && !view.isLongClickable()) {
                    // A null return means this group never reaches its parent's children list.
                    return null;
                }

                // This flag stops filterOverlappingSiblings from removing this node when it covers
                // a sibling without a clickable area of its own.
                for (Layout child : children) {
                    if (child.isTextView || child.isImageView) {
                        layout.hasChildWithTextOrImageView = true;
                        break;
                    }
                }

                layout.children = children;
            }

            // The cast relies on isWebView having found WebView in the class chain.
            if (viewGroup instanceof WebView || isWebView(viewGroup.getClass())) {
                WebView webView = (WebView) viewGroup;

                // Update webViewScale
                LeapCreatorCache.updateWebViewScale(webView);

                // Raised here, before the script is posted, so getHierarchy sees a nonzero count
                // and does not finish before the page hierarchy arrives.
                webCount += 1;
                layout.isWebview = true;
                evaluateJavascript(layout, webView, hierarchy, finishHandler);
            }

            if (viewGroup instanceof ScrollView) {
                layout.scrollParentId = getScrollParentId(viewGroup);
            }

            if (viewGroup instanceof NestedScrollView) {
                layout.scrollParentId = SnapshotUtils.fetchId(viewGroup);
            }

            // HorizontalScrollView, GridView and RecyclerView are tested here. For a
            // HorizontalScrollView inside a ScrollView, this call may also overwrite
            // scrollParentId.
            layout.isHorizontalScrollView = canViewHorizontallyScroll(viewGroup, className, layout);
            layout.isRecyclerView = isViewGroupRecyclerView(viewGroup.getClass());
        } else {
            // Leaf views go through isValidView; for example, a plain View with a transparent
            // background and no click handling is dropped.
            if (!isValidView(view)) {
                return null;
            }
        }
        return layout;
    }

    /**
     * Iterates from the end so removing an element does not shift the indices still to be visited.
     * Only direct children are checked, not deeper descendants.
     */
    private static void filterNoHideDescendants(List<Layout> children) {
        for(int index = children.size() - 1; index >= 0; --index) {
            Layout child = children.get(index);
            if (ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS == child.importantForAccessibility){
                children.remove(index);
            }
        }
    }

    private static boolean getIsEditText(View view) {
        return view instanceof EditText;
    }

    private static boolean isTextView(View view) {
        return view instanceof TextView;
    }

    private static boolean isImageView(View view) {
        return view instanceof ImageView;
    }

    private static String getContentDescription(View view) {
        if (view == null) return null;
        CharSequence contentDescription = view.getContentDescription();
        return contentDescription == null ? null : String.valueOf(contentDescription);
    }

    /**
     * Walks up the superclass chain until a canonical name contains one of the RecyclerView names;
     * Object's null superclass ends the walk with false. A class with no canonical name, such as
     * an anonymous class, returns false without checking its superclasses.
     */
    private static boolean isViewGroupRecyclerView(Class viewClass) {
        if (viewClass == null) return false;
        String canonicalName = viewClass.getCanonicalName();

        if (canonicalName == null) return false;
        if (canonicalName.contains(ANDROID_SUPPORT_RECYCLERVIEW) ||
            canonicalName.contains(ANDROIDX_RECYCLERVIEW)) return true;

        return isViewGroupRecyclerView(viewClass.getSuperclass());
    }

    /**
     * Same superclass walk as isViewGroupRecyclerView, matching the WebView name.
     */
    private static boolean isWebView(Class viewClass) {
        if (viewClass == null) return false;
        String canonicalName = viewClass.getCanonicalName();
        if (canonicalName == null) return false;
        if (canonicalName.contains(ANDROID_WEBVIEW)) return true;
        return isWebView(viewClass.getSuperclass());
    }

    /**
     * A clickable or long-clickable node returns its own bounds. Otherwise it returns the union of
     * its children's clickable areas, clipped to its own bounds. A child with no clickable area
     * adds its plain bounds unless it is not opaque. Example: parent 0,0,100,100 with child areas
     * 10,10,40,40 and 30,50,120,60 gives the union 10,10,120,60, clipped to 10,10,100,60. A node
     * without a children list gets null.
     */
    private static Rect getClickableBounds(Layout layout) {
        if (layout != null && (layout.isClickable || layout.isLongClickable)) {
            // The Rect returned here is the node's bounds object itself, not a copy.
            return layout.bounds;
        } else if (layout != null && layout.children != null) {
            // Starts empty; isFirst makes the first contributing child set all four edges before
            // min and max take over.
            Rect childClickableBounds = new Rect();
            boolean isFirst = true;

            for (Layout child : layout.children) {
                Rect clickableBounds = child.clickableBounds != null ? child.clickableBounds : getClickableBounds(child);
                if (clickableBounds == null) {
                    // A child with no clickable area that is not opaque adds nothing to the union.
                    if (isViewNotOpaque(child, LeapCreatorCache.viewAlphaIgnoreLimit)) continue;
                    clickableBounds = child.bounds;
                }
                childClickableBounds.left = isFirst ? clickableBounds.left : Math.min(childClickableBounds.left, clickableBounds.left);
                childClickableBounds.top = isFirst ? clickableBounds.top : Math.min(childClickableBounds.top, clickableBounds.top);
                childClickableBounds.right = isFirst ? clickableBounds.right : Math.max(childClickableBounds.right, clickableBounds.right);
                childClickableBounds.bottom = isFirst ? clickableBounds.bottom : Math.max(childClickableBounds.bottom, clickableBounds.bottom);
                isFirst = false;
            }

            // Empty when no child contributed or the union has no area. The node then falls back
            // to its own bounds if opaque, and to null if not.
            if (childClickableBounds.isEmpty()) {
                if (isViewNotOpaque(layout, LeapCreatorCache.viewAlphaIgnoreLimit)) {
                    return null;
                }
                // From here on, the clamps below compare layout.bounds with itself and change
                // nothing.
                childClickableBounds = layout.bounds;
            }

            if(childClickableBounds.left < layout.bounds.left) {
                childClickableBounds.left = layout.bounds.left;
            }

            if(childClickableBounds.top < layout.bounds.top) {
                childClickableBounds.top = layout.bounds.top;
            }

            if(childClickableBounds.right > layout.bounds.right) {
                childClickableBounds.right = layout.bounds.right;
            }

            if(childClickableBounds.bottom > layout.bounds.bottom) {
                childClickableBounds.bottom = layout.bounds.bottom;
            }

            return childClickableBounds;
        } else {
            return null;
        }
    }

    /**
     * A missing colour counts as not opaque. The alpha is read from the bottom field of the Rect
     * built by fetchBGColor(view, def), and is compared to the cached limit.
     */
    private static boolean isViewNotOpaque(Layout child, int viewAlphaIgnoreLimit) {
        return child.rgba == null || child.rgba.bottom < viewAlphaIgnoreLimit;
    }

    /**
     * @param viewGroup
     * 1. Return Child Count == 0 && Self [Not Clickable && Not FOCUSABLE && Not LongClickable].
     * 2. Else return false.
     *
     * @return flag to remove
     */
    private static boolean shouldRemoveViewGroup(ViewGroup viewGroup) {
        // Called from shouldIgnoreView on each child after its Layout is built. A null group is
        // never flagged for removal.
        if (viewGroup == null) return false;
        //If view is not clickable && not focusable && not longClickable then return true
        // if view group has child , then it should not be removed
        boolean shouldRemove = viewGroup.getChildCount() == 0 && !viewGroup.isClickable()
            && !viewGroup.isFocusable() && !viewGroup.isLongClickable();
        if (shouldRemove) {
            LeapCreatorLogger.d(TAG + " shouldRemoveViewGroup : " + viewGroup.toString());
        }
        return shouldRemove;
    }

    /**
     * Chooses which id marks the scroll container. Nested scrolling enabled gives the view's own
     * id. A ScrollView that sits inside a ScrollView and whose first child is also a ScrollView
     * gives that child's id. Every other case gives the view's own id.
     */
    private static String getScrollParentId(ViewGroup viewGroup) {
        if (viewGroup.isNestedScrollingEnabled()) {
            return SnapshotUtils.fetchId(viewGroup);
        } else {
            if (viewGroup.getParent() instanceof ScrollView) {
                if (viewGroup.getChildAt(0) instanceof ScrollView) {
                    return SnapshotUtils.fetchId(viewGroup.getChildAt(0));
                } else {
                    return SnapshotUtils.fetchId(viewGroup);
                }
            } else {
                return SnapshotUtils.fetchId(viewGroup);
            }
        }
    }

    /**
     * Returns true for any HorizontalScrollView. A GridView returns true only if it can scroll
     * either way right now. A RecyclerView returns its layout manager's canScrollHorizontally()
     * result, read by reflection. Every other case, a missing layout manager, and a reflection
     * failure return false.
     */
    private static boolean canViewHorizontallyScroll(ViewGroup viewGroup, String className, Layout layout) {
        if (viewGroup instanceof HorizontalScrollView) {
            if (viewGroup.getParent() instanceof ScrollView) {
                layout.scrollParentId = SnapshotUtils.fetchId(viewGroup);
            }
            return true;
        } else if (viewGroup instanceof GridView) {
            GridView gridView = (GridView) viewGroup;
            // -1 tests scrolling left and +1 tests scrolling right from the current position. A
            // grid whose content fits gives false.
            return gridView.canScrollHorizontally(-1) || gridView.canScrollHorizontally(+1);
        } else if (isViewGroupRecyclerView(viewGroup.getClass())) {
            try {
                // Reflection is used because the RecyclerView may come from either library, and
                // neither class is referenced directly here.
                Object layoutManager = viewGroup.getClass().getMethod("getLayoutManager").invoke(viewGroup);
                if (layoutManager == null) return false;
                Method method = layoutManager.getClass().getMethod("canScrollHorizontally");
                method.setAccessible(true);
                Object canScroll = method.invoke(layoutManager);
                // Goes through String.valueOf and parseBoolean, so anything other than "true",
                // null included, yields false.
                return Boolean.parseBoolean(String.valueOf(canScroll));
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            layout.isRecyclerView = true;
        }
        return false;
    }

    /**
     * WebView settings and evaluateJavascript must be used on the main thread, so the whole task
     * is posted to the main looper. The result reaches layout.webChildren later, through the
     * callback.
     */
    private static void evaluateJavascript(Layout layout, WebView webView, final Hierarchy hierarchy, final MasterManager.FinishListener finishListener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // This turns JavaScript on in the app's WebView until the script result arrives.
                final boolean wasJavaScriptEnabled = webView.getSettings().getJavaScriptEnabled();
                webView.getSettings().setJavaScriptEnabled(true);
                int[] coOrds = new int[2];
                // The WebView's screen position becomes the top and left margins in the script, so
                // DOM rectangles are shifted into screen coordinates.
                webView.getLocationOnScreen(coOrds);
                int webViewLocationX = coOrds[0];
                int webViewLocationY = coOrds[1];
                // The script walks the DOM from the html element. Each node gets a random
                // uuid-like string, its lowercase tag, every attribute, its first client rect, and
                // normalised bounds equal to the rect times webViewScale plus the margin. For
                // example, top 10 with scale 2.5 and topMargin 200 gives 225. It also records
                // innerText (except on html), value, and the children. Script, style and head
                // nodes stop after the tag, with no attributes or children.
                String script = "(function (webViewScale, topMargin=0, leftMargin=0) {\n" +
                    "    var jinyFetchClientHierarchy = function(root){\n" +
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
                    "                 node.children.push(jinyFetchClientHierarchy(root.children[child]));\n" +
                    "            }\n" +
                    "        }\n" +
                    "        return node\n" +
                    "    }\n" +
                    "    var layout = jinyFetchClientHierarchy(document.getElementsByTagName('html')[0])\n" +
                    "    return JSON.stringify(layout)\n" +
                    "}(${webViewScale},${topMargin},${leftMargin}));";
                // Placeholders are replaced as plain text, so the cached scale and pixel offsets
                // are spliced in as numeric literals.
                script = script.replace("${webViewScale}", LeapCreatorCache.webViewScale + "")
                    .replace("${topMargin}", webViewLocationY + "")
                    .replace("${leftMargin}", webViewLocationX + "");

                // The callback gets the script's result encoded as JSON. Because the script
                // returns a string, this is a quoted, escaped JSON string literal.
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        // [1] WebView finished conversion
                        webCount -= 1;
                        if (!wasJavaScriptEnabled) {
                            webView.getSettings().setJavaScriptEnabled(false);
                        }
                        // [2] String to JSON having HTML Hierarchy in String
                        final JsonReader reader = new JsonReader(new StringReader(html));
                        // Android's JsonReader accepts a top-level value that is not an object or
                        // array only in lenient mode, and the result here is a bare string.
                        reader.setLenient(true);
                        try {
                            // A JSON null, for example when the script produced no value, leaves
                            // webChildren unset.
                            if (reader.peek() != JsonToken.NULL) {
                                if (reader.peek() == JsonToken.STRING) {
                                    // [3] Store the HTML Hierarchy on the layout node
                                    layout.webChildren = reader.nextString();
                                }
                            }
                        } catch (IOException e) {
                            // If parsing fails, the raw callback text is unescaped by hand
                            // instead.
                            layout.webChildren = getFormattedHtmlValue(html);
                        } finally {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                layout.webChildren = getFormattedHtmlValue(html);
                            }
                        }
                        // [4] If native hierarchy is done and no callback is in flight to a webView,
                        // call onFinish on the finish listener
                        if (isNativeFinished && webCount == 0) {
                            if (finishListener != null) {
                                finishListener.onFinish(hierarchy);
                            }
                            isNativeFinished = false;
                        }
                    }
                    // Unescapes special characters
                    private String getFormattedHtmlValue(String html) {
                        html = html.replace("\\u003C", "<");
                        html = html.replace("\\\"", "\"");
                        html = html.replace("\\\\", "\\");
                        html = html.replace("\\'", "'");
                        html = html.replace("\\'", "'");
                        html = html.replace("\\", "");
                        html = html.replace("\\b", "\b");
                        html = html.replace("\\n", "\n");
                        html = html.replace("\\t", "\t");
                        html = html.replace("\\f", "\f");
                        html = html.replace("\\r", "\r");
                        return html;
                    }
                });
            }
        };
        // Returns at once; the script runs later on the main thread.
        mainHandler.post(task);
    }

    /**
     * Returns null for views that are not TextViews and for TextViews without a hint.
     */
    private static String getHint(View view) {
        if (view instanceof TextView) {
            if (((TextView) view).getHint() == null) {
                return null;
            }

            return String.valueOf(((TextView) view).getHint());
        }

        return null;
    }

    /**
     * Returns the string form of the background's colour filter, or null when there is no
     * background or no filter.
     */
    private static String getTint(View view) {
        if (view != null) {
            if (view.getBackground() == null) {
                return null;
            }

            if (view.getBackground().getColorFilter() == null) {
                return null;
            }

            return String.valueOf(view.getBackground().getColorFilter());
        }

        return null;
    }

    /**
     * Only RadioButton is checked; any other checkable view reports false.
     */
    private static boolean isChecked(View view) {
        if (view instanceof RadioButton) {
            return ((RadioButton) view).isChecked();
        }

        return false;
    }

    /**
     * Only ColorDrawable backgrounds give a colour; a gradient, image or other drawable returns
     * null.
     */
    private static RGBA fetchBGColor(View view) {
        Drawable backgroundDrawable = view.getBackground();

        if (backgroundDrawable == null) {
            return null;
        }

        if (backgroundDrawable instanceof ColorDrawable) {
            int colorValue = ((ColorDrawable) backgroundDrawable).getColor();
            return new RGBA(Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue), Color.alpha(colorValue));
        }
        return null;
    }

    /**
     * Same colour read as the one-argument version, but the channels are packed into a Rect in
     * red, green, blue, alpha order (left, top, right, bottom).
     */
    private static Rect fetchBGColor(View view, String def) {
        Drawable backgroundDrawable = view.getBackground();

        if (backgroundDrawable == null) {
            return null;
        }

        if (backgroundDrawable instanceof ColorDrawable) {
            int colorValue = ((ColorDrawable) backgroundDrawable).getColor();
            return new Rect(Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue), Color.alpha(colorValue));
        }
        return null;
    }

    /**
     * Returns the id of the view this one labels, as a decimal string, or null when it labels
     * nothing.
     */
    private static String fetchLabel(View view) {
        if (view.getLabelFor() != View.NO_ID) {
            return String.valueOf(view.getLabelFor());
        }
        return null;
    }

    /**
     * Text of any TextView, EditText included, converted to a String. Other views return null.
     */
    private static String fetchText(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }

        return null;
    }

    /**
     * Only String tags are reported; a tag of any other type gives null.
     */
    private static String fetchTag(View view) {
        Object tagObj = view.getTag();

        if (tagObj == null) {
            return null;
        }

        try {
            if (!(tagObj instanceof String)) {
                return null;
            }

            return tagObj.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Two random UUIDs follow the prefix, so a node gets a new uuid on every capture and nodes
     * cannot be matched between captures by uuid.
     */
    private static String fetchUUID() {
        return JINY_HIERARCHY + UUID.randomUUID() + "-" + UUID.randomUUID();
    }

    /**
     * Expects siblings in ascending z order, so a higher index lies on top. If the top sibling has
     * no clickable area and covers a lower sibling's bounds, the top sibling itself is removed,
     * unless it or one of its children is a text or image view. If it has a clickable area, each
     * lower sibling whose bounds, or clickable area, fit inside that area is removed. Example: A
     * at 0,0,100,100 under a clickable B at 0,0,200,200 leaves only B.
     */
    private static void filterOverlappingSiblings(List<Layout> childrenViews) {
        for(int topSiblingIndex = childrenViews.size() - 1; topSiblingIndex > 0; --topSiblingIndex) {
            // Removals shrink the list during the loop, so the index is pulled back to the last
            // element, and the loop stops once only index 0 is left.
            int latestTopChildIndex = childrenViews.size() - 1;
            if(topSiblingIndex > latestTopChildIndex) {
                topSiblingIndex = latestTopChildIndex;
            }
            if(topSiblingIndex == 0) {
                break;
            }

            Layout siblingAtTop = childrenViews.get(topSiblingIndex);
            for(int siblingIndex = topSiblingIndex - 1; siblingIndex >= 0; --siblingIndex) {
                Layout sibling = childrenViews.get(siblingIndex);
                if (siblingAtTop.clickableBounds == null) {
                    if (siblingAtTop.bounds.contains(sibling.bounds) &&
                        !siblingAtTop.isTextView &&
                        !siblingAtTop.isImageView &&
                        !siblingAtTop.hasChildWithTextOrImageView) {
                        childrenViews.remove(siblingAtTop);
                        break;
                    }
                } else {
                    if (siblingAtTop.clickableBounds.contains(sibling.bounds) || (sibling.clickableBounds != null && siblingAtTop.clickableBounds.contains(sibling.clickableBounds))) {
                        LeapCreatorLogger.d(TAG + "filterOverlapping Removing Sibling :"+sibling.id + " - " + sibling.bounds + ": by :" + siblingAtTop.id + " - " + siblingAtTop.bounds);
                        childrenViews.remove(sibling);
                    }
                }
            }
        }
    }

    /**
     * Off screen means the right edge is at or below VIEW_OUTBOUND_START_OFFSET, or the view
     * starts at or beyond the right or bottom edge, or ends at or above the top. With a width of
     * 1080, a view whose left edge is 1080 is off screen.
     */
    private synchronized static boolean isViewOffScreen(Rect rect, int screenWidth, int screenHeight) {
        return rect.right <= VIEW_OUTBOUND_START_OFFSET || rect.left >= screenWidth || rect.top >= screenHeight || rect.bottom <= 0;
    }

    /**
     * Sorts by elevation, ascending, so the view drawn on top ends up last, as
     * filterOverlappingSiblings expects.
     */
    private static void reorderBaseOnZIndex(List<Layout> children) {
        Collections.sort(children, new Comparator<Layout>() {
            @Override
            public int compare(Layout left, Layout right) {
                if (left != null && right != null && left.zIndex != -1 && right.zIndex != -1) {
                    return Float.compare(left.zIndex, right.zIndex);
                }

                return -1;
            }
        });
    }

    /**
     * A leaf is kept if it shows text or an image, takes any kind of input, or has a background
     * colour that is not transparent.
     */
    private static boolean isValidView(View view) {
        return view instanceof TextView
            || view instanceof ImageView
            || view.isClickable()
            || view.isFocusable()
            || view.isLongClickable()
            || !isBgTransparent(view);
    }

    /**
     * A view counts as transparent when it is null, has no ColorDrawable background, or its colour
     * is 0 in all four channels. A red with zero alpha (0x00FF0000) therefore counts as not
     * transparent, and so does half-transparent black.
     */
    private static boolean isBgTransparent(View view) {
        if (view == null) return true;
        RGBA rgba = fetchBGColor(view);
        if (rgba == null) return true;
        return rgba.r == 0 && rgba.g == 0 && rgba.b == 0 && rgba.a == 0;
    }

    /**
     * Checks run in this order: hidden by alpha or visibility, or matched by isJinyView; then a
     * childless non-interactive group; then zero width or height; then off screen. For example, a
     * view at X -200 with right -100 is not clamped, and the off-screen test catches it.
     */
    private static boolean shouldIgnoreView(View view, Rect bounds, int screenWidth, int screenHeight) {
        if (view.getAlpha() <= 0 || view.getVisibility() != View.VISIBLE || isJinyView(view)) {
            return true;
        }

        if (view instanceof ViewGroup) {
            if (shouldRemoveViewGroup((ViewGroup) view)) return true;
        }

        // A zero size after clamping counts as well, for example a view that is cut at screenWidth
        // exactly at its left edge.
        if (bounds.width() == 0 || bounds.height() == 0) {
            return true;
        }
        return ScreenCaptureUtils.isViewOffScreen(bounds, screenWidth, screenHeight);
    }

    /**
     * Checks whether current view is of LeapCreator Type or not
     *
     * @param view
     * @return true if provided view is of LeapCreator Type else false
     */
    private static boolean isJinyView(View view) {
        // A class without a canonical name is never matched; otherwise a prefix match on the
        // canonical name decides.
        if (view == null) return false;
        Class<? extends View> clazz = view.getClass();
        String canonicalName = clazz.getCanonicalName();
        return canonicalName != null && canonicalName.startsWith("is.leap.android.aui");
    }

    /**
     * Returns null for a null activity, for an activity accepted by isLeapActivity, and when
     * capture fails. Otherwise it returns the window as a JPEG at the given quality, optionally
     * scaled down first, encoded as one line of Base64.
     */
    public static String fetchScreenShotForCurrentWindow(Activity activity, int quality, boolean isThumbNail) {
        if (activity == null) {
            return null;
        }
        if (isLeapActivity(activity)) return null;
        Bitmap screenBitmap = null;
        try {
            screenBitmap = WindowUtil.takeScreenshotBitmap(activity);
        } catch (Exception e) {
            LeapCreatorLogger.e(TAG + "fetchScreenShotForCurrentWindow() : " + e.getMessage());
        }
        if (screenBitmap == null) {
            return null;
        }

        if (isThumbNail) {
            screenBitmap = resizeBitmap(screenBitmap);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Bitmap.compress takes a quality from 0 to 100, and the JPEG bytes collect in memory.
        screenBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        try {
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The bitmap is recycled on both the success path and the error path. The encoded
            // bytes are already in the stream, so the Base64 step below does not depend on the
            // bitmap.
            screenBitmap.recycle();
        }
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Compares simple class names only, so any class with the same simple name as either activity
     * also matches.
     */
    public static boolean isLeapActivity(Activity activity) {
        if (activity == null) return false;
        String simpleName = activity.getClass().getSimpleName();
        return simpleName.equals(LeapScannerActivity.class.getSimpleName()) || simpleName.equals(LeapOtpActivity.class.getSimpleName());
    }

    private static Bitmap resizeBitmap(Bitmap screenBitmap) {
        try {
            // The longer side is scaled to MAX_LENGTH, keeping the aspect ratio. For example,
            // 1080x2400 gives aspectRatio = 0.45, which is 460x1024. Bitmaps already within the limit are
            // returned as is, and so is the input on any failure.
            if (screenBitmap.getHeight() >= screenBitmap.getWidth()) {
                if (screenBitmap.getHeight() <= MAX_LENGTH) return screenBitmap;
                double aspectRatio = (double)screenBitmap.getWidth() / (double)screenBitmap.getHeight();
                int newWidth = (int) ( aspectRatio * MAX_LENGTH);
                // A filter value of false scales without bilinear filtering, which is faster but
                // gives rougher thumbnails.
                return Bitmap.createScaledBitmap(screenBitmap, newWidth, MAX_LENGTH, false);
            } else {
                if (screenBitmap.getWidth() <= MAX_LENGTH) return screenBitmap;
                double aspectRatio = (double) screenBitmap.getHeight() / (double) screenBitmap.getWidth();
                int newHeight = (int)( aspectRatio * MAX_LENGTH);
                return Bitmap.createScaledBitmap(screenBitmap, MAX_LENGTH, newHeight, false);
            }
        } catch (Exception e) {
            return screenBitmap;
        }
    }
}
