/*
 * Converts anchor positions into rectangles in a container's coordinates and classifies them
 * against the visible area. Native views are measured from their window location with their scale
 * factors applied, and both native paths subtract the container's left and top padding. Web
 * elements come from JSON coordinates multiplied by the cached WebView scale plus a pixel offset.
 * placeArrow ties these together and reports the anchor to a RectListener as on screen or out of
 * view, with a direction code.
 */
package is.leap.android.aui.presentation.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import is.leap.android.aui.overlay.assist.listener.RectListener;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.LeapCoreCache;

import org.json.JSONObject;

public class BoundsUtil {

    // 3: below the screen, 2: above the screen, 1: on screen
    private static int getVerticalPosition(Rect rect, Rect screenBounds) {
        // The rectangle counts as below when more than 40% of its height lies past the bottom, and
        // as above when more than 60% lies above the top. Example: top 900, height 200, bottom
        // 1000 gives 900 + 120 = 1020 > 1000, so the result is 3.
        if (rect.top + rect.height() * 0.6 > screenBounds.bottom) {
            return 3;
        }
        if ((rect.bottom - rect.height() * 0.4) < (screenBounds.top)) {
            return 2;
        }
        return 1;
    }

    public static Rect getRelativeBounds(View container, View view) {
        if (view == null || container == null) return null;
        // Uses the window location and the scaled size, so a view scaled by 0.5 reports half its
        // laid-out width and height. The result is shifted only by the container's padding.
        Rect windowBounds = getWindowBounds(view);
        Rect relativeBounds = new Rect();
        int xOffset = container.getPaddingLeft();
        int yOffset = container.getPaddingTop();

        relativeBounds.left = windowBounds.left - xOffset;
        relativeBounds.top = windowBounds.top - yOffset;
        relativeBounds.right = windowBounds.right - xOffset;
        relativeBounds.bottom = windowBounds.bottom - yOffset;

        return relativeBounds;
    }

    public static Rect getVisibleBounds(View container, View view) {
        if (view == null || container == null) return null;
        Rect rect = new Rect();
        // getGlobalVisibleRect clips to the part of the view actually visible, unlike the
        // window-based bounds used by getRelativeBounds.
        view.getGlobalVisibleRect(rect);
        int xOffset = container.getPaddingLeft();
        int yOffset = container.getPaddingTop();
        rect.left = rect.left - xOffset;
        rect.top = rect.top - yOffset;
        rect.right = rect.right - xOffset;
        rect.bottom = rect.bottom - yOffset;
        return rect;
    }

    /**
     * offset must hold at least two entries, x then y. Missing keys default to 0, and each value
     * is truncated to int both before and after scaling. Example: left 10.7, scale 2.5 and x
     * offset 30 give 10, then 25, then 55.
     */
    public static Rect getBoundsFromJson(JSONObject body, int[] offset) {
        if (body == null) return null;
        Rect rect = new Rect();
        float scale = LeapCoreCache.webViewScale;
        int left = (int) body.optDouble("left", 0);
        int top = (int) body.optDouble("top", 0);
        int right = (int) body.optDouble("right", 0);
        int bottom = (int) body.optDouble("bottom", 0);
        rect.left = (int) (left * scale) + offset[0];
        rect.top = (int) (top * scale) + offset[1];
        rect.right = (int) (right * scale) + offset[0];
        rect.bottom = (int) (bottom * scale) + offset[1];
        return rect;
    }

    private static Rect getWindowBounds(View target) {
        Rect rect = new Rect();
        // A null target yields an empty rectangle at the origin.
        if (target == null) return rect;
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        int left = loc[0];
        int top = loc[1];
        int right = left + (int) (target.getWidth() * target.getScaleX());
        int bottom = top + (int) (target.getHeight() * target.getScaleY());
        return new Rect(left, top, right, bottom);
    }

    static void placeArrow(Activity activity, View container, View view, Rect rect, RectListener listener) {
        if (activity == null || container == null) return;

        Rect paddedBounds = ViewFocusUtil.getBoundsForActivity(activity, container);
        if (paddedBounds == null || rect == null) return;
        Rect anchorBounds = rect;
        // When the keyboard is visible and the window does not resize for it (adjust-nothing
        // mode), the clipped visible bounds and the container's padded rectangle replace the
        // defaults.
        if (ViewUtils.isKeyboardVisible(activity)) {
            if ((ViewUtils.getSoftInputMode(activity) & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
                anchorBounds = getVisibleBounds(container, view);
                paddedBounds = ViewFocusUtil.getPaddedRect(container);
            }
            // With the keyboard visible, an anchor whose vertical centre lies beyond the screen
            // height plus the bottom offset is reported with direction 3 and inLine 1.
            if (!ViewFocusUtil.isWithinScreen(anchorBounds, paddedBounds, AuiState.getBottomOffset(activity))) {
                listener.onAnchorOutOfView(3, 1, anchorBounds);
                return;
            }
        }
        // Code 1 reports the rectangle as on screen, and codes 2 and 3 are reported as out of view
        // with inLine 2.
        int position = getVerticalPosition(anchorBounds, paddedBounds);
        if (position == 1) {
            listener.onAnchorChanged(anchorBounds);
        } else {
            listener.onAnchorOutOfView(position, 2, anchorBounds);
        }
    }
}
