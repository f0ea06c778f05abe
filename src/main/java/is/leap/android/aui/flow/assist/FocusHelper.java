/*
 * Focus and space helpers for assist anchors. A depth-first search gives focus to the first
 * EditText under a view. isEnoughSpace checks whether an anchor's vertical midpoint, less a
 * margin, fits within a visible frame's height. getSafeRect chooses that frame: the activity's
 * visible frame for the decor view, else the container's bounds trimmed by padding.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import is.leap.android.aui.util.ViewUtils;

public class FocusHelper {
    // Depth-first search for the first EditText, which then gets focus
    static boolean focusFirstEditText(final View view) {

        // Null children end the branch without focusing.
        if (view == null) return false;

        if (view instanceof EditText) {
            focusView(view);
            return true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            int count = group.getChildCount();

            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                if (focusFirstEditText(child))
                    return true;
            }
        }
        return false;
    }

    /**
     * Making the view focusable in touch mode lets requestFocus succeed while the device is in
     * touch mode.
     */
    private static void focusView(final View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Compares the anchor's midpoint, less margin, with the frame's height, not its bottom.
     * Example: top 900, height 200, margin 60 gives 940, which fits a frame 1000 high.
     */
    public static boolean isEnoughSpace(final Rect anchorRect,
                                        final Rect visibleFrame,
                                        final int margin) {
        return (anchorRect.top + anchorRect.height() / 2 - margin)
                <= visibleFrame.height();
    }

    /**
     * Left and top come from the layout position; right and bottom are cut by the summed paddings.
     * Example: right 1080 with 20 px padding each side gives 1040.
     */
    public static Rect getVisibleRect(final View container) {
        return new Rect(
                container.getLeft(),
                container.getTop(),
                container.getRight() - container.getPaddingRight() - container.getPaddingLeft(),
                container.getBottom() - container.getPaddingTop() - container.getPaddingBottom()
        );
    }

    public static Rect getSafeRect(final Activity activity, final View container) {
        return ViewUtils.isDecorView(activity, container)
                ? ViewUtils.getVisibleFrame(activity)
                : getVisibleRect(container);
    }
}
