package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

import is.leap.android.aui.util.ViewUtils;

/**
 * Scrolls the instruction's scroll view so that an anchor outside the visible frame comes into
 * view. The arrow is kept hidden while the scroll runs: onScrollStarted when it starts,
 * onScrollSettled once it has settled.
 */
class ArrowGuard {
    private static final long SCROLL_SETTLE_MS = 400;

    interface Listener {
        void onScrollStarted();

        void onScrollSettled();
    }

    /**
     * @param anchorBounds the anchor's bounds in overlay coordinates
     * @param scrollView   the instruction's scrolling parent; nothing is done without one
     * @param appBarView   a bar above the scroll view whose height is not usable room, or null
     * @return true when a scroll was started
     */
    static boolean handle(Activity activity, Rect anchorBounds, View scrollView, View appBarView,
                          final Listener listener) {
        if (activity == null || anchorBounds == null || scrollView == null) return false;

        Rect visible = ViewUtils.getVisibleFrame(activity);
        int top = visible.top;
        if (appBarView != null && appBarView.getVisibility() == View.VISIBLE) {
            top += appBarView.getHeight();
        }
        int bottom = visible.bottom;
        int margin = ViewUtils.toPixelsInt(activity, 16);

        int dy;
        if (anchorBounds.top < top) {
            dy = anchorBounds.top - top - margin;
        } else if (anchorBounds.bottom > bottom) {
            // A tall anchor is scrolled only far enough to bring its top into view.
            dy = Math.min(anchorBounds.bottom - bottom + margin, anchorBounds.top - top);
        } else {
            return false;
        }
        if (dy == 0 || !scrollView.canScrollVertically(dy > 0 ? 1 : -1)) return false;

        if (listener != null) listener.onScrollStarted();
        if (scrollView instanceof ScrollView) {
            ((ScrollView) scrollView).smoothScrollBy(0, dy);
        } else if (scrollView instanceof AbsListView) {
            ((AbsListView) scrollView).smoothScrollBy(dy, (int) SCROLL_SETTLE_MS / 2);
        } else {
            scrollView.scrollBy(0, dy);
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onScrollSettled();
            }
        }, SCROLL_SETTLE_MS);
        return true;
    }
}
