/*
 * Shows web content in a full-height panel that slides in from the left or right screen edge, with
 * a small floating icon placed just beside it. The side comes from the layout info's alignment
 * string: the four left-type values put the panel on the left, and anything else puts it on the
 * right. applyStyle fixes the panel at 80% of screen width. applyAlignment sets the panel's
 * gravity, squares off its edge-side corners, then places the icon once layout is done. The show
 * and hide animations read the same side to choose the slide direction.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

public class DrawerOverlay extends OverlayDialog {

    /**
     * Scrolling and zoom are turned off and the corners start at zero radius; applyStyle later
     * sets the shared radius.
     */
    public DrawerOverlay(Activity activity) {
        super(activity);
        webView.setScrollEnabled(false);
        webView.setZoomEnabled(false);
        contentView.setCornerRadius(0.0F);
    }

    private boolean isLeftAlignment(String alignment) {
        switch (alignment) {
            case "top_left":
            case "bottom_left":
            case "left":
            case "left_center":
                return true;

            default:
                return false;
        }
    }

    /**
     * Without layout info, the drawer is treated as right-side.
     */
    private boolean isDrawerOnLeft() {
        LayoutInfo layoutInfo = assistInfo.layoutInfo;
        if (layoutInfo == null) {
            return false;
        }

        String alignment = layoutInfo.alignment;
        return isLeftAlignment(alignment);
    }

    /**
     * Disables the two corners touching the screen edge, so only the inner corners can be rounded.
     * For example, "bottom_left" disables top-left and bottom-left.
     */
    private void applyCornerAlignment(String alignment) {
        if (isLeftAlignment(alignment)) {
            contentView.setEnableTopLeftCorner(false);
            contentView.setEnableBottomLeftCorner(false);
        } else {
            contentView.setEnableTopRightCorner(false);
            contentView.setEnableBottomRightCorner(false);
        }
    }

    /**
     * Unlike the parent, which sets the dialog window's gravity, this sets the panel's gravity
     * inside the full-screen root layout and does not call super.
     */
    @Override
    void applyAlignment(String alignment) {
        applyCornerAlignment(alignment);

        int gravity = LayoutInfo.getAlignment(alignment);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.gravity = gravity;
        contentView.setLayoutParams(layoutParams);

        // Icon placement needs the panel's new position, so it runs after the gravity change.
        positionIcon();
    }

    /**
     * Margins come from the panel's screen rect. At 3x density, 12 dp is 36 px, so a left drawer
     * whose right edge is at 864 puts the icon 900 px from the left. For a right drawer, the right
     * margin is the panel width plus 36 px.
     */
    @Override
    protected void applyBounds(Rect bounds) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();

        Context context = getContext();
        float margin = ViewUtils.toPixels(context, 12.0F);
        layoutParams.bottomMargin = (int) margin;

        if (isDrawerOnLeft()) {
            layoutParams.leftMargin = (int) (bounds.right + margin);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        } else {
            layoutParams.rightMargin = (int) (bounds.width() + margin);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        }

        iconView.setLayoutParams(layoutParams);
    }

    /**
     * Width is 80% of the stored screen width, e.g. 864 px on a 1080 px screen. It is set even
     * when style is null, because only the parent returns early.
     */
    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);

        float widthRatio = 0.8f;
        int width = (int) (AuiState.screenWidth * widthRatio);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.width = width;
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Does nothing, so a passed size never replaces the width set in applyStyle.
     */
    @Override
    void applySize(int width, int height) {

    }

    @Override
    public void playShowAnimation(AnimatorAdapter callback) {
        showRootLayout();
        rootLayout.setAlpha(0.0f);

        // The root fades in first; when that ends, the content and, if enabled, the icon are made
        // visible.
        ObjectAnimator rootFadeIn = AnimationHelper.fade(rootLayout, 0.0f, 1.0f, 180, null, 0, new AnimatorAdapter() {

            public void onAnimationEnd(Animator animation) {
                showContentViews();

                if (isIconEnabled()) {
                    showIcon();
                }
            }
        });

        // The panel starts one full width off its own edge and slides to 0, e.g. from -864 for a
        // left drawer.
        float startX;
        boolean drawerOnLeft = isDrawerOnLeft();
        if (drawerOnLeft) {
            startX = -contentView.getWidth();
        } else {
            startX = contentView.getWidth();
        }

        LinearInterpolator linearInterpolator = new LinearInterpolator();
        float[] translateX = new float[]{startX, 0.0f};
        ObjectAnimator contentSlideIn = AnimationHelper.translateX(contentView, 180, linearInterpolator, 0, null, translateX);

        // Alpha is zeroed here so the icon stays transparent when showIcon makes it visible, until
        // its own fade runs.
        iconView.setAlpha(0.0f);
        ObjectAnimator iconFadeIn = AnimationHelper.fade(iconView, 0.0f, 1.0f, 40, null, 180, null);

        // contentSlideIn is in both arrays, linking the root fade before it and the icon fade
        // beside it. The 220 passed on is the icon fade's 180 and 40 added together.
        Animator[] together = new Animator[]{contentSlideIn, iconFadeIn};
        Animator[] sequential = new Animator[]{rootFadeIn, contentSlideIn};
        int duration = 180 + 40;
        AnimationHelper.playAnimators(duration, together, sequential, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Both alphas are set to 1 at the end so the views finish fully opaque whatever
                // the animators left.
                rootLayout.setAlpha(1.0f);
                iconView.setAlpha(1.0f);

                if (callback != null) {
                    callback.onAnimationEnd(animation);
                }
            }
        });
    }

    @Override
    public void playHideAnimation(AnimatorAdapter callback) {
        // The root fade gets 80 and 180, the slide and icon fade get 180 each, and 80 + 180 = 260
        // is passed as the total.
        ObjectAnimator fadeOut = AnimationHelper.fade(rootLayout, 1.0f, 0.0f, 80, null, 180, null);

        float endX;
        boolean drawerOnLeft = isDrawerOnLeft();
        if (drawerOnLeft) {
            endX = -contentView.getWidth();
        } else {
            endX = contentView.getWidth();
        }

        ObjectAnimator slideOut = AnimationHelper.translateX(contentView, 180, null, 0, null, endX);
        // The listener is told of the hide when the icon fade ends, separately from callback,
        // which is passed to the whole set.
        ObjectAnimator iconFadeOut = AnimationHelper.fade(iconView, 1.0f, 0.0f, 180, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (presenterListener != null) {
                    presenterListener.onAssistHidden("DRAWER");
                }
            }
        });

        int totalDuration = 80 + 180;
        Animator[] together = new Animator[]{fadeOut, slideOut, iconFadeOut};
        AnimationHelper.playAnimators(totalDuration, together, null, callback);
    }
}
