/*
 * Reports each change of ViewUtils.isKeyboardVisible for the overlay's activity to a Listener,
 * checking it on every global layout pass of the overlay view. attach registers the layout
 * listener on the current overlay view and keeps that view only through a weak reference, and
 * detach removes the listener. The last seen value is stored in visible and seeded at
 * construction, so the listener is called only on a real transition.
 */
package is.leap.android.aui.observer;

import android.view.View;
import android.view.ViewTreeObserver;

import is.leap.android.aui.ui.overlay.OverlayViews;
import is.leap.android.aui.util.ViewUtils;

import java.lang.ref.WeakReference;

public class VisibilityObserver {

    private final OverlayViews target;
    private final Listener listener;

    private WeakReference<View> viewRef;

    private boolean visible;

    public VisibilityObserver(final Listener listener, final OverlayViews target) {
        this.listener = listener;
        this.target = target;
        this.visible = ViewUtils.isKeyboardVisible(target.getActivity());
    }

    private View getView() {
        return ViewUtils.getView(viewRef);
    }

    public void attach() {
        final View view = getView();
        final View overlayView = target.getOverlayView();

        if (view != null) {
            // Already watching this same view, so it is not registered a second time.
            if (view == overlayView) return;

            // A different overlay view is being watched, so its listener is removed before moving
            // to the new one.
            detach();
        }

        if (overlayView == null) return;

        viewRef = new WeakReference<>(overlayView);

        overlayView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void detach() {
        final View view = getView();
        if (view == null) return;

        view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        viewRef = null;
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final boolean visible = ViewUtils.isKeyboardVisible(target.getActivity());

            // Layout passes that leave the value unchanged are ignored.
            if (VisibilityObserver.this.visible != visible) {
                VisibilityObserver.this.visible = visible;
                listener.onVisibilityChanged(visible);
            }
        }
    };

    public interface Listener {
        void onVisibilityChanged(final boolean visible);
    }
}
