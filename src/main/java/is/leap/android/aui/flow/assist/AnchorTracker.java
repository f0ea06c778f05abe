/*
 * Reports an anchor view's bounds, relative to the overlay root, to a RectListener while the
 * anchor draws and the root scrolls. startTracking holds the anchor weakly, adds a scroll listener
 * on the root's observer and a draw listener on the anchor's observer, then dispatches the given
 * rect once. Each draw or scroll callback posts updateTask to the main thread, which recomputes
 * the rect and dispatches it only when it differs from the last one. stopTracking clears the last
 * rect, drops any queued update and removes both listeners.
 */
package is.leap.android.aui.flow.assist;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import is.leap.android.aui.overlay.assist.listener.RectListener;
import is.leap.android.aui.ui.overlay.OverlayViews;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;

import java.lang.ref.WeakReference;

public class AnchorTracker {
    /**
     * Main-thread handler: updateTask is posted to it and removed from it.
     */
    private final AppExecutors.ThreadHandler handler;
    private final RectListener listener;
    private final Runnable updateTask;
    private final ViewTreeObserver.OnDrawListener drawListener;
    private final ViewTreeObserver.OnScrollChangedListener scrollListener;
    private final OverlayViews host;
    /**
     * The anchor is held weakly so the tracker does not keep it reachable. Each update re-reads it
     * through getAnchorView.
     */
    private WeakReference<View> anchorRef;
    /**
     * Last rect dispatched. When it is null, the next visible update always dispatches.
     */
    private Rect lastRect;
    /**
     * Observer the draw listener was added to.
     */
    private ViewTreeObserver drawObserver;

    AnchorTracker(AppExecutors executors, RectListener listener, OverlayViews host) {
        this.handler = executors.mainThread();
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                // Draw and scroll callbacks only post this task. The bounds are computed on the
                // main thread.
                View anchor = getAnchorView();
                // A hidden or gone anchor dispatches nothing and leaves lastRect as it was, so a
                // changed rect is still reported once it is visible again.
                if (anchor != null && anchor.getVisibility() == View.VISIBLE) {
                    View root = AnchorTracker.this.host.getOverlayView();
                    Rect currentRect = ViewRectUtil.getRelativeRect(root, anchor);
                    // Rect.equals compares all four edges, so many frames with the same bounds
                    // produce a single dispatch.
                    if (lastRect != null && lastRect.equals(currentRect)) return;
                    lastRect = currentRect;
                    ViewRectUtil.dispatchBound(AnchorTracker.this.host.getActivity(), root, anchor, currentRect, AnchorTracker.this.listener);
                }
            }
        };
        this.drawListener = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // onDraw fires on every frame of the anchor's tree, so each callback only queues
                // the shared updateTask.
                AnchorTracker.this.handler.post(AnchorTracker.this.updateTask);
            }
        };
        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                AnchorTracker.this.handler.post(AnchorTracker.this.updateTask);
            }
        };
        this.listener = listener;
        this.host = host;
    }

    private View getAnchorView() {
        return ViewUtils.getView(anchorRef);
    }

    public void stopTracking() {
        lastRect = null;
        // Drops updateTask posts already queued by the listeners, so nothing is dispatched after
        // tracking stops.
        handler.removeCallbacks(updateTask);
        View root = host.getOverlayView();
        if (root != null) {
            root.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        // The draw listener was added to the anchor's observer, which is kept so the listener is
        // removed even if the anchor is already gone.
        if (drawObserver != null && drawObserver.isAlive()) {
            drawObserver.removeOnDrawListener(drawListener);
        }
        drawObserver = null;
        View anchor = getAnchorView();
        if (anchor != null) {
            ViewTreeObserver anchorObserver = anchor.getViewTreeObserver();
            anchorObserver.removeOnDrawListener(drawListener);
        }
    }

    /**
     * Stops tracking and reports the anchor's current rect once through onViewportChanged instead
     * of dispatchBound. No listeners are added here, so later moves are not reported until
     * startTracking runs. A null anchor only stops tracking.
     */
    void updateAnchor(View root, View anchor) {
        stopTracking();
        if (anchor == null) return;
        Rect relativeRect = ViewRectUtil.getRelativeRect(root, anchor);
        listener.onViewportChanged(relativeRect);
    }

    /**
     * root must be non-null. rect seeds lastRect, so a later draw with the same bounds does not
     * dispatch again. With a null anchor only the scroll listener is added, and dispatchBound
     * still receives the null anchor.
     */
    public void startTracking(View root, View anchor, Rect rect) {
        anchorRef = new WeakReference<>(anchor);
        lastRect = rect;
        ViewTreeObserver treeObserver = root.getViewTreeObserver();
        treeObserver.addOnScrollChangedListener(scrollListener);
        if (anchor != null) {
            ViewTreeObserver anchorObserver = anchor.getViewTreeObserver();
            anchorObserver.addOnDrawListener(drawListener);
            drawObserver = anchorObserver;
        }
        ViewRectUtil.dispatchBound(host.getActivity(), root, anchor, rect, listener);
    }
}
