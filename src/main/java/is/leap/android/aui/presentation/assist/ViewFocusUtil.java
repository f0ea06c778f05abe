/*
 * Helpers for focusing the first EditText under a view and for measuring a view's usable area.
 * focusEditText searches depth-first in child order and stops at the first match. The bounds
 * helpers choose between the activity's visible frame and a padding-reduced rectangle.
 */
package is.leap.android.aui.presentation.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import is.leap.android.aui.util.ViewUtils;

public class ViewFocusUtil {

    static boolean focusEditText(View view) {
        if (view == null) return false;

        if (view instanceof EditText) {
            focusView(view);
            return true;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (focusEditText(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void focusView(View view) {
        // An already-focused view is left alone. Otherwise focus in touch mode is enabled first,
        // because requestFocus fails in touch mode on views that lack it.
        if (view.isFocused()) return;
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    public static boolean isWithinScreen(Rect rect, Rect screenBounds, int offset) {
        // Example: top 1700, height 200, offset 100 and screen height 1600 give 1700 + 100 - 100 =
        // 1700 > 1600, so the rectangle is outside.
        return rect.top + rect.height() / 2 - offset <= screenBounds.height();
    }

    public static Rect getPaddedRect(View view) {
        return new Rect(view.getLeft(), view.getTop(),
                view.getRight() - view.getPaddingRight() - view.getPaddingLeft(),
                view.getBottom() - view.getPaddingTop() - view.getPaddingBottom());
    }

    public static Rect getBoundsForActivity(Activity activity, View view) {
        // The decor view uses the activity's visible frame, and any other container uses its own
        // padded rectangle.
        return ViewUtils.isDecorView(activity, view) ? ViewUtils.getVisibleFrame(activity) : getPaddedRect(view);
    }
}
