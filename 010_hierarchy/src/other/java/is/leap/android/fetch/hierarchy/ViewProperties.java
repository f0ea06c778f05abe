/*
 * Static helpers that read display, accessibility and scrolling properties from an Android View or
 * ViewGroup and return them as plain strings, booleans, colors or coordinates for a hierarchy
 * snapshot. Most helpers return null or false when the view has the wrong type or lacks the
 * property. RecyclerView and WebView are detected by matching canonical class-name strings, so
 * those classes are never imported here. Scroll checks combine instanceof tests with reflection,
 * and canViewHorizontallyScroll also writes its findings into the Layout it is given. Resource ids
 * are resolved through SnapshotUtils.fetchId.
 */
package is.leap.android.fetch.hierarchy;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import is.leap.android.fetch.hierarchy.model.Layout;
import is.leap.android.fetch.hierarchy.model.RGBA;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * NOTE: These class functions shouldn't hold references to views,
 * if any function needs references to view objects, it should be refactored.
 */
class ViewProperties {
    /**
     * The RecyclerView name constants are compared with String.contains against canonical names.
     * The LayoutManager constants are compared for exact equality against a class name passed by
     * the caller.
     */
    public static final String ANDROID_SUPPORT_RECYCLERVIEW = "android.support.v7.widget.RecyclerView";
    public static final String ANDROIDX_RECYCLERVIEW = "androidx.recyclerview.widget.RecyclerView";

    public static final String ANDROIDX_RECYCLERVIEW_LAYOUT_MANAGER = "androidx.recyclerview.widget.RecyclerView.LayoutManager";
    public static final String ANDROID_SUPPORT_RECYCLERVIEW_LAYOUT_MANAGER = "android.support.v7.widget.RecyclerView.LayoutManager";

    private static final String ANDROID_WEBVIEW = "android.webkit.WebView";

    @Nullable
    static String getHint(View view){
        String hint = null;
        // Any view that is not a TextView, or has no hint, yields null.
        if (view instanceof TextView){
            if (((TextView) view).getHint() != null) {
                hint = ((TextView) view).getHint().toString();
            }
        }
        return hint;
    }

    @Nullable
    static String getTint(View view) {
        String tint = null;

        if (view != null) {
            // Only a background's color filter is read; a view with no background or no filter
            // yields null.
            Drawable background = view.getBackground();
            if (background != null) {
                ColorFilter colorFilter = background.getColorFilter();
                if (colorFilter != null) {
                    tint = view.getBackground().getColorFilter().toString();
                }
            }
        }

        return tint;
    }

    static boolean isChecked(View view) {
        boolean isChecked = false;
        if (view instanceof CompoundButton) {
            isChecked = (((CompoundButton) view).isChecked());
        }
        return isChecked;
    }

    static RGBA fetchBGColor(View view) {
        // A missing background or a non-ColorDrawable background (for example a gradient or a
        // bitmap) yields null. Only a solid color can be split into components.
        Drawable drawable = view.getBackground();
        if (drawable == null) {
            return null;
        }
        RGBA rgba;
        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            // Components are 0–255 each. For example, 0x80FF0000 becomes r=255, g=0, b=0, a=128.
            rgba = new RGBA(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        } else {
            rgba = null;
        }
        return rgba;
    }

    @Nullable
    static String fetchLabel(View view) {
        String label = null;
        // getLabelFor holds the numeric id of the labelled view, so the label is that id in
        // decimal, not a resource name.
        if (view.getLabelFor() != View.NO_ID) {
            label = String.valueOf(view.getLabelFor());
        }
        return label;
    }

    static String fetchText(View view) {
        String text = null;
        if (view instanceof TextView) {
            text = String.valueOf(((TextView) view).getText());
        }
        return text;
    }

    @Nullable
    static String fetchTag(View view) {
        String tag = null;
        Object objectTag = view.getTag();
        if (objectTag == null) {
            return tag;
        }
        try {
            // Tags of any type other than String are dropped and give null.
            if (!(objectTag instanceof String)) {
                return tag;
            }
            tag = objectTag.toString();
        } catch (Exception ignored) {
        }
        return tag;
    }

    static String getContentDescription(View view) {
        String contentDescription = null;
        if (view == null) {
            return contentDescription;
        }

        CharSequence contentDescriptionChar = view.getContentDescription();
        if (contentDescriptionChar == null) {
            return contentDescription;
        }
        // Trimming means a whitespace-only description comes back as an empty string rather than
        // null.
        contentDescription = String.valueOf(contentDescriptionChar).trim();
        return contentDescription;
    }

    static String getScrollParentId(final ViewGroup viewGroup) {

        String resId = null;

        // Views with nested scrolling enabled count as their own scroll parent. A ScrollView
        // parent makes either the first child ScrollView or this group the scroll parent.
        if (viewGroup.isNestedScrollingEnabled()) {
            return SnapshotUtils.fetchId(viewGroup);
        }
        if (viewGroup.getParent() instanceof ScrollView) {
            if (viewGroup.getChildAt(0) instanceof ScrollView) {
                return SnapshotUtils.fetchId(viewGroup.getChildAt(0));
            } else {
                return SnapshotUtils.fetchId(viewGroup);
            }
        }
        Method method = null;
        try {
            // The reflective call throws IllegalArgumentException when viewGroup is not a
            // ScrollView. That exception is caught, and the method then returns null.
            method = ScrollView.class.getDeclaredMethod("requestDisallowInterceptTouchEvent", boolean.class);
            method.setAccessible(true);
            Object disallow = method.invoke(viewGroup, false);
            // The invoke result goes through String.valueOf and parseBoolean, so only a result
            // that prints as "true" (case-insensitive) leads to null. Anything else, including a
            // null result, leads to the group's id.
            final boolean isAllowedTouch = Boolean.parseBoolean(String.valueOf(disallow));
            if (isAllowedTouch) {
                return resId;
            }
            return SnapshotUtils.fetchId(viewGroup);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                 IllegalArgumentException e) {
            e.printStackTrace();
        }
        return resId;
    }

    static boolean getIsEditText(View view) {
        return view instanceof EditText;
    }

    static boolean isTextView(View view) {
        return view instanceof TextView;
    }

    static boolean isImageView(View view) {
        return view instanceof ImageView;
    }

    static boolean isViewGroupRecyclerView(Class viewClass) {
        if (viewClass == null) {
            return false;
        }

        // Anonymous and local classes have a null canonical name, so they return false without
        // their superclasses being checked.
        String canonicalName = viewClass.getCanonicalName();
        if (canonicalName == null) {
            return false;
        }

        // A match anywhere up the superclass chain counts. For example, a class extending androidx
        // RecyclerView fails here, then its superclass matches on the recursive call. The walk
        // ends when getSuperclass returns null after Object.
        if (canonicalName.contains(ANDROID_SUPPORT_RECYCLERVIEW) || canonicalName.contains(ANDROIDX_RECYCLERVIEW)) {
            return true;
        }
        Class superclass = viewClass.getSuperclass();
        return isViewGroupRecyclerView(superclass);
    }

    static boolean isWebView(Class viewClass) {
        if (viewClass == null) {
            return false;
        }

        String canonicalName = viewClass.getCanonicalName();
        if (canonicalName == null) {
            return false;
        }

        if (canonicalName.contains(ANDROID_WEBVIEW)) {
            return true;
        }
        Class superclass = viewClass.getSuperclass();
        return isWebView(superclass);
    }

    static boolean canViewHorizontallyScroll(ViewGroup viewGroup, String className, Layout layoutInfo) {
        // A HorizontalScrollView always counts as horizontally scrollable. When it sits directly
        // in a ScrollView, it is also recorded as the layout's scroll parent.
        if (viewGroup instanceof HorizontalScrollView) {
            if (viewGroup.getParent() instanceof ScrollView) {
                layoutInfo.scrollParentId = SnapshotUtils.fetchId(viewGroup);
            }
            return true;
        }

        if (viewGroup instanceof GridView) {
            GridView view = (GridView) viewGroup;
            // Checking both directions catches a grid scrolled to either end. Direction -1 is left
            // and 1 is right.
            return view.canScrollHorizontally(-1) || view.canScrollHorizontally(1);
        }

        if (ANDROIDX_RECYCLERVIEW_LAYOUT_MANAGER.equals(className) || ANDROID_SUPPORT_RECYCLERVIEW_LAYOUT_MANAGER.equals(className)) {
            try {
                int lastDot = className.lastIndexOf('.');
                // The last dot becomes "$" to form the binary name of the nested class. For
                // example, "androidx.recyclerview.widget.RecyclerView.LayoutManager" becomes
                // "androidx.recyclerview.widget.RecyclerView$LayoutManager", which is what
                // Class.forName needs.
                Class<?> recyclerLayoutManager = Class.forName(className.substring(0, lastDot) + "$" + className.substring(lastDot + 1));
                // viewGroup is assumed to expose a public getLayoutManager(). A group without a
                // layout manager is reported as not scrollable.
                Object layoutManager = viewGroup.getClass().getMethod("getLayoutManager").invoke(viewGroup);
                if (layoutManager == null) {
                    return false;
                }
                Method canScrollHorizontallyMethod = recyclerLayoutManager.getMethod("canScrollHorizontally");
                canScrollHorizontallyMethod.setAccessible(true);
                Object value = canScrollHorizontallyMethod.invoke(layoutManager);
                return Boolean.parseBoolean(String.valueOf(value));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException e) {
                e.printStackTrace();
                // When reflection fails, the view is still flagged as a RecyclerView in
                // layoutInfo, and horizontal scrolling is reported as false.
                layoutInfo.isRecyclerView = true;
            }
        }
        return false;
    }

    static String getImportantForAccessibilityStr(View view) {
        switch (ViewCompat.getImportantForAccessibility(view)) {
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES:
                return "yes";
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO:
                return "no";
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS:
                return "noHideDescendants";
            case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO:
            // Unknown values from ViewCompat fall through to "auto" together with the explicit
            // AUTO constant.
            default:
                return "auto";
        }
    }

    /**
     * The returned array is {x, y}. It is window-relative when the flag is set and screen-relative
     * otherwise.
     */
    static int[] getViewLocation(View view, boolean isImmersiveAndIsRootAndDecorSame) {
        int[] co_ord = new int[2];
        if (isImmersiveAndIsRootAndDecorSame) {
            view.getLocationInWindow(co_ord);
        } else {
            view.getLocationOnScreen(co_ord);
        }

        return co_ord;
    }
}
