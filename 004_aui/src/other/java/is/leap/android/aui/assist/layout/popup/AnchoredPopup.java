/*
 * Shows a subclass's content view inside its anchor view, but only when that anchor is itself a
 * FrameLayout, lifting the content to the highest elevation found there. Show and hide run through
 * subclass animations and report start and end to the navigation listener. The anchor is held
 * weakly, and its padded rect is captured once, in the constructor. The content only gets a
 * parent, and so only appears, after attachContentToAnchor has added it to the container.
 * prepareView detaches the content again and clears the stored rects, so a later show skips
 * positionAround.
 */
package is.leap.android.aui.assist.layout.popup;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

import is.leap.android.aui.presentation.assist.ViewFocusUtil;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class AnchoredPopup extends AssistViewBase {
    /**
     * Weak, so this popup does not keep the anchor view reachable; getAnchorView reads it through
     * ViewUtils.getView.
     */
    private final WeakReference<View> viewRef;
    private FrameLayout containerLayout;
    private final Rect anchorRect;
    private Rect boundsRect;
    private Rect offsetRect;

    AnchoredPopup(Activity activity, View view) {
        super(activity);
        this.viewRef = new WeakReference<>(view);
        // Captured once here; later layout changes of the anchor do not update it, and
        // scrollToAvoid uses this snapshot for its near-bottom test.
        this.anchorRect = ViewFocusUtil.getPaddedRect(view);
        resetRects();
    }

    /**
     * Null rects are the "not positioned" state: show calls positionAround only while offsetRect
     * is non-null.
     */
    private void resetRects() {
        boundsRect = null;
        offsetRect = null;
    }

    private void refreshContainer() {
        containerLayout = findContainer();
    }

    /**
     * An anchor that is not a FrameLayout, a cleared anchor or a collected activity all yield
     * null, and attachContentToAnchor then leaves the content detached.
     */
    private FrameLayout findContainer() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return null;
        }

        View anchorView = getAnchorView();
        if (anchorView instanceof FrameLayout) {
            return ((FrameLayout) anchorView);
        }

        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private float maxElevation() {
        if (containerLayout == null) {
            return 0F;
        }
        float abovePoint = containerLayout.getElevation();

        int childCount = containerLayout.getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            abovePoint = Math.max(containerLayout.getChildAt(childIndex).getElevation(), abovePoint);
        }
        return abovePoint;
    }

    /**
     * Does nothing for a null or unparented view; only a ViewGroup parent can have the child
     * removed.
     */
    private void detachFromParent(View child) {
        if (child == null || child.getParent() == null) {
            return;
        }

        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(child);
        }
    }

    private void showView(View view) {
        // Made visible before animateIn, so onShowStart fires before the animation and onShowEnd
        // only from its end callback.
        view.setVisibility(View.VISIBLE);
        if (navigationListener != null) {
            navigationListener.onShowStart();
        }

        animateIn(new AnimationEndListener() {
            @Override public void onAnimationEnd(Animator animation) {
                if (navigationListener != null) {
                    navigationListener.onShowEnd();
                }
            }
        });
    }

    protected View getAnchorView() {
        return ViewUtils.getView(viewRef);
    }

    protected void updatePosition(Rect anchorRect) {
    }

    /**
     * Refresh container and reparent the layout
     */
    protected void attachContentToAnchor() {
        View content = getContentView();

        refreshContainer();
        detachFromParent(content);
        if (containerLayout != null) {
            // The content must be detached first, because ViewGroup.addView throws
            // IllegalStateException for a child that already has a parent.
            containerLayout.addView(content);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // maxElevation runs after addView, so the content's own current elevation is part
                // of the maximum it gets.
                content.setElevation(maxElevation());
            }
        }
    }

    /**
     * Offsets the given bounds by the on-screen location and padding of the content view.
     */
    protected Rect computeBounds(Rect bounds, View content) {
        // Example: view at left 100, top 200, bounds (10, 20, 60, 80), padding left 4, top 6 gives
        // (114, 226, 164, 286), keeping the 50 by 60 size.
        Rect viewRect = ViewUtils.getLocationInActivity(content, getActivity());
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();

        int paddingLeft = content.getPaddingLeft();
        int paddingTop = content.getPaddingTop();

        int left = viewRect.left + bounds.left + paddingLeft;
        int top = viewRect.top + bounds.top + paddingTop;
        return new Rect(
                left,
                top,
                left + boundsWidth,
                top + boundsHeight
        );
    }

    protected void clearAnimations() {
        View contentView = getContentView();
        if (contentView == null) {
            return;
        }

        // Null content is ignored above; this cancels only a view Animation set on the content.
        contentView.clearAnimation();
    }

    public abstract View getContentView();

    @Override public void setActive(boolean active) {
        final View view = getContentView();
        // Acts only on visible content. With active true it animates out, then sets GONE and fires
        // the hide callbacks; with false it hides at once with no animation or callbacks.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        clearAnimations();

        if (active) {
            if (navigationListener != null) {
                navigationListener.onHideStart();
            }
            animateOut(new AnimationEndListener() {
                @Override public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                    if (navigationListener != null) {
                        navigationListener.onHideEnd();
                    }
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override public void show() {
        View contentView = getContentView();
        // Returning early for visible content keeps a repeated show from replaying the animation
        // and the show callbacks.
        if (contentView.getVisibility() == View.VISIBLE) {
            return;
        }

        clearAnimations();

        // Only offsetRect is checked, so boundsRect may still be null when passed on.
        if (offsetRect != null) {
            positionAround(boundsRect, offsetRect);
        }

        showView(contentView);
    }

    @Override public void prepareView() {
        View content = getContentView();
        detachFromParent(content);

        resetRects();
    }

    @Override public void applyStyle(Style styleJson) {
    }

    @Override public void onEvent(String type, Map<String, String> valueMap) {
    }

    @Override public boolean isSwipeable() {
        return false;
    }

    protected void scrollToAvoid(Rect contentRect) {
        View anchorView = this.getAnchorView();
        Rect targetBounds = ViewFocusUtil.getBoundsForActivity(getActivity(), anchorView);
        // Example with 70dp = 140 px: content near the top gives threshold 280; content near the
        // bottom with an anchor bottom of 1500 gives 1220. The near-top test wins when both hold.
        int threshold = -1;
        int screenHeight = ViewUtils.dpToPx(getContext(), 70F);

        if (isNearTop(contentRect)) {
            threshold = screenHeight * 2;
        } else if (isNearBottom(contentRect, anchorRect)) {
            threshold = targetBounds.bottom - screenHeight * 2;
        }

        // -1 means no scroll is needed
        if (threshold != -1) {
            boundsListener.onBoundsChanged(contentRect, threshold, false);
        }
    }
}
