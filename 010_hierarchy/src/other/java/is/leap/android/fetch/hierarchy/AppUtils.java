/*
 * Supplies the screen and device measurements used for hierarchy capture: the device type from a
 * resource flag, pixel-to-dp conversion, immersive-mode detection, screen width and height, and
 * node ids. When the window is immersive and the root view is the decor view, the screen size is
 * taken from the root view's window position plus its scaled size. Otherwise it comes from the
 * default display's rectangle, with the navigation bar height added to the height.
 */
package is.leap.android.fetch.hierarchy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.UUID;

 class AppUtils {

    /**
     * Fixed prefix that every id from fetchUUID starts with.
     */
    private static final String JINY_HIERARCHY = "JinyAuthHierarchy";

    public static final String DEVICE_TYPE_PHONE = "PHONE";
    public static final String DEVICE_TYPE_TABLET = "TABLET";

    public static String getDeviceType(Context currentActivity){
        return isTablet(currentActivity) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    public static boolean isTablet(Context context) {
        // A null context is reported as a phone. Otherwise the answer comes from a boolean
        // resource, so it follows the resource qualifiers that match the device.
        return context != null && context.getResources().getBoolean(R.bool.leapTabletCheck);
    }

    public static float convertPixelsToDp(float px, Context context){
        // densityDpi / 160 is the dp scale factor. For example, at 480 dpi the factor is 3, so 300
        // px becomes 100 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static boolean isImmersiveMode(Activity activity){

        if(activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null){
            WindowInsetsControllerCompat windowInsetsController =
                    ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
            // Without a controller the window is treated as not immersive.
            if (windowInsetsController == null) {
                return false;
            }
            // Read the behavior of the hidden system bars
            int behavior = windowInsetsController.getSystemBarsBehavior();
            // The window counts as immersive if the bars reappear transiently on swipe, or if the
            // legacy fullscreen flag is set.
            return behavior == WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE ||
                    (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        }

        return false;
    }

    public static boolean isRootViewAndDecorViewSame(Activity currentActivity, View rootView){
        if(currentActivity != null && currentActivity.getWindow() != null && rootView != null){
            // Compares references, so only the decor view object itself matches.
            return currentActivity.getWindow().getDecorView() == rootView;
        }
        return false;
    }
    public static int getScreenHeight(Activity activity){
        if (activity == null) return 0;
        // Adds the bar height back onto the display bounds. For example, a usable height of 2200
        // and a real height of 2340 give 140, so the result is 2200 + 140 = 2340.
        int navigationBarHeight = getNavBarHeight(activity);
        Rect bounds = getScreenBoundWithoutNav(activity);
        return bounds.bottom + navigationBarHeight;
    }

    private static int getNavBarHeight(Activity activity) {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int realHeight = metrics.heightPixels;

        // getMetrics gives the usable height and getRealMetrics the full height. Math.abs keeps
        // the difference from going negative.
        return Math.abs(realHeight - usableHeight);
    }

    public static Rect getScreenBoundWithoutNav(Activity activity) {
        Rect bound = new Rect();
        // A null activity yields an empty rectangle, so callers get 0 for both width and height.
        if (activity == null) return bound;
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRectSize(bound);
        return bound;
    }

    public static int getScreenWidth(Activity currentActivity) {
        if (currentActivity == null) return 0;
        Rect bounds = getScreenBoundWithoutNav(currentActivity);
        return bounds.width();
    }

     static boolean isImmersiveModeAndIsRootViewAndDecorViewSame(Activity activity, View rootView){
        return isImmersiveMode(activity) && isRootViewAndDecorViewSame(activity, rootView);
    }

    static int getScreenHeight(Activity activity, View rootView, boolean isImmersiveAndIsRootAndDecorSame){
        // The flag is true only when isRootViewAndDecorViewSame has already found rootView
        // non-null. The height is the window y plus the scaled height: y 0, height 2400 and scaleY
        // 1 give 2400.
        if(isImmersiveAndIsRootAndDecorSame){
            int[] co_ord =  new int[2];
            rootView.getLocationInWindow(co_ord);
            return co_ord[1] + (int)(rootView.getHeight() * rootView.getScaleY());
        }
        return AppUtils.getScreenHeight(activity);
    }

    static int getScreenWidth(Activity activity, View rootView, boolean isImmersiveAndIsRootAndDecorSame){
        // Same as the height case along x. For example, x 0, width 1080 and scaleX 1 give 1080.
        if(isImmersiveAndIsRootAndDecorSame){
            int[] co_ord =  new int[2];
            rootView.getLocationInWindow(co_ord);
            return co_ord[0] + (int)(rootView.getWidth() * rootView.getScaleX());
        }
        return AppUtils.getScreenWidth(activity);
    }

    static String fetchUUID(){
        // Joins the prefix, a random UUID, "-" and a second random UUID into one node id.
        return JINY_HIERARCHY + UUID.randomUUID() + "-" +
                UUID.randomUUID();
    }
}
