/*
 * Reports changes in keyboard visibility for the host's activity by listening to global layout
 * passes on the overlay view's tree. The constructor records the starting state, and each layout
 * pass compares against the last reported state, so the listener is called only on a change.
 * attach moves the registration when the overlay view has changed, and detach removes it and
 * clears the weak anchor.
 */
package is.leap.android.aui.observer;

import android.view.View;
import android.view.ViewTreeObserver;

import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.overlay.OverlayViews;

import java.lang.ref.WeakReference;

public class GlobalLayoutWatcher {

    private final OverlayViews host;
    private final VisibilityListener listener;
    /**
     * View the layout listener is registered on, held weakly; detach clears it.
     */
    private WeakReference<View> anchor;
    private boolean visible;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean current = ViewUtils.isKeyboardVisible(host.getActivity());
            if (visible != current) {
                visible = current;
                listener.onVisibilityChanged(current);
            }
        }
    };

    public GlobalLayoutWatcher(VisibilityListener listener, OverlayViews host) {
        this.listener = listener;
        this.host = host;
        this.visible = ViewUtils.isKeyboardVisible(host.getActivity());
    }

    private View getAnchorView() {
        return ViewUtils.getView(anchor);
    }

    public void attach() {
        View anchorView = getAnchorView();
        View view = host.getOverlayView();
        if (anchorView != null) {
            // Same view means nothing to do; a different one is detached first so the listener is
            // not left on the old tree.
            if (anchorView == view) return;
            detach();
        }
        if (view == null) return;
        anchor = new WeakReference<>(view);
        ViewTreeObserver observer = view.getViewTreeObserver();
        // A dead observer cannot take listeners, so registration is skipped though the anchor is
        // still recorded.
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void detach() {
        View view = getAnchorView();
        // No-op when never attached, already detached, or the view has been collected.
        if (view == null) return;
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
        anchor.clear();
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
