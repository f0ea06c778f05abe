/*
 * Reparents a subclass content view into its anchor view when that anchor is a FrameLayout, on top
 * of an ActivityOverlay base. show first runs the base show, then waits for webRendered before
 * placing and revealing the content. setBounds only stores bounds, offset and alignment; the next
 * show hands them to placeContent. Hiding sets INVISIBLE rather than GONE. prepareView detaches
 * the content and clears the stored rects, so placement is skipped until setBounds runs again.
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

import is.leap.android.aui.AssistLogger;
import is.leap.android.aui.assist.layout.listener.AnimationEndListener;
import is.leap.android.aui.util.ViewUtils;

import java.lang.ref.WeakReference;

public abstract class SameWindowAssist extends ActivityOverlay {
    protected int size;
    protected Rect offsetRect;
    /**
     * Stored by setBounds and passed to placeContent next to the rects; resetRects leaves it
     * unchanged.
     */
    private String alignment;
    private final WeakReference<View> viewRef;
    private FrameLayout containerLayout;
    private Rect boundsRect;

    SameWindowAssist(Activity activity, View view) {
        super(activity);
        this.viewRef = new WeakReference<>(view);
        resetRects();
    }

    private void resetRects() {
        boundsRect = null;
        offsetRect = null;
    }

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

    private void detachFromParent(View child) {
        if (child == null || child.getParent() == null) {
            return;
        }

        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(child);
        }
    }

    View getAnchorView() {
        return ViewUtils.getView(viewRef);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    protected float maxElevation() {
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

    @Override public void prepareView() {
        View content = getContentView();
        detachFromParent(content);
        resetRects();
    }

    protected void clearAnimations() {
        View contentView = getContentView();
        if (contentView == null) {
            return;
        }

        contentView.clearAnimation();
    }

    public abstract View getContentView();

    @Override public void setActive(boolean active) {
        // The base overlay updates first. The content is only hidden when visible, and INVISIBLE
        // keeps its layout space, unlike GONE.
        super.setActive(active);

        final View view = getContentView();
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
                    view.setVisibility(View.INVISIBLE);
                    if (navigationListener != null) {
                        navigationListener.onHideEnd();
                    }
                }
            });
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void show() {
        // The base show runs even when the web content is not ready, and this method returns below
        // until webRendered is true; a later show call is then needed.
        super.show();
        AssistLogger.log("same window web assist: show called");
        if (!webRendered) {
            return;
        }
        AssistLogger.log("same window web assist: web rendered");
        View contentView = getContentView();
        if (contentView.getVisibility() == View.VISIBLE) {
            return;
        }

        clearAnimations();

        // Placement happens only when setBounds gave a non-null offset since the last prepareView.
        if (offsetRect != null) {
            placeContent(boundsRect, offsetRect, alignment);
        }

        showView(contentView);
    }

    private void showView(View view) {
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

    void refreshContainer() {
        containerLayout = findContainer();
    }

    protected boolean noRoomVertically(Rect anchorRect, Rect viewContainer, Rect contentRect, int arrowHeight) {
        // Example at density 2: margin 20 px, content height 300, arrow 30, so 350 px are needed.
        // With anchor top 200, anchor bottom 260 and container bottom 500, neither side fits (200
        // < 350, 500 < 610) and the result is true.
        int bubbleMargin = ViewUtils.dpToPx(getContext(), 10F);

        // Content fits above the anchor
        boolean anyFreeSpaceAbove = anchorRect.top >= (contentRect.height() + bubbleMargin + arrowHeight);

        // Content fits below the anchor
        boolean anyFreeSpaceBelow = viewContainer.bottom >=
                (anchorRect.bottom + contentRect.height() + bubbleMargin + arrowHeight);

        return !anyFreeSpaceAbove && !anyFreeSpaceBelow;
    }

    protected void attach() {
        View content = getContentView();

        refreshContainer();
        // addView throws for a child that still has a parent, so the content is detached first.
        detachFromParent(content);
        if (containerLayout != null) {
            containerLayout.addView(content);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                content.setElevation(maxElevation());
            }
        }
    }

    /**
     * Only stores the values; nothing moves until the next show, which skips placement if offset
     * is null.
     */
    @Override public void setBounds(Rect bounds, Rect offset, String alignment) {
        boundsRect = bounds;
        offsetRect = offset;
        this.alignment = alignment;
    }

    @Override protected void updatePosition(Rect locations) {
    }

    @Override public boolean isSwipeable() {
        return false;
    }

    void alignView(View view) {
        Activity activity = getActivity();
        // Looked up afresh rather than from containerLayout, so it is null when the anchor is not
        // a FrameLayout.
        FrameLayout container = findContainer();
        View content = getContentView();

        ViewUtils.layoutInContainer(activity, ViewUtils.getScreenSize(activity), container, content, view);
    }
}
