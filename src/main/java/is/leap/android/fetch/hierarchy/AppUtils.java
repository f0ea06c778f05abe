/*
 * Collects device and screen facts for hierarchy capture: whether the device counts as a tablet,
 * pixel-to-dp conversion, immersive-mode detection and screen width and height, plus a random
 * identifier with a fixed prefix. The screen-size overloads take a precomputed immersive flag.
 * When the flag is set, they measure from the root view's window position and its scaled size.
 * Otherwise they fall back to the display rectangle, and the height adds back the gap between the
 * real and usable display heights.
 */
package is.leap.android.fetch.hierarchy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.UUID;

class AppUtils {

    private static final String JINY_HIERARCHY = "JinyAuthHierarchy";
    public final static String DEVICE_TYPE_PHONE = "PHONE";
    public final static String DEVICE_TYPE_TABLET = "TABLET";


    public static String getDeviceType(Context context) {
        if (isTablet(context)) {
            return DEVICE_TYPE_TABLET;
        }

        return DEVICE_TYPE_PHONE;
    }

    public static boolean isTablet(Context context) {
        // A null context gives false; otherwise the answer comes from a boolean resource, so it
        // follows the resource qualifiers that match the current configuration.
        return (context != null && context.getResources().getBoolean(R.bool.leapTabletCheck));
    }

    public static float convertPixelsToDp(float px, Context context) {
        final float dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Example: at densityDpi 480 against the default of 160 the factor is 3, so 300 px becomes
        // 100 dp.
        return px / (dpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    // Immersive when system bars only show transiently on swipe, or the window is fullscreen
    public static boolean isImmersiveMode(Activity activity) {
        // A missing activity, window or decor view counts as not immersive rather than throwing.
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null)
            return false;
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        if (windowInsetsController == null)
            return false;
        return (windowInsetsController.getSystemBarsBehavior() == WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                || ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

    }

    public static boolean isRootViewAndDecorViewSame(Activity currentActivity, View rootView) {
        if (currentActivity == null || currentActivity.getWindow() == null || rootView == null)
            return false;
        // This compares references, not view contents.
        return currentActivity.getWindow().getDecorView() == rootView;
    }


    public static int getScreenHeight(Activity activity) {

        if (activity == null)
            return 0;

        int navBarHeight = getNavBarHeight(activity);
        Rect screenBoundWithoutNav = getScreenBoundWithoutNav(activity);

        // Example: a usable height of 2160 plus a gap of 120 gives 2280.
        return navBarHeight + screenBoundWithoutNav.bottom;
    }

    private static int getNavBarHeight(Activity activity) {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The usable height must be read before getRealMetrics overwrites the same DisplayMetrics
        // object.
        int displayHeight = dm.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int realDisplayHeight = dm.heightPixels;

        // The absolute difference is used, so the result is never negative.
        return Math.abs(realDisplayHeight - displayHeight);
    }

    public static Rect getScreenBoundWithoutNav(Activity activity) {
        Rect rect = new Rect();

        if (activity == null)
            return rect;

        // getRectSize fills the rectangle from origin 0,0, so bottom and width() equal the usable
        // display size.
        activity.getWindowManager().getDefaultDisplay().getRectSize(rect);

        return rect;
    }

    public static int getScreenWidth(Activity currentActivity) {
        if (currentActivity == null)
            return 0;

        Rect boundWithoutNav = getScreenBoundWithoutNav(currentActivity);
        return boundWithoutNav.width();
    }


    public static boolean isImmersiveModeAndIsRootViewAndDecorViewSame(Activity activity, View rootView) {
        // The root view is only compared when the window is immersive.
        return isImmersiveMode(activity) && isRootViewAndDecorViewSame(activity, rootView);
    }

    /**
     * When the flag is true, rootView must be non-null because it is dereferenced without a check.
     */
    static int getScreenHeight(Activity activity, View rootView, boolean isImmersiveModeAndIsRootViewAndDecorViewSame) {
        if (isImmersiveModeAndIsRootViewAndDecorViewSame) {

            int[] rootLocationInWindow = new int[2];
            rootView.getLocationInWindow(rootLocationInWindow);
            int rootHeight = (int) (rootView.getHeight() * rootView.getScaleY());
            // Example: a view 1000 px tall with scaleY 1.0 placed at window y 80 gives a height of
            // 1080.
            return rootHeight + rootLocationInWindow[1];
        }

        return AppUtils.getScreenHeight(activity);
    }

    static int getScreenWidth(Activity activity, View rootView, boolean isRootViewImmersiveFullscreen) {
        if (isRootViewImmersiveFullscreen) {
            int[] rootLocationInWindow = new int[2];
            rootView.getLocationInWindow(rootLocationInWindow);

            int rootWidth = (int) (rootView.getWidth() * rootView.getScaleX());
            // The width is measured to the right edge of the root view in window coordinates.
            return rootLocationInWindow[0] + rootWidth;
        }
        return AppUtils.getScreenWidth(activity);
    }

    static String fetchUUID() {
        StringBuilder builder = new StringBuilder();
        // There is no separator between the prefix and the first UUID; only the two UUIDs are
        // joined by a dash.
        return builder.append(JINY_HIERARCHY).append(UUID.randomUUID()).append("-").append(UUID.randomUUID()).toString();
    }

}
