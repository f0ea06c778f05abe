/*
 * A pill-shaped, swipe-to-dismiss panel docked at a screen edge that slides in and out
 * horizontally. Its content is an inflated DraggableLayout. Swipe positions move that layout, and
 * a completed swipe sends a "swipeToDismiss" event. setAlignment picks the dock direction and the
 * swipe direction; setSize clamps the width, docks the panel and rounds its open side into a
 * half-height radius. initView reparents the layout into the anchor container, hidden if it was
 * visible.
 */
package is.leap.android.aui.assist.layout.popup;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.AppContext;
import is.leap.android.aui.R;
import is.leap.android.aui.assist.layout.listener.AnimationEndListener;
import is.leap.android.aui.views.widget.AssistWebView;
import is.leap.android.aui.assist.web.container.AssistContainer;
import is.leap.android.aui.assist.web.container.StrokeLayout;
import is.leap.android.aui.config.AssistConfig;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.util.AnimationUtils2;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

public class SlideInDismiss extends SameWindowAssist implements DraggableLayout.SwipeActionListener, DraggableLayout.CompletionListener {
    /**
     * Computed once at class initialization from the screen width at that moment; it is a pixel
     * width, e.g. 1080 gives 864.0.
     */
    private static final double MAX_WIDTH_RATIO = (AssistConfig.screenWidth * 0.8);
    private DraggableLayout slideLayout;
    private int width;
    private int height;
    private AssistContainer cornerLayout;
    private AssistWebView webView;
    private String dismissDirection;

    public SlideInDismiss(Activity activity, View view, String alignment) {
        super(activity, view);
        initView(activity, alignment);
    }

    /**
     * Bottom variants dock at 80% of the screen height, top variants at 20%. Left sides dock at x
     * 0, right sides at screenWidth − width. Example: 1080×1920, width 600, "top_right" gives top
     * 384, left 480. A null or unknown direction keeps the current margins.
     */
    private void applyDockPosition() {
        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) slideLayout.getLayoutParams();
        if (containerParams == null) containerParams = new FrameLayout.LayoutParams(width, height);

        if (StringUtils.isNotNullAndNotEmpty(dismissDirection)) {
            switch (dismissDirection) {
                case "left":
                case "bottom_left":
                    containerParams.topMargin = (int) (0.8 * AssistConfig.screenHeight);
                    containerParams.leftMargin = 0;
                    break;
                case "right":
                case "bottom_right":
                    containerParams.topMargin = (int) (0.8 * AssistConfig.screenHeight);
                    containerParams.leftMargin = AssistConfig.screenWidth - width;
                    break;
                case "top_left":
                    containerParams.topMargin = (int) (0.2 * AssistConfig.screenHeight);
                    containerParams.leftMargin = 0;
                    break;
                case "top_right":
                    containerParams.topMargin = (int) (0.2 * AssistConfig.screenHeight);
                    containerParams.leftMargin = AssistConfig.screenWidth - width;
                    break;
            }
        }

        slideLayout.setLayoutParams(containerParams);
    }

    private DraggableLayout.SwipeParams createParams(String alignment) {
        DraggableLayout.SwipeParams params = new DraggableLayout.SwipeParams();
        if (isLeftAligned(alignment)) {
            // Left alignments get swipe direction 2, every other alignment 3.
            params.direction = 2;
        } else {
            params.direction = 3;
        }
        return params;
    }

    private void animateSlide(boolean isIn, final AnimationEndListener listener) {
        showContent();

        // Slides in over 200 and out over 150. The side comes from assistInfo's alignment, not
        // dismissDirection. Example, right side with screen 1080 and width 600: in runs from 1080
        // to 488, out from 0 to 600.
        int duration = isIn ? 200 : 150;
        if (isLeftAligned(assistInfo.layoutInfo.alignment)) {
            if (isIn) {
                slideTo(duration, -width, 8, listener);
            } else {
                slideTo(duration, 0, -width, listener);
            }

        } else {
            if (isIn) {
                slideTo(duration, AssistConfig.screenWidth, AssistConfig.screenWidth - width + 8, listener);
            } else {
                slideTo(duration, 0, width, listener);
            }
        }
    }

    private void slideTo(int duration, int fromX, int toX, AnimationEndListener listener) {
        AnimationUtils2.translateX(slideLayout, fromX,
                toX, duration, new LinearInterpolator(), listener);
    }

    private void showContent() {
        cornerLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private boolean isLeftAligned(String alignment) {
        // Alignment must not be null: a switch on a null String throws NullPointerException.
        switch (alignment) {
            case "left":
            case "bottom_left":
            case "top_left":
                return true;
            default:
                return false;
        }
    }

    private void setCorners(final int height, String alignment) {
        // Turns off the rounding on the docked edge so that side sits flush; setSize passes half
        // the height, e.g. 120 gives a radius of 60.
        cornerLayout.setCornerRadius(height);
        if (isLeftAligned(alignment)) {
            cornerLayout.setEnableTopLeftCorner(false);
            cornerLayout.setEnableBottomLeftCorner(false);
        } else {
            cornerLayout.setEnableTopRightCorner(false);
            cornerLayout.setEnableBottomRightCorner(false);
        }
    }

    @Override void setAlignment(String direction) {
        this.dismissDirection = direction;
        // A null direction falls back to "bottom_right", and the swipe params are rebuilt on every
        // call.
        if (direction == null ) {
            dismissDirection = "bottom_right";
        }
        DraggableLayout.SwipeParams params = createParams(dismissDirection);
        slideLayout.setParams(params);
    }

    @Override public View getContentView() {
        return slideLayout;
    }

    @Override void setSize(int width, int height) {
        // Example with screen width 1080: width 1000 is clamped to 864, and 500 is kept.
        if (width <= MAX_WIDTH_RATIO) {
            this.width = width;
        } else {
            this.width = (int) MAX_WIDTH_RATIO;
        }

        // Docking uses the new width but runs before the height is stored; the layout params below
        // then set both sizes.
        applyDockPosition();

        this.height = height;
        webView.setContentSize(this.width, height);

        // This radius overrides the one applyStyle set, so whichever call runs last decides the
        // rounding.
        setCorners(this.height / 2, dismissDirection);

        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) slideLayout.getLayoutParams();
        if (containerParams == null) {
            containerParams = new FrameLayout.LayoutParams(this.width, this.height);
        } else {
            containerParams.width = this.width;
            containerParams.height = this.height;
        }
        slideLayout.setLayoutParams(containerParams);
    }

    public void initView(Activity activity, String alignment) {
        // Both listeners are registered on the inflated layout, so swipe positions and completion
        // come back through onSwipeAction and onSwipeCompleted.
        slideLayout = (DraggableLayout) AppContext.getInstance().inflate(R.layout.leap_slide_in_dismiss_layout);
        slideLayout.setCompletionListener(this);
        slideLayout.setSwipeActionListener(this);

        ViewUtils.applyAlignment(this.cornerLayout, alignment);

        alignView(this.webView);

        refreshContainer();

        // Through SameWindowAssist this hides the content only if it is visible, with no animation
        // or callbacks, before attach reparents it into the anchor container.
        setActive(false);

        attach();
    }

    @Override public void applyDismissAction(DismissAction dismissAction) {
    }

    @Override public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) {
            return;
        }

        ((StrokeLayout) cornerLayout).setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));
        // 8 and 0 are passed to the resolvers; a later setSize replaces this radius with half the
        // height.
        float radiusDp = resolveCornerRadius(style, 8);
        cornerLayout.setCornerRadius(radiusDp);
        float elevationDp = resolveElevation(style, 0);
        cornerLayout.setElevation(elevationDp);
    }

    @Override public void animateIn(AnimationEndListener listener) {
        animateSlide(true, listener);
    }

    @Override public void animateOut(AnimationEndListener listener) {
        animateSlide(false, listener);
    }

    @Override public boolean isSwipeable() {
        return true;
    }

    @Override public void onSwipeAction(final int position) {
        // Each reported swipe position moves the layout directly.
        slideLayout.moveTo(position);
    }

    @Override public void onSwipeCompleted() {
        // Only reports the dismissal; nothing is hidden here, and nothing is sent without an event
        // listener.
        if (eventListener != null) {
            eventListener.sendEvent("swipeToDismiss");
        }
    }
}
