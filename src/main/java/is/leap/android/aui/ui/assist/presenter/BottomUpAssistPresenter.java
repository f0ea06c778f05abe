/*
 * Presents an assist as a sheet anchored to the bottom of the screen, with only its top corners
 * rounded. applyStyle caps the sheet height at a fraction of the screen, applySize sets it from
 * the content, and applyBounds places the icon just above the sheet's top edge. Showing fades the
 * root in, slides the sheet up from its own height and fades the icon; hiding removes the icon,
 * fades the root and slides the sheet down, reporting BOTTOMUP to presenterListener when the slide
 * ends.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

public class BottomUpAssistPresenter extends OverlayDialog {
    public BottomUpAssistPresenter(Activity activity) {
        super(activity);
        contentView.setEnableBottomLeftCorner(false);
        contentView.setEnableBottomRightCorner(false);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;
        contentView.setLayoutParams(layoutParams);

        setActionPending(false);
    }

    @Override
    public void playShowAnimation(AnimatorAdapter listener) {
        showRootLayout();

        // The root starts transparent so the fade begins from 0 instead of showing at full opacity
        // first.
        rootLayout.setAlpha(0f);

        ObjectAnimator fadeInAnimator = AnimationHelper.fade(rootLayout, 0, 1, 180, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showContentViews();
                if (isIconEnabled()) {
                    showIcon();
                }
                // The icon is made visible here but kept transparent so that its own fade animator
                // brings it in.
                iconView.setAlpha(0f);
            }
        });

        // The slide starts one sheet height below the final spot, read from the layout params set
        // by applyStyle or applySize, and ends at 0.
        ObjectAnimator slideInAnimator = AnimationHelper.translateY(contentView, 180, new LinearInterpolator(), 0, null,
                new float[] {contentView.getLayoutParams().height, 0});
        ObjectAnimator fadeInIconAnimator = AnimationHelper.fade(iconView, 0, 1, 40, null, 180, null);

        AnimationHelper.playAnimators(220, new Animator[] {slideInAnimator, fadeInIconAnimator},
                new Animator[] {fadeInAnimator, slideInAnimator}, new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Alphas are forced to 1 at the end so neither view is left partly
                        // transparent, then the caller's listener is told.
                        rootLayout.setAlpha(1f);
                        iconView.setAlpha(1f);

                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    @Override
    public void playHideAnimation(AnimatorAdapter listener) {
        ObjectAnimator hideAnimator = AnimationHelper.fade(rootLayout, 1f, 0f, 80, null, 180, null);

        ObjectAnimator slideOutAnimator = AnimationHelper.translateY(contentView, 180, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // presenterListener is told when the slide-out ends, apart from the listener
                // passed in, which AnimationHelper receives for the whole set.
                if (presenterListener != null) {
                    presenterListener.onAssistHidden("BOTTOMUP");
                }
            }
        }, new float[] {contentView.getHeight()});

        // The icon is removed at once rather than animated, so it does not hang over the sliding
        // sheet.
        iconView.setVisibility(View.GONE);
        AnimationHelper.playAnimators(260, new Animator[] {hideAnimator, slideOutAnimator}, null, listener);
    }

    @Override
    protected void applyBounds(Rect bounds) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        float margin = ViewUtils.toPixels(getContext(), 12);
        // The icon sits 12 dp above the sheet top, counted from the screen bottom. Example: bounds
        // 1080 wide and 720 tall, 12 dp as 24 px and a 96 px icon give bottomMargin 744 and,
        // right-aligned, leftMargin 1080-24-96=960.
        layoutParams.bottomMargin = (int) (bounds.height() + margin);

        if (isIconLeftAligned()) {
            layoutParams.leftMargin = (int) (bounds.left + margin);
        } else {
            layoutParams.leftMargin = (int) (bounds.right - margin - layoutParams.width);
        }
        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;

        iconView.setLayoutParams(layoutParams);
    }

    @Override
    public void applySize(int w, int h) {
        // Only the height is applied and the width argument is ignored; the icon is then
        // repositioned for the new height.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.height = h;
        contentView.setLayoutParams(layoutParams);

        positionIcon();
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);

        if (style == null) {
            return;
        }

        // maxHeight is a fraction of AuiState.screenHeight capped at 0.8: with a 2000 px screen,
        // 0.5 gives 1000 and 0.95 gives 1600. Zero, negative or NaN values leave the height
        // unchanged.
        float maxHeight = style.maxHeight;
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();

        int compare = Float.compare(maxHeight, 0);
        if (compare > 0 && maxHeight <= 0.8f) {
            layoutParams.height = (int) (AuiState.screenHeight * maxHeight);
        } else if (compare > 0 && maxHeight > 0.8f) {
            layoutParams.height = (int) (AuiState.screenHeight * 0.8f);
        }
    }
}
