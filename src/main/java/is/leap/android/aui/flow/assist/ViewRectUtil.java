/*
 * Turns view and web element positions into rectangles relative to an overlay container and
 * decides whether an anchor is in view. dispatchBound takes the safe area from FocusHelper. With
 * the keyboard showing, it first checks there is room above it, else reports the anchor out of
 * view. It then classifies the anchor against the safe area and calls onAnchorChanged for in view
 * or onAnchorOutOfView with position 2 or 3. The other methods convert window, global or web-page
 * coordinates and size the arrow strip.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.overlay.assist.listener.RectListener;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.LeapCoreCache;

import org.json.JSONObject;

public class ViewRectUtil {
    // 1 = inside the safe area, 2 = mostly above it, 3 = mostly below it
    private static int getRelativePosition(Rect anchorRect, Rect safeRect) {
        int position;
        // More than 60% of the height below the safe bottom means 3. Example: top 1800, height
        // 200, safe bottom 1900 gives 1920 > 1900.
        if (anchorRect.top + anchorRect.height() * 0.6 > safeRect.bottom) {
            position = 3;
        } else if (anchorRect.bottom - anchorRect.height() * 0.4 < safeRect.top) {
            // More than 60% above the safe top. Example: bottom 100, height 200, safe top 50 gives
            // 20 < 50.
            position = 2;
        } else {
            position = 1;
        }
        return position;
    }

    /**
     * Window position minus the root's left and top padding, so the result is in the root's
     * content coordinates.
     */
    public static Rect getRelativeRect(View rootView, final View target){
        if (target == null) return null;
        Rect rect = getWindowRect(target);

        Rect bounds = new Rect();
        final int x = rootView.getPaddingLeft();
        final int y = rootView.getPaddingTop();

        bounds.left = rect.left - x;
        bounds.top = rect.top - y;
        bounds.right = rect.right - x;
        bounds.bottom = rect.bottom - y;
        return bounds;
    }

    /**
     * Same padding shift, but from the clipped visible part of the target, so a partly hidden view
     * gives a smaller rectangle.
     */
    public static Rect getGlobalRect(View rootView, View target){
        if (target == null) return null;
        Rect globalRect = new Rect();
        target.getGlobalVisibleRect(globalRect);

        final int x = rootView.getPaddingLeft();
        final int y = rootView.getPaddingTop();

        globalRect.left = globalRect.left - x;
        globalRect.top = globalRect.top - y;
        globalRect.right = globalRect.right - x;
        globalRect.bottom = globalRect.bottom - y;

        return globalRect;
    }

    /**
     * JSON values are truncated to int before scaling by the cached web view scale. Only
     * webViewOffset[1] is read and added to top and bottom. Example: top 100, scale 2.5, offset
     * 300 gives 550. Missing keys count as 0.
     */
    public static Rect parseRect(JSONObject boundsJson, int[] webViewOffset) {
        if (boundsJson == null) return null;

        final Rect bounds = new Rect();

        float scale = LeapCoreCache.webViewScale;

        final int left = (int) boundsJson.optDouble("left", 0);
        final int top = (int) boundsJson.optDouble("top", 0);
        final int right = (int) boundsJson.optDouble("right", 0);
        final int bottom = (int) boundsJson.optDouble("bottom", 0);

        bounds.left = (int) (left * scale);
        bounds.top = (int) (top * scale) + webViewOffset[1];
        bounds.right = (int) (right * scale);
        bounds.bottom = (int) (bottom * scale) + webViewOffset[1];

        return bounds;
    }

    /**
     * Full-width strip inset by horizontal padding, ending above the bottom offset and icon
     * margin. Example with 16 px padding and 100 px arrow height: width 1080, height 2000, margin
     * 80, offset 0 gives (16, 1820, 1064, 1920).
     */
    public static Rect getArrowBounds(int viewWidth, int displayHeight, final int iconMargin) {
        Rect bounds = new Rect();
        final Context context = AuiCore.getInstance().getContext();
        final int horizontalPadding = ViewUtils.toPixelsInt(context, 8);
        final int arrowHeight = ViewUtils.toPixelsInt(context, 50);

        bounds.left = horizontalPadding;
        bounds.bottom = displayHeight - AuiState.getBottomOffset(context) - iconMargin;
        bounds.top = bounds.bottom - arrowHeight;
        bounds.right = viewWidth - horizontalPadding;

        return bounds;
    }

    private static Rect getWindowRect(final View view) {
        Rect bounds = new Rect();
        // A null view yields an empty rectangle at the origin, not null.
        if (view == null) return bounds;

        final int[] coords = new int[2];
        view.getLocationInWindow(coords);
        final int x = coords[0];
        final int y = coords[1];

        return new Rect(x, y, x + view.getWidth(), y + view.getHeight());
    }

    static void dispatchBound(Activity activity, final View container, final View anchor,
                              Rect bounds, final RectListener listener) {
        // Without an activity or bounds, no listener method is called at all.
        if (activity == null)
            return;

        Rect visibleRect = FocusHelper.getSafeRect(activity, container);
        if (visibleRect == null || bounds == null) return;

        int relativePosition;
        // In landscape soft input mode the rectangles are recomputed from the container: the
        // anchor's global visible rect and the padded container rect.
        if (ViewUtils.isKeyboardVisible(activity)) {
            final boolean isLandscape = ViewUtils.isLandscape(ViewUtils.getSoftInputMode(activity));
            if (isLandscape) {
                bounds = getGlobalRect(container, anchor);
                visibleRect = FocusHelper.getVisibleRect(container);
            }

            final int margin = AuiState.getTopOffset(activity);
            if (!FocusHelper.isEnoughSpace(bounds, visibleRect, margin)) {
                // With too little room above the keyboard, the anchor is reported below the view
                // with direction 1, before any classification.
                listener.onAnchorOutOfView(3, 1, bounds);
                return;
            }
            relativePosition = getRelativePosition(bounds, visibleRect);
        } else {
            relativePosition = getRelativePosition(bounds, visibleRect);
        }

        // Position 1 means in view; 2 and 3 are passed on as out of view with direction 2.
        if (relativePosition == 1) {
            listener.onAnchorChanged(bounds);
            return;
        }
        listener.onAnchorOutOfView(relativePosition, 2, bounds);
    }
}
