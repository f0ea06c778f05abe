/*
 * Base for web-content assists hosted inside a FrameLayout given at construction, held through a
 * weak reference so the presenter does not keep it alive. attachView moves the subclass's target
 * view out of any current parent and into that container. positionAround only records the
 * rectangles and position string; startAnimation applies them once the content is sized and then
 * runs the show animation, reporting start and shown to presenterListener. dismiss hides the
 * target immediately or after the subclass's hide animation, and resetView detaches it and forgets
 * the rectangles.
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

import java.lang.ref.WeakReference;

public abstract class OverlayLayoutPresenter extends WebContentPresenter {

    private WeakReference<View> viewRef;
    private Rect fromRect;
    private Rect toRect;
    private FrameLayout container;
    /**
     * Position string passed, together with the stored rectangles, to position() when the view is
     * next shown.
     */
    private String position;

    OverlayLayoutPresenter(Activity activity, View view) {
        super(activity);
        viewRef = new WeakReference<View>(view);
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

    private View getView() {
        return ViewUtils.getView(viewRef);
    }

    /**
     * Only a FrameLayout can host the target. A cleared reference, a gone activity or any other
     * view type yields null, and attachView then adds nothing.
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

    /**
     * The view is made visible before its animation starts; onShown is reported only when the show
     * animation ends.
     */
    private void showView(final View view) {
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

    /**
     * Package-private so subclasses can refresh the container, as init does after laying out its
     * content.
     */
    void updateContainer() {
        container = findContainer();
    }

    protected void attachView() {
        View view = getTargetView();
        updateContainer();
        // Removing the view from its old parent first is required, since ViewGroup.addView rejects
        // a child that already has a parent.
        detachView(view);
        if (container != null) {
            container.addView(view);
        }
    }

    @Override
    public void resetView() {
        detachView(getTargetView());
        // With the rectangles cleared, a later startAnimation without a fresh positionAround skips
        // repositioning.
        clearRects();
    }

    @Override
    protected void applyBounds(Rect bounds) {
        // no-op
    }

    /**
     * Stopping any running view Animation keeps a show and a hide from overlapping on the same
     * view.
     */
    protected void cancelAnimation() {
        View view = getTargetView();
        if (view == null) return;
        view.clearAnimation();
    }

    public abstract View getTargetView();

    @Override
    public void dismiss(boolean animate) {
        super.dismiss(animate);
        final View view = getTargetView();
        // Only a visible view is hidden, so repeated dismisses do nothing. The view ends INVISIBLE
        // rather than GONE, so it keeps its place in the layout.
        if (view.getVisibility() != View.VISIBLE) return;
        cancelAnimation();
        if (animate) {
            if (presenterListener != null) {
                presenterListener.onHideStarted();
            }

            playHideAnimation(new AnimatorAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.INVISIBLE);
                    if (presenterListener != null) {
                        presenterListener.onHidden();
                    }
                }
            });
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void startAnimation() {
        super.startAnimation();
        // Nothing is shown before the content has a size, and an already visible view is not shown
        // a second time.
        if (!sized) {
            return;
        }
        View view = getTargetView();
        if (view.getVisibility() == View.VISIBLE) return;
        cancelAnimation();
        // Positioning only happens once positionAround has supplied a target rectangle.
        if (toRect != null) {
            position(fromRect, toRect, position);
        }
        showView(view);
    }

    @Override
    public void positionAround(Rect from, Rect to, String pos) {
        // Stores only; the values take effect on the next startAnimation.
        fromRect = from;
        toRect = to;
        position = pos;
    }

    /**
     * Adjusts the bottom padding of the container, target and content views according to whether
     * the soft keyboard is currently visible.
     */
    void placeInLayout(View contentView) {
        Activity activity = getActivity();
        FrameLayout container = findContainer();
        View view = getTargetView();

        ViewUtils.adjustBottomPadding(activity, ViewUtils.isKeyboardVisible(activity), container, view, contentView);
    }
}
