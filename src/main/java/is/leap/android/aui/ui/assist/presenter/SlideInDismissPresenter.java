/*
 * Shows web content in a rounded card inside a draggable layout that slides in from the left or
 * right screen edge and can be swiped away. init inflates the draggable layout, nests a CardLayout
 * holding a LeapWebView in it, makes it invisible and attaches it to the container.
 * applyAlignment, applySize and applyStyle then set the side, the size capped at 80% of the screen
 * width, the margins, corners, border and elevation. Show and hide both slide the layout
 * horizontally, entering from off-screen and leaving past the same edge. A swipe reported by the
 * layout animates it out, and on completion the content listener is sent "swipeToDismiss".
 */
package is.leap.android.aui.ui.assist.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.R;
import is.leap.android.aui.AuiCore;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.overlay.assist.listener.AnimationAdapter;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.ui.view.popup.CardLayout;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

public class SlideInDismissPresenter extends OverlayLayoutPresenter implements DraggableLayout.SwipeActionListener, DraggableLayout.CompletionListener {

    /**
     * Card width after the 80% screen cap applied in applySize; it also sets the slide distance
     * and the right-side margin.
     */
    private int width;
    private int height;
    /**
     * Alignment string; null becomes "bottom_right", and the three left values select the left
     * edge while every other value selects the right.
     */
    private String alignment;
    private LeapWebView webView;
    private CardLayout roundedView;
    private DraggableLayout dragLayout;

    public SlideInDismissPresenter(Activity activity, View view) {
        super(activity, view);
        init(activity);
    }

    // Places the layout at the screen edge and height that match the alignment.
    private void updateMargins() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragLayout.getLayoutParams();
        // Before the layout has params, a new set sized width by height is used.
        if (lp == null) lp = new FrameLayout.LayoutParams(width, height);
        // Bottom and plain side alignments sit at 80% of the screen height, top ones at 20%, so on
        // a 2000 px tall screen topMargin is 1600 or 400. Right alignments set leftMargin so the
        // card touches the right edge: 1080 - 864 = 216. Unknown values keep the existing margins.
        switch (alignment) {
            case "left":
            case "bottom_left":
                lp.topMargin = (int) (AuiState.screenHeight * 0.8);
                lp.leftMargin = 0;
                break;
            case "right":
            case "bottom_right":
                lp.topMargin = (int) (AuiState.screenHeight * 0.8);
                lp.leftMargin = AuiState.screenWidth - width;
                break;
            case "top_left":
                lp.topMargin = (int) (AuiState.screenHeight * 0.2);
                lp.leftMargin = 0;
                break;
            case "top_right":
                lp.topMargin = (int) (AuiState.screenHeight * 0.2);
                lp.leftMargin = AuiState.screenWidth - width;
                break;
            default:
                break;
        }
        dragLayout.setLayoutParams(lp);
    }

    private DraggableLayout.DraggableLayoutParams createParams(String alignment) {
        DraggableLayout.DraggableLayoutParams result = new DraggableLayout.DraggableLayoutParams();
        // Mode 2 for left alignments and 3 for all others is handed to the draggable layout
        // through setParams.
        if (isLeftPosition(alignment)) {
            result.mode = 2;
        } else {
            result.mode = 3;
        }
        return result;
    }

    private void animateSlide(boolean entering, AnimatorAdapter listener) {
        // The card and web view are made visible before sliding, in both directions.
        showContent();
        // Entering takes 200 ms and leaving 150 ms. On a 1080 px screen with width 864, a
        // right-side entry moves from an offset of 864 to 8.
        int duration = entering ? 200 : 150;
        // A left entry with width 864 moves from -864 to 8. Exits start at 0 and end one full
        // width beyond the same edge they came from.
        if (isLeftPosition(alignment)) {
            if (entering) {
                animateLayout(duration, -width, 8, listener);
            } else {
                animateLayout(duration, 0, -width, listener);
            }
        } else {
            if (entering) {
                animateLayout(duration, width, 8, listener);
            } else {
                animateLayout(duration, 0, width, listener);
            }
        }
    }

    private void animateLayout(int duration, int leftFrom, int leftTo, final AnimatorAdapter listener) {
        // The caller's listener hears the end of the slide (a hide then hands on the page's action).
        AnimationHelper.translate(dragLayout, leftFrom, leftTo, duration,
                new LinearInterpolator(), listener == null ? null : new AnimationAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The slide is a view Animation with no Animator to pass on, so the
                        // listener receives null.
                        listener.onAnimationEnd(null);
                    }
                });
    }

    private void showContent() {
        roundedView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private boolean isLeftPosition(String alignment) {
        switch (alignment) {
            case "left":
            case "bottom_left":
            case "top_left":
                return true;
            default:
                return false;
        }
    }

    /**
     * Corners on the screen-edge side are switched off, so only the inner side of the card is
     * rounded.
     */
    private void setCorners(int cornerRadius, String alignment) {
        roundedView.setCornerRadius(cornerRadius);
        if (isLeftPosition(alignment)) {
            roundedView.setEnableTopLeftCorner(false);
            roundedView.setEnableBottomLeftCorner(false);
        } else {
            roundedView.setEnableTopRightCorner(false);
            roundedView.setEnableBottomRightCorner(false);
        }
    }

    @Override
    void applyAlignment(String alignment) {
        this.alignment = alignment;
        if (alignment == null) {
            this.alignment = "bottom_right";
        }

        DraggableLayout.DraggableLayoutParams params = createParams(this.alignment);
        // The draggable params are rebuilt on every call, so the mode follows the new alignment.
        dragLayout.setParams(params);

    }

    @Override
    public View getTargetView() {
        return dragLayout;
    }

    @Override
    void applySize(int _width, int _height) {
        // Width is capped at 80% of the screen: on a 1080 px screen a requested 1000 becomes 864,
        // while 600 stays 600.
        double maxWidth = AuiState.screenWidth * 0.8;
        if ((double) _width <= maxWidth) {
            width = _width;
        } else {
            width = (int) maxWidth;
        }
        // Margins are computed after width is capped because right-side margins depend on it; the
        // size set on the params below overrides any size updateMargins created.
        updateMargins();
        height = _height;
        webView.resize(width, height);
        // Half the height as radius gives fully round ends; applyStyle also calls setCornerRadius,
        // so whichever runs last decides the radius.
        setCorners(height / 2, alignment);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragLayout.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        dragLayout.setLayoutParams(lp);
    }

    public void init(Activity activity) {
        dragLayout = (DraggableLayout) AuiCore.getInstance()
                .inflate(R.layout.leap_slide_in_dismiss_layout);
        // The layout reports swipes and completion back to this presenter through the two listener
        // interfaces.
        dragLayout.setCompletionListener(this);
        dragLayout.setSwipeActionListener(this);

        roundedView = new CardLayout(activity);
        webView = new LeapWebView(activity);
        roundedView.addView(webView);
        dragLayout.addView(roundedView);
        attachWebView(webView);
        // Padding is adjusted for the web view and the container is looked up before attaching, so
        // attachView has a host to add to.
        placeInLayout(webView);
        updateContainer();

        // Dismissing without animation hides the layout before it enters the container, so the
        // visibility check in startAnimation lets the first show run.
        dismiss(false);
        attachView();
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        // no-op
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) return;
        // An unrecognised colour string leaves the border unset.
        try {
            roundedView.setBorder(style.strokeWidth, Color.parseColor(style.strokeColor));
        } catch (Exception ignored) {
        }
        // The values 8 and 0 are passed as the defaults to the radius and elevation helpers.
        float radius = getCornerRadiusPx(style, 8);
        roundedView.setCornerRadius(radius);
        float elevation = getElevationPx(style, 0);
        roundedView.setElevation(elevation);
    }

    @Override
    public void playShowAnimation(AnimatorAdapter listener) {
        animateSlide(true, listener);
    }

    @Override
    public void playHideAnimation(AnimatorAdapter listener) {
        animateSlide(false, listener);
    }

    @Override
    public boolean isFloating() {
        // Overrides the base answer, so this presenter reports itself as floating.
        return true;
    }

    @Override
    public void onSwipe(int direction) {
        // The swipe direction is passed unchanged to the layout's own slide animation.
        dragLayout.animateSlide(direction);
    }

    @Override
    public void onCompleted() {
        // The dismissal message is sent only when a content listener is set; otherwise completion
        // has no effect here.
        if (contentListener != null) {
            contentListener.notifyMessage("swipeToDismiss");
        }
    }
}
