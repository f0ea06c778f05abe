/*
 * Presents an assist by placing a subclass's target view inside a FrameLayout held through a weak
 * reference; loadContent and applyBounds do nothing here. attachView moves the target into that
 * container, and startAnimation positions it when a target rectangle is set, then shows it with
 * presenterListener callbacks. dismiss hides it to GONE, either at once or after the hide
 * animation, and resetView detaches it. Unlike the layout-based presenter, start and dismiss do
 * not call the superclass and do not wait for sizing.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class OverlayViewPresenter extends AssistPresenter {

    /**
     * Final weak reference to the host view, so the container can disappear with its activity.
     */
    private final WeakReference<View> viewRef;
    private Rect fromRect;
    private Rect toRect;
    private FrameLayout container;

    OverlayViewPresenter(Activity activity, View view) {
        super(activity);
        viewRef = new WeakReference<>(view);
        clearRects();
    }

    private void clearRects() {
        fromRect = null;
        toRect = null;
    }

    @Override
    public boolean isFloating() {
        return false;
    }

    @Override
    public void loadContent(String htmlUrl, Map<String, String> contentFileUriMap) {
        // no-op
    }

    private void updateContainer() {
        container = findContainer();
    }

    private View getView() {
        return ViewUtils.getView(viewRef);
    }

    /**
     * Only a FrameLayout host counts; a cleared reference or a gone activity gives null, and
     * attachView then adds nothing.
     */
    private FrameLayout findContainer() {
        Activity activity = activityRef.get();
        if (activity == null) return null;
        View view = getView();
        if (view instanceof FrameLayout) {
            return (FrameLayout) view;
        }
        return null;
    }

    private void detachView(View view) {
        if (view == null) {
            return;
        }
        if (view.getParent() == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            parentGroup.removeView(view);
        }
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        if (presenterListener != null) {
            presenterListener.onShowStarted();
        }
        playShowAnimation(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (presenterListener != null) {
                    presenterListener.onShown();
                }
            }
        });
    }

    protected void attachView() {
        View view = getTargetView();
        updateContainer();
        // Detaching first is required, since ViewGroup.addView rejects a child that already has a
        // parent.
        detachView(view);
        if (container != null) {
            container.addView(view);
        }
    }

    @Override
    public void resetView() {
        detachView(getTargetView());
        // Clearing the rectangles means the next start shows the view without repositioning it.
        clearRects();
    }

    @Override
    public void applyStyle(Style style) {
        if (style == null) return;
        View view = getTargetView();
        if (view == null) return;
    }

    @Override
    protected void applyBounds(Rect bounds) {
        // no-op
    }

    protected void cancelAnimation() {
        View view = getTargetView();
        if (view == null) return;
        view.clearAnimation();
    }

    public abstract View getTargetView();

    @Override
    public void dismiss(boolean animate) {
        final View view = getTargetView();
        // Hidden views end as GONE, giving up their layout space. A view that is already not
        // visible returns early, so repeated dismisses are ignored.
        if (view.getVisibility() != View.VISIBLE) return;
        cancelAnimation();
        if (animate) {
            if (presenterListener != null) {
                presenterListener.onHideStarted();
            }
            playHideAnimation(new AnimatorAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                    if (presenterListener != null) {
                        presenterListener.onHidden();
                    }
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void startAnimation() {
        View view = getTargetView();
        // A visible view is not shown again, and clearAnimation stops any running animation before
        // the show starts.
        if (view.getVisibility() == View.VISIBLE) return;
        cancelAnimation();
        if (toRect != null) {
            // Uses the two-argument position call, with no alignment string.
            position(fromRect, toRect);
        }
        showView(view);
    }
}
