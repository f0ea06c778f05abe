/*
 * Turns the dialog overlay into a side drawer: the container sits against the left or right edge,
 * slides in sideways on show and back out on hide, and the corners on the edge side are squared.
 * Left versus right comes from isLeftAlignment. For the slide and the icon it reads assistInfo's
 * alignment; for gravity and corners it reads the value passed to setAlignment. Width is 80
 * percent of a configured width, set during the style step. The icon sits beside the drawer near
 * the bottom once the container has been laid out.
 */
package is.leap.android.aui.assist.layout.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.config.AssistConfig;
import is.leap.android.aui.assist.ui.listener.AnimationEndListener;
import is.leap.android.aui.util.AnimationUtils2;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

public class DrawerOverlay extends BaseDialogOverlay
{


    public DrawerOverlay(Activity activity, String assistId) {
        super(activity, assistId);

        webView.setScrollEnabled(false);
        webView.setZoomEnabled(false);

        // The drawer starts with square corners. If applyStyle later sets a radius, applyCorners
        // keeps the corners against the screen edge square.
        containerView.setCornerRadius(0.0f);
    }


    private boolean isLeftAligned() {
        // Missing assist info or layout info counts as right-aligned, which selects the right-side
        // slide direction and icon placement.
        if (assistInfo == null || assistInfo.layoutInfo == null) return false;

        return isLeftAlignment(assistInfo.layoutInfo.alignment);
    }


    private boolean isLeftAlignment(String alignment) {
        // Only these four values mean the left edge; every other alignment, including the center
        // ones, is treated as the right edge.
        switch (alignment) {
            case "left":
            case "left_center":
            case "top_left":
            case "bottom_left":
                return true;
        }

        return false;
    }


    /**
     * Squares the two corners on the side that touches the screen edge; for example, "left"
     * disables top-left and bottom-left.
     */
    private void applyCorners(String alignment) {
        if (isLeftAlignment(alignment)) {
            containerView.setEnableTopLeftCorner(false);
            containerView.setEnableBottomLeftCorner(false);
        } else {
            containerView.setEnableTopRightCorner(false);
            containerView.setEnableBottomRightCorner(false);
        }
    }


    @Override
    void setAlignment(String alignment) {
        applyCorners(alignment);

        int gravity = LayoutInfo.getAlignment(alignment);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        params.gravity = gravity;
        containerView.setLayoutParams(params);

        postPositionUpdate();
    }


    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);

        // For example, a phoneWidth of 1000 gives 800. In landscape this is replaced by 80 percent
        // of what ViewUtils.toScreenPixels returns for 450, so a result of 1350 would give 1080.
        float width = 0.8f * (isTablet() ? AssistConfig.tabletWidth : AssistConfig.phoneWidth);

        if (ViewUtils.isLandscape(getContext())) {
            width = 0.8f * ViewUtils.toScreenPixels(getContext(), 450.0f);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        params.width = (int) width;
        containerView.setLayoutParams(params);
    }


    @Override
    void resize(int width, int height) {
    }


    @Override
    public void show(final AnimationEndListener showListListener) {
        
        showRoot();

        // The root is made transparent before it becomes visible, so it fades in instead of
        // flashing at full opacity.
        rootLayout.setAlpha(0.0f);

        // The content becomes visible, and the icon is raised, only when the root fade finishes.
        ObjectAnimator rootAnimator = AnimationUtils2.alphaAnimator(rootLayout, 0.0f, 1.0f, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showContent();

                if (isIconEnabled()) {
                    bringOverlayToFront();
                }
            }
        });

        // The container starts one width off-screen on its own side, then slides to 0; for
        // example, a width of 600 starts at -600 for left and 600 for right.
        int startMargin = isLeftAligned() ? -containerView.getWidth() : containerView.getWidth();

        ObjectAnimator containerAnimator = AnimationUtils2.translationXAnimator(containerView, 180, new LinearInterpolator(), 0, null, (float) startMargin, 0.0f);

        overlayView.setAlpha(0.0f);
        ObjectAnimator iconAnimator = AnimationUtils2.alphaAnimator(overlayView, 0.0f, 1.0f, 40, null, 180, null);


        // Both arrays go to AnimationUtils2.play: the first pairs the slide with the icon fade,
        // the second pairs the root fade with the same slide.
        Animator[] showMiniAnimatorSet = new Animator[] {containerAnimator, iconAnimator};

        Animator[] animatorSet = new Animator[] {rootAnimator, containerAnimator};

        AnimationUtils2.play(220, showMiniAnimatorSet, animatorSet, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alphas are forced to 1 on end, so both views finish fully opaque whatever the
                // animators left.
                rootLayout.setAlpha(1.0f);
                overlayView.setAlpha(1.0f);

                if (showListListener != null) {
                    showListListener.onAnimationEnd(animation);
                }
            }
        });

    }


    @Override
    public void hideAnimated(final AnimationEndListener hideAnimationListener) {

        ObjectAnimator rootAnimator = AnimationUtils2.alphaAnimator(rootLayout, 1.0f, 0.0f, 80, null, 180, null);

        // Slides back out to the same off-screen offset that show started from.
        float animateTo = isLeftAligned() ? -containerView.getWidth() : containerView.getWidth();
        ObjectAnimator containerAnimator = AnimationUtils2.translationXAnimator(containerView, 180, null, 0, null, animateTo);

        // navigationListener receives onAssistHidden with the DRAWER label when the icon fade
        // ends, separately from hideAnimationListener, which goes to play with the whole set.
        ObjectAnimator iconAnimator = AnimationUtils2.alphaAnimator(overlayView, 1.0f, 0.0f, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (navigationListener != null) {
                    navigationListener.onAssistHidden("DRAWER");
                }
            }
        });


        Animator[] animatorSet = new Animator[] {rootAnimator, containerAnimator, iconAnimator};

        AnimationUtils2.play(260, animatorSet, null, hideAnimationListener);
    }



    @Override
    protected void layoutAnchor(Rect actualRect) {
        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) overlayView.getLayoutParams();

        // The gap between drawer and icon; at a density of 3 it is 36 px.
        float margin = ViewUtils.dpToPx(getContext(), 12.0f);

        iconParams.bottomMargin = (int) margin;

        if (isLeftAligned()) {
            // For a left drawer, the icon sits just past the drawer's right edge; for example, a
            // right edge of 600 plus 36 gives a left margin of 636.
            iconParams.leftMargin = (int) (actualRect.right + margin);
            iconParams.gravity = Gravity.BOTTOM | Gravity.START;
        } else {
            // For a right drawer, the margin from the right edge is the drawer width plus the gap,
            // because the drawer lies against that edge.
            iconParams.rightMargin = (int) (actualRect.width() + margin);
            iconParams.gravity = Gravity.BOTTOM | Gravity.END;
        }

        overlayView.setLayoutParams(iconParams);
    }
}
