/*
 * A dialog-style popup that fades and scales in, with web view scrolling off and its height capped
 * at the screen height minus 96dp. applyStyle sizes the container for phones, tablets and large
 * screens. animateIn reveals the root first, then the container and icon overlay; animateOut fades
 * all three together. updatePosition puts the icon overlay beside or below the target rect.
 * setSize clamps the height and then posts a position update.
 */
package is.leap.android.aui.assist.layout.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.layout.listener.AnimationEndListener;
import is.leap.android.aui.config.AssistConfig;
import is.leap.android.aui.util.AnimationUtils2;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

public class ScalePopup extends BaseDialogOverlay {
    /**
     * Example: screen height 1920 at density 3 gives 1920 − 288 = 1632 px. Computed once in the
     * constructor from AssistConfig.screenHeight.
     */
    public final int maxHeight;

    public ScalePopup(Activity activity, String eventId) {
        super(activity, eventId);
        webView.setScrollEnabled(false);
        this.maxHeight = AssistConfig.screenHeight - ViewUtils.dpToPx(activity, 96F);
    }

    @Override public void applyStyle(Style styleJson) {
        super.applyStyle(styleJson);

        if (styleJson == null) {
            return;
        }

        Context context = getContext();
        // A contentMargin of -1 falls back to 24dp on both sides.
        int contentMargin =
                styleJson.contentMargin == -1 ? 24 : styleJson.contentMargin;
        int margin = ViewUtils.dpToPx(context, contentMargin);
        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) containerView.getLayoutParams();
        // Tablets get a width equal to the screen height; phones get side margins and the fixed
        // maxHeight. A large screen then overrides the width with 450dp in either case.
        if (isTablet()) {
            containerParams.width = AssistConfig.screenHeight;
        } else {
            containerParams.rightMargin = margin;
            containerParams.leftMargin = margin;
            containerParams.height = maxHeight;
        }

        if (ViewUtils.isLargeScreen(context)) {
            containerParams.width = ViewUtils.dpToPx(getContext(), 450F);
        }

        containerView.setLayoutParams(containerParams);
    }

    @Override
    public void animateIn(AnimationEndListener listener) {
        showRoot();
        // Starting at alpha 0 keeps the root from flashing at full opacity before its fade begins.
        rootLayout.setAlpha(0F);
        ObjectAnimator fade = AnimationUtils2.createFadeAnimator(rootLayout, 0F, 1F, 80, null,
                0, new AnimationEndListener() {
                    @Override public void onAnimationEnd(Animator animation) {
                        // When the root fade ends the content is shown, the icon overlay is
                        // brought forward if the icon is enabled, and the container is reset to
                        // 0.8 scale, the scale-up's start value.
                        showContent();

                        if (isIconEnabled()) {
                            bringOverlayToFront();
                        }

                        containerView.setScaleX(0.8F);
                        containerView.setScaleY(0.8F);
                    }
                });

        containerView.setAlpha(0F);
        ObjectAnimator popupFadeIn = AnimationUtils2.createFadeAnimator(containerView, 0F, 1F, 40, null, 80, null);

        ObjectAnimator scaleUp = AnimationUtils2.createScaleAnimator(containerView, 0.8F, 1F, 0.8F, 1F, 40, null, 80, null);

        overlayView.setAlpha(0F);
        ObjectAnimator iconFade = AnimationUtils2.createFadeAnimator(overlayView, 0F, 1F, 40, null, 80, null);

        // The 120 matches the root fade's 80 plus the 40 of the other three. The end listener
        // forces the final alpha and scale before chaining the caller's listener.
        AnimationUtils2.playTogether(120, new Animator[]{ fade, popupFadeIn, scaleUp, iconFade }, null, new AnimationEndListener() {
            @Override public void onAnimationEnd(Animator animation) {
                rootLayout.setAlpha(1F);
                containerView.setAlpha(1F);
                containerView.setScaleX(1F);
                containerView.setScaleY(1F);
                overlayView.setAlpha(1F);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    @Override public void animateOut(AnimationEndListener listener) {
        ObjectAnimator fade = AnimationUtils2.createFadeAnimator(rootLayout, 1F, 0F, 80, null, 0, null);
        ObjectAnimator popupDismissFade = AnimationUtils2.createFadeAnimator(containerView, 1F, 0F, 80, null, 0, null);
        ObjectAnimator iconFade = AnimationUtils2.createFadeAnimator(overlayView, 1F, 0F, 80, null, 0, null);
        // The three fades share one 80 duration and end through the caller's listener.
        AnimationUtils2.playTogether(80, new Animator[]{ fade, popupDismissFade, iconFade }, null, listener);

        if (navigationListener != null) {
            // Sent as soon as the out-animation starts, not when it ends.
            navigationListener.onDismiss("POPUP");
        }
    }

    @Override protected void updatePosition(Rect targetRect) {
        FrameLayout.LayoutParams overlayParams =
                (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        float offset = ViewUtils.dpToPxFloat(getContext(), 12F);
        int navigationBarHeight = AssistConfig.getNavigationBarHeight(getContext());

        // On tablets the icon's bottom sits at the target bottom minus the navigation bar, 12dp
        // outside the target's left or right edge. On phones it sits 12dp below that line, flush
        // with the target's left or right edge.
        if (isTablet()) {
            overlayParams.topMargin = targetRect.bottom - overlayParams.height - navigationBarHeight;
            if (isIconLeftAligned()) {
                overlayParams.leftMargin = (int) (targetRect.left - overlayParams.width - offset);
            } else {
                overlayParams.leftMargin = (int) (targetRect.right + offset);
            }
        } else {
            // Example at density 3: target bottom 1500, navigation bar 126, offset 36 gives
            // topMargin 1410; right-aligned with target right 1040 and icon width 150 gives
            // leftMargin 890.
            overlayParams.topMargin = (int) (targetRect.bottom - navigationBarHeight + offset);
            if (isIconLeftAligned()) {
                overlayParams.leftMargin = targetRect.left;
            } else {
                overlayParams.leftMargin = targetRect.right - overlayParams.width;
            }
        }

        // TOP|START makes both margins count from the top-left corner of the parent.
        overlayParams.gravity = Gravity.TOP | Gravity.START;
        overlayView.setLayoutParams(overlayParams);
    }

    @Override public void setSize(int width, int height) {
        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) containerView.getLayoutParams();
        // The width argument is ignored. A height of 0 or less leaves the current height, and
        // larger values are clamped: with maxHeight 1632, 2000 becomes 1632.
        if (height > 0) {
            containerParams.height = height <= this.maxHeight ? height : maxHeight;
        }

        containerView.setLayoutParams(containerParams);
        postPositionUpdate();
    }
}
