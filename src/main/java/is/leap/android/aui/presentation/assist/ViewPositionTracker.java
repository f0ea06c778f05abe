/*
 * Keeps an arrow placed against an anchor view inside the overlay container. startTracking holds
 * the anchor weakly, registers a scroll listener on the container's tree observer and a draw
 * listener on the anchor's, then places the arrow once. Each callback posts updateRunnable to the
 * main-thread handler, which measures the relative bounds again and places the arrow only when
 * they changed. stopTracking removes the listeners and queued posts and resets lastRect.
 * publishRect stops tracking and reports a target's bounds once through the RectListener.
 */
package is.leap.android.aui.presentation.assist;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import is.leap.android.aui.overlay.assist.listener.RectListener;
import is.leap.android.aui.ui.overlay.OverlayViews;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;

import java.lang.ref.WeakReference;

public class ViewPositionTracker {

    private final RectListener rectListener;
    private final AppExecutors.ThreadHandler handler;
    /**
     * Held weakly so the tracker does not by itself keep the anchor alive; getAnchorView then
     * yields null.
     */
    private WeakReference<View> anchorRef;
    /**
     * An empty rect means no earlier placement, so the next update always places the arrow.
     */
    private Rect lastRect = new Rect();
    private final OverlayViews host;

    ViewPositionTracker(AppExecutors executors,
                        RectListener listener, OverlayViews host) {
        this.handler = executors.mainThread();
        this.rectListener = listener;
        this.host = host;
    }

    private View getAnchorView() {
        return ViewUtils.getView(anchorRef);
    }

    /**
     * Runs on the main thread handler. Each draw or scroll posts it once.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            final View anchorView = getAnchorView();
            // A collected or non-visible anchor skips this update without stopping tracking.
            if (anchorView == null || anchorView.getVisibility() != View.VISIBLE) return;

            final View container = host.getOverlayView();
            if (container == null) return;

            Rect rect = BoundsUtil.getRelativeBounds(container, anchorView);
            if (rect == null) return;

            // Skip when the bounds haven't changed
            if (lastRect != null && !lastRect.isEmpty() && lastRect.equals(rect)) return;
            lastRect = rect;

            BoundsUtil.placeArrow(host.getActivity(), container, anchorView, rect, rectListener);
        }
    };

    private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            handler.post(updateRunnable);
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            handler.post(updateRunnable);
        }
    };

    public void stopTracking() {
        // A fresh empty rect makes the first update after a restart place the arrow.
        lastRect = new Rect();
        handler.removeCallbacks(updateRunnable);
        final View container = host.getOverlayView();
        if (container != null) {
            ViewTreeObserver ob = container.getViewTreeObserver();
            // Removing a listener through an observer that is no longer alive throws, so that case
            // is skipped.
            if (ob.isAlive()) ob.removeOnScrollChangedListener(scrollListener);
        }

        final View anchorView = getAnchorView();
        if (anchorView != null) {
            final ViewTreeObserver ob = anchorView.getViewTreeObserver();
            if (ob.isAlive())
                try {
                // Removal can still throw IllegalStateException, which is ignored so the rest of
                // the teardown is unaffected.
                ob.removeOnDrawListener(drawListener);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    void publishRect(View container, View targetView){
        // Tracking stops first so that later draw or scroll updates cannot replace the reported
        // bounds. A null target reports nothing.
        stopTracking();
        if(targetView == null) return;
        Rect rect = BoundsUtil.getRelativeBounds(container, targetView);
        rectListener.onViewportChanged(rect);
    }

    public void startTracking(View container, View view, Rect lastRect) {
        anchorRef = new WeakReference<>(view);
        // A non-null rect seeds the comparison, so a first update with the same bounds is skipped.
        // The container must not be null, since its observer is read directly.
        if (lastRect != null) this.lastRect = lastRect;

        final ViewTreeObserver containerObserver = container.getViewTreeObserver();
        if (containerObserver.isAlive()) containerObserver.addOnScrollChangedListener(scrollListener);

        if (view != null) {
            final ViewTreeObserver viewObserver = view.getViewTreeObserver();
            if (viewObserver.isAlive())
                try {
                viewObserver.addOnDrawListener(drawListener);
            } catch (IllegalStateException ignored) {
            }
        }

        // The first placement uses the lastRect argument as given, which may be null, rather than
        // newly measured bounds.
        BoundsUtil.placeArrow(host.getActivity(), container, view, lastRect, rectListener);
    }
}
