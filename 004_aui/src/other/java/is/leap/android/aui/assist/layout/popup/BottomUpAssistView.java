/*
 * Shows assist content as a bottom sheet that slides up from the screen's bottom edge. The
 * constructor pins the container to the bottom with its lower corners squared. applyStyle and
 * resize cap the height at a fraction of the screen, 0.8 unless the style asks for less. animateIn
 * fades the root in while the container slides up from its own height, and animateOut slides it
 * back down and reports "BOTTOMUP" to the navigation listener. layoutAnchor places the overlay
 * view near a corner of the anchor, on different sides for tablets and phones.
 */
package is.leap.android.aui.assist.layout.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.d.AssistConfig;
import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.g.AnimationUtils2;
import is.leap.android.aui.g.ViewUtils;
import is.leap.android.core.data.model.Style;

public class BottomUpAssistView extends BaseDialogOverlay {

    public BottomUpAssistView(Activity activity, String alignment) {
        super(activity, alignment);
        super.containerView.setEnableBottomLeftCorner(false);
        super.containerView.setEnableBottomRightCorner(false);

        FrameLayout.LayoutParams containerLayoutParams =
            (FrameLayout.LayoutParams) this.containerView.getLayoutParams();
        containerLayoutParams.gravity = Gravity.BOTTOM;
        this.containerView.setLayoutParams(containerLayoutParams);
        // Phones get square web view corners. A large screen turns rounding back on, so that check
        // must come after the tablet check.
        if (!isTablet()) {
            super.webView.setRoundedCorners(false);
        }
        if (ViewUtils.isLargeScreen(getContext())) {
            super.webView.setRoundedCorners(true);
        }
    }

    /**
     * The style must be non-null. Only ratios in (0, 0.8] are kept: 0.5 stays 0.5, while 0,
     * negatives and 0.9 all become 0.8.
     */
    private float resolveMaxHeightRatio(Style style) {
        float maxHeight = style.maxHeight;
        if (maxHeight > 0.0f && maxHeight <= 0.80f) {
            return maxHeight;
        }
        return 0.80f;
    }

    private void applyDimensions(FrameLayout.LayoutParams layoutParams, int height) {
        layoutParams.height = height;
        // On tablets the width is set to the screen height. A large screen then overrides it with
        // 450dp, so the later check wins when both hold.
        if (this.isTablet()) {
            layoutParams.width = AssistConfig.screenHeight;
        }
        if (ViewUtils.isLargeScreen(this.getContext())) {
            layoutParams.width = ViewUtils.dpToPxInt(this.getContext(), 450.0f);
        }
    }

    @Override
    public void animateIn(AnimationEndListener animationEndCallback) {
        showRoot();
        // The root starts transparent. When its 180ms fade ends, the content is shown, the overlay
        // is brought to the front if an icon is enabled, and the overlay is made transparent
        // again.
        rootLayout.setAlpha(0f);
        ObjectAnimator contentFade = AnimationUtils2.fade(rootLayout, 0, 1, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                showContent();
                if (isIconEnabled()) {
                    bringOverlayToFront();
                }
                overlayView.setAlpha(0);
            }
        });
        // The container starts one full layout height below its place and moves up to 0 over
        // 180ms, linearly.
        ObjectAnimator containerSlide = AnimationUtils2.translateY(containerView, 180, new LinearInterpolator(), 0, null, containerView.getLayoutParams().height, 0);
        ObjectAnimator overlayFade = AnimationUtils2.fade(overlayView, 0, 1, 40, null, 180, null);
        AnimationUtils2.playAnimators(220, new Animator[]{containerSlide, overlayFade}, new Animator[]{contentFade, containerSlide}, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Alphas are forced back to 1 so the view ends fully visible, whatever the
                // individual animators left.
                rootLayout.setAlpha(1);
                overlayView.setAlpha(1);
                if (animationEndCallback != null) {
                    animationEndCallback.onAnimationEnd(animator);
                }
            }
        });
    }

    @Override
    public void animateOut(AnimationEndListener animationEndCallback) {
        ObjectAnimator contentFade = AnimationUtils2.fade(rootLayout, 1, 0, 80, null, 180, null);
        // The slide moves the container down by its measured height. The dismiss is reported when
        // this slide ends, separately from the callback passed to playAnimators.
        ObjectAnimator containerSlide = AnimationUtils2.translateY(containerView, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (navigationListener != null) {
                    navigationListener.onDismiss("BOTTOMUP");
                }
            }
        }, containerView.getHeight());
        // The overlay is hidden at once, before any animation runs.
        overlayView.setVisibility(View.GONE);

        AnimationUtils2.playAnimators(260, new Animator[]{contentFade, containerSlide}, null, animationEndCallback);
    }

    @Override
    protected void layoutAnchor(Rect anchor) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) super.overlayView.getLayoutParams();
        float padding = ViewUtils.dpToPx(getContext(), 12);

        // On phones the bottom margin clears the anchor's height plus 12dp; tablets use a plain
        // 12dp margin.
        if (isTablet()) {
            layoutParams.bottomMargin = ViewUtils.dpToPxInt(getContext(), 12);
        } else {
            layoutParams.bottomMargin = (int) (anchor.height() + padding);
        }

        // On phones the overlay sits inside the anchor's left or right edge with a 12dp inset; on
        // tablets it goes outside that edge. For example, with a 36px inset, the anchor's right
        // edge at 1080 and a 120px-wide overlay, a phone with a right-aligned icon gets leftMargin
        // 1080-36-120=924.
        if (isIconLeftAligned()) {
            int leftMargin;
            if (isTablet()) {
                leftMargin = (int) (anchor.left - padding - layoutParams.width);
            } else {
                leftMargin = (int) (anchor.left + padding);
            }
            layoutParams.leftMargin = leftMargin;
        } else {
            int leftMargin;
            if (isTablet()) {
                leftMargin = (int) (anchor.right + padding);
            } else {
                leftMargin = (int) (anchor.right - padding - layoutParams.width);
            }
            layoutParams.leftMargin = leftMargin;
        }
        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        super.overlayView.setLayoutParams(layoutParams);
    }

    @Override
    public void resize(int width, int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) super.containerView.getLayoutParams();

        float maxHeight = resolveMaxHeightRatio(getStyle());
        // Heights above the maximum fraction of the screen are clamped to it. For example, a
        // 2000px screen with the default 0.8 gives 1600px, while smaller heights pass through.
        if (height > AssistConfig.screenHeight * maxHeight) {
            height = (int) (AssistConfig.screenHeight * maxHeight);
        }
        layoutParams.height = height;
        super.containerView.setLayoutParams(layoutParams);
        postPositionUpdate();
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        // The parent sees the style first, even when it is null; only after that does a null style
        // stop the rest.
        if (style == null) return;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) super.containerView.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        float maxHeight = resolveMaxHeightRatio(style);
        // The height starts at the cap itself, for example 2000*0.8=1600px on a 2000px screen,
        // until resize sets a measured height.
        applyDimensions(layoutParams, (int) (AssistConfig.screenHeight * maxHeight));
    }
}
