package is.leap.android.aui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import is.leap.android.aui.R;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.flow.assist.FocusHelper;
import is.leap.android.aui.flow.assist.ViewRectUtil;

import java.lang.ref.WeakReference;

/**
 * ViewUtils is a utility class for views, windows and the display.
 *
 */
public class ViewUtils
{

    /**
     * Pixel threshold for keyboard detection; -1 means not yet computed. It is computed once from
     * the first activity's density and kept for all later calls.
     */
    private static int keyboardThreshold = -1;

    // Static helpers

    public static boolean isTablet(Context context)
    {
        return context.getResources().getBoolean(R.bool.leapTabletCheck);
    }

    /**
     * Null safe way to dereference WeakReferences to views
     *
     */
    public static View getView(WeakReference<View> viewWeakReference)
    {
        return viewWeakReference == null ? null : viewWeakReference.get();
    }

    /**
     * Null safe way to dereference WeakReferences to views
     *
     * @param viewWeakReference Weak Reference to the WebView desired
     * @return If there is a WebView available to be dereferenced from the WeakReference, return it, otherwise return
     * null
     */
    public static WebView getWebView(WeakReference<WebView> viewWeakReference)
    {
        return viewWeakReference == null ? null : viewWeakReference.get();
    }


    public static Rect getScreenRect(View v)
    {
        int[] contentViewRect = new int[2];
        // Screen coordinates of the top-left corner. The size comes from the last layout, so a
        // view not yet laid out yields an empty rect.
        v.getLocationOnScreen(contentViewRect);

        int left = contentViewRect[0];
        int top = contentViewRect[1];

        int right = left + v.getWidth();
        int bottom = top + v.getHeight();

        return new Rect(left, top, right, bottom);
    }

    public static int getSoftInputMode(Activity activity)
    {
        // -1 means the activity, window or attributes were unavailable; no real mode has that
        // value.
        int result = -1;

        if (activity != null && activity.getWindow() != null && activity.getWindow().getAttributes() != null) {
            result = activity.getWindow().getAttributes().softInputMode;
        }

        return result;
    }

    /**
     * Gets visible Rect
     *
     * @param activity the current activity
     * @return a rectangle that represents the dimensions of the visible area on the screen
     */
    public static Rect getVisibleFrame(Activity activity)
    {
        Rect rect = new Rect();

        if (activity == null) {
            return rect;
        }

        // The visible frame excludes system windows such as the status bar and an open keyboard.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        return rect;
    }

    // Dp to pixels functions

    /**
     * converts dp float into pixel int equivalent.
     */
    public static int toPixelsInt(Context context, float dp)
    {
        Resources r = context.getResources();

        // The cast truncates: 50 dp at density 2.75 is 137.5, which becomes 137.
        return (int) (dp * r.getDisplayMetrics().density);
    }

    /**
     * converts dp float into pixel float equivalent.
     */
    public static float toPixels(Context context, float dp)
    {
        Resources r = context.getResources();
        return dp * r.getDisplayMetrics().density;
    }

    // Navigation bar

    /**
     * Gets the size of the status bar.
     */
    public static int getStatusBarHeight(Context context)
    {
        if (context == null) {
            return 0;
        }

        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        // Zero when the platform has no such dimension.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Gets the difference between the real and the usable display height.
     */
    public static int getNavigationBarHeightFromMetrics(Context context)
    {
        int result = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        // Read before the second call, because getRealMetrics overwrites the same metrics object.
        int usableDisplaySize = metrics.heightPixels;

        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }

        int realDisplaySize = metrics.heightPixels;

        // Example: real height 2340 and usable height 2214 give 126. A negative difference stays
        // 0.
        if (realDisplaySize > usableDisplaySize) {
            result = realDisplaySize - usableDisplaySize;
        }

        return result;
    }

    /**
     * Gets the size of the navigation bar.
     */
    public static int getNavigationBarHeight(Context context)
    {
        if (context == null) {
            return 0;
        }

        int result = 0;

        if (hasNavigationBar(context)) {
            Resources resources = context.getResources();
            // In landscape the bar is measured by its width resource instead of its height.
            String resourceName = getOrientation(context) == Configuration.ORIENTATION_PORTRAIT
                    ? "navigation_bar_height" : "navigation_bar_width";
            int resourceId = resources.getIdentifier(resourceName, "dimen", "android");

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Checks if device has permanent navigation bar.
     */
    public static boolean hasNavigationBar(Context context)
    {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // && binds tighter than ||: no menu key and no back key, or the platform config flag.
        return !hasMenuKey && !hasBackKey || hasNavigationBarConfig(context);
    }

    /**
     * Checks if navigation bar is configurable by checking navigation bar resource id.
     */
    private static boolean hasNavigationBarConfig(Context context)
    {
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && context.getResources().getBoolean(id);
    }

    /**
     * Gets resources orientation.
     */
    private static int getOrientation(Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }

    // Keyboard

    /**
     * Gets the visibility status of the keyboard.
     */
    public static boolean isKeyboardVisible(Activity activity)
    {
        if (activity == null) {
            return false;
        }

        Rect rect = getVisibleFrame(activity);
        int windowHeight = getDisplayRect(activity).height();
        //noinspection SuspiciousNameCombination
        int keypadHeight = windowHeight - (rect.height() + AuiState.getTopInset(activity));

        if (keyboardThreshold == -1) {
            keyboardThreshold = ViewUtils.toPixelsInt(activity, 50);
        }

        // Anything above 50 dp of hidden height counts as a keyboard.
        return keypadHeight > keyboardThreshold;
    }

    /**
     * Gets display rectangle
     */
    public static Rect getDisplayRect(Activity activity)
    {
        Rect rect = new Rect();

        if (activity == null) {
            return rect;
        }

        activity.getWindowManager().getDefaultDisplay().getRectSize(rect);

        return rect;
    }

    /**
     * Gets bottom inset
     */
    public static int getBottomInset(Activity activity)
    {
        int bottomInset = ViewUtils.getNavigationBarHeight(activity);

        // On API 23 and later, the stable bottom inset from the root window insets replaces the
        // resource-based height. The resource value is kept only while those insets are
        // unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity == null || activity.getWindow() == null ||
                    activity.getWindow().getDecorView().getRootWindowInsets() == null) {
                return bottomInset;
            }
            bottomInset = activity.getWindow().getDecorView().getRootWindowInsets().getStableInsetBottom();
        }

        return bottomInset;
    }

    /**
     * Hides the keyboard.
     */
    public static void hideKeyboard(Activity activity)
    {
        if (activity == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();

        if (v == null) {
            // With nothing focused, a new unattached view stands in so a token can still be
            // passed.
            v = new View(activity);
        }

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static int getDisplayWidth(Activity activity)
    {
        if (activity == null) {
            return 0;
        }

        return getDisplayRect(activity).width();
    }

    public static int getDisplayHeight(Activity activity)
    {
        if (activity == null) {
            return 0;
        }

        return getDisplayRect(activity).height();
    }

    /**
     * Checks if the soft input mode is adjust pan, alone or with an always hidden or always visible state.
     */
    public static boolean isAdjustPan(int softInputMode)
    {
        // Exact matches only: adjust pan alone, or with the always-hidden or always-visible state
        // bits. Any other flag combination returns false.
        return softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                || softInputMode == (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                || softInputMode == (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static Rect getVisibleRect(Activity activity, View anchor)
    {
        // activity must be non-null, and its decor view must be a FrameLayout.
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        Rect displayRect = new Rect();

        // An anchor at least as large as the decor in both dimensions supplies the bounds itself.
        // Otherwise the decor size minus its vertical padding is used.
        if (anchor != null && anchor != decorView && anchor.getWidth() >= decorView.getWidth() &&
                anchor.getHeight() >= decorView.getHeight()) {
            displayRect.set(0, 0, anchor.getWidth(), anchor.getHeight());
        } else {
            int displayHeight = decorView.getHeight() - decorView.getPaddingTop() - decorView.getPaddingBottom();
            displayRect.set(0, 0, decorView.getWidth(), displayHeight);
        }

        return displayRect;
    }

    public static boolean isSameRect(Rect rect1, Rect rect2)
    {
        // Null on either side, including both, counts as different.
        if (rect1 == null || rect2 == null) {
            return false;
        }

        return rect1.left == rect2.left && rect1.top == rect2.top && rect1.right == rect2.right &&
                rect1.bottom == rect2.bottom;
    }

    public static boolean isDecorView(Activity activity, View view)
    {
        return activity != null && activity.getWindow() != null && view != null
                && activity.getWindow().getDecorView() == view;
    }

    public static Rect getBoundsWithNavigation(Activity activity, boolean keyboardVisible, View view)
    {
        if (!keyboardVisible) {
            return getVisibleRect(activity, view);
        }

        // With the keyboard up, the visible frame height plus the top inset gives the bounds.
        Rect r = getVisibleFrame(activity);
        int inset = AuiState.getTopInset(activity);
        //noinspection SuspiciousNameCombination
        return new Rect(0, 0, r.width(), r.height() + inset);
    }

    public static void adjustBottomPadding(Activity activity, boolean keyboardVisible, View container, View targetView, View relative)
    {
        // targetView is not null-checked; it must be non-null whenever activity and container are.
        if (activity == null || container == null) {
            return;
        }

        Rect bounds = getBoundsWithNavigation(activity, keyboardVisible, container);
        int newWidth = bounds.width();
        int newHeight = bounds.height();
        int newPadding = getBottomInset(activity);

        if (keyboardVisible) {
            Rect rect = getVisibleFrame(activity);
            int inset = AuiState.getTopInset(activity);

            Rect r = isAdjustPan(getSoftInputMode(activity))
                    ? ViewRectUtil.getGlobalRect(container, relative)
                    : ViewRectUtil.getRelativeRect(container, relative);

            // With the keyboard up, the target view is resized and its bottom padding dropped only
            // when FocusHelper reports too little space. Otherwise it keeps its size and is padded
            // by the bottom inset.
            if (!FocusHelper.isEnoughSpace(r, rect, inset)) {
                setLayoutSize(targetView, newWidth, newHeight);
                newPadding = 0;
            }
        } else {
            setLayoutSize(targetView, newWidth, newHeight);
        }

        // Replaces all padding, so any existing left, top or right padding is cleared.
        targetView.setPadding(/*left*/ 0, /*top*/ 0, /*right*/ 0, /*bottom*/ newPadding);
    }

    private static void setLayoutSize(View view, int width, int height)
    {
        // The cast requires FrameLayout.LayoutParams or null; other params types throw
        // ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(width, height);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }

        view.setLayoutParams(layoutParams);
    }

    public static boolean isLandscape(Integer orientation)
    {
        // A null orientation counts as not landscape.
        return orientation != null && orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean hasDialogRoot(View view)
    {
        // Searches the view and all its descendants for the dialog root id.
        return view != null && view.findViewById(is.leap.android.core.R.id.leap_dialog_root) != null;
    }

    public static ImageView createImageView(Context context, int drawableRes)
    {
        ImageView iv = new ImageView(context);
        iv.setImageDrawable(context.getResources().getDrawable(drawableRes));
        return iv;
    }
}
