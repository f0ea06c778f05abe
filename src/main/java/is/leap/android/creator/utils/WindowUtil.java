package is.leap.android.creator.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.util.List;

/**
 * The creator's window helpers over the core's WindowUtil, which finds the app's own windows and
 * leaves out toasts and overlay windows such as the creator's icon.
 */
public class WindowUtil {

    public static View getTopWindowView(Activity activity) {
        return is.leap.android.core.WindowUtil.getTopWindowView(activity);
    }

    /**
     * Draws the activity's windows, bottom to top, each at its place on screen, so a dialog shows
     * over its activity. With no window found, the top window's view is drawn alone. Returns null
     * when there is nothing of positive size to draw.
     */
    public static Bitmap takeScreenshotBitmap(Activity activity) {
        List<is.leap.android.core.WindowUtil.RootWindow> roots =
                is.leap.android.core.WindowUtil.getValidRootViews(activity);
        if (roots.isEmpty()) {
            View view = getTopWindowView(activity);
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        }

        // The bounds are already offset so the top-left window starts at (0, 0).
        int width = 0;
        int height = 0;
        for (is.leap.android.core.WindowUtil.RootWindow root : roots) {
            width = Math.max(width, root.bounds.right);
            height = Math.max(height, root.bounds.bottom);
        }
        if (width <= 0 || height <= 0) return null;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (is.leap.android.core.WindowUtil.RootWindow root : roots) {
            Rect bounds = root.bounds;
            int saveCount = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            root.view.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        return bitmap;
    }
}
