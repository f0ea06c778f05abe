/*
 * Static helpers for display measurements, background handler threads and package version data.
 * Screen sizes are read from an activity, and the getCurrent variants use LeapCoreInternal's
 * current activity. With a null activity both width and height return 0. Height comes from the
 * decor view from API 23 on; below that it is the visible frame in landscape or the display size
 * in portrait. createHandlerThread starts a named thread whose looper createHandler then binds a
 * Handler to.
 */
package is.leap.android.snap.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.Logger;

public class SystemUtils {

    public static int dpToPx(Context context, float dp) {
        // Multiplies by the density scale and truncates toward zero, for example 16dp at density
        // 2.0 gives 32px, and 3dp at 1.5 gives 4.5, which becomes 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    static float pxToDp(float px, Context context) {
        // The float cast avoids integer division; at 480 dpi the scale is 480/160 = 3.0, so 90px
        // gives 30dp.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getCurrentScreenWidth() {
        return getScreenWidth(LeapCoreInternal.getCurrentActivity());
    }

    public static int getCurrentScreenHeight() {
        return getScreenHeight(LeapCoreInternal.getCurrentActivity());
    }

    public static int getScreenWidth(Activity activity) {
        if (activity == null) {
            return 0;
        }

        Rect screenBoundWithoutNav = getScreenRect(activity);
        return screenBoundWithoutNav.width();
    }

    public static Rect getScreenRect(final Activity activity) {
        Rect result = new Rect();
        if (activity == null) {
            return result;
        }

        // getRectSize fills a rect anchored at 0,0, so width() equals the display width in pixels.
        activity.getWindowManager().getDefaultDisplay().getRectSize(result);
        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int getScreenHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }

        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The decor view reports 0 until it has been laid out, for example when called during
            // onCreate.
            height = getDecorHeight(activity);
        } else {
            height = getAvailableHeight(activity);
        }
        return height;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getDecorHeight(@NonNull final Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        return decorView.getHeight();
    }

    private static int getAvailableHeight(@NonNull final Activity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The visible display frame leaves out areas covered by system windows such as the
            // status bar.
            return getVisibleFrame(activity).height();
        } else {
            return getDisplayHeight(activity);
        }
    }

    @NonNull
    private static Rect getVisibleFrame(@NonNull final Activity activity) {
        Rect frame = new Rect();
        final View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(frame);
        return frame;
    }

    private static int getDisplayHeight(@NonNull final Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point.y;
    }

    public static Handler createHandler(HandlerThread thread) {
        // Expects a started thread: getLooper returns null for a thread that is not alive, and a
        // Handler cannot be built on a null looper.
        return new Handler(thread.getLooper());
    }

    public static HandlerThread createHandlerThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package manager gives the same null result as a name that is not found.
            if (packageManager == null) {
                return null;
            }

            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(e.getMessage());
            return null;
        }
    }

    public static String getVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {
            // Returns the literal text NULL, not a null reference, when there is no package info.
            return "NULL";
        } else {
            long appVersionCode;
            // From API 28 the long code also carries versionCodeMajor in its upper bits; older
            // releases widen the int versionCode, so versionCode 42 becomes "42".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
            return String.valueOf(appVersionCode);
        }
    }

}
