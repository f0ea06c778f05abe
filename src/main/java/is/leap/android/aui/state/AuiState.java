package is.leap.android.aui.state;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.IconSetting;

/**
 * Shared state of the UI module: the screen size, the icon setting of the current config and
 * whether the user dismissed the discovery. AuiCore fills it before any assist is shown.
 */
public class AuiState {
    public static IconSetting iconSetting;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean discoveryDismissed;

    /**
     * The top system inset (status bar). On API 23 and later the stable inset of the root window
     * is used once the decor view is attached.
     */
    public static int getTopInset(Activity activity) {
        int topInset = ViewUtils.getStatusBarHeight(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            if (decor.getRootWindowInsets() != null) {
                topInset = decor.getRootWindowInsets().getStableInsetTop();
            }
        }
        return topInset;
    }

    /**
     * Margin kept above the keyboard when checking whether an anchor still has room.
     */
    public static int getTopOffset(Activity activity) {
        return getTopInset(activity);
    }

    /**
     * Room kept below the arrow for the floating icon (the large icon is 52dp).
     */
    public static int getBottomOffset(Context context) {
        return ViewUtils.toPixelsInt(context, 52);
    }

    public static int getStatusBarHeight(Context context) {
        return ViewUtils.getStatusBarHeight(context);
    }
}
