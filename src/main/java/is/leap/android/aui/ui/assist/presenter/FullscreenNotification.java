/*
 * Shows assist content as a full-screen dialog on top of OverlayDialog, with a web view that
 * cannot scroll or zoom and content with square corners. Showing makes the root and content views
 * visible, then fades and scales the content, fades the web view and icon, and runs them through
 * AnimationHelper.playAnimators. End callbacks force the final alpha and scale values. Hiding
 * fades the root layout, then reports "FULLSCREEN" to the presenter listener before calling the
 * caller's listener.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

public class FullscreenNotification extends OverlayDialog {

    /**
     * webView and contentView come from OverlayDialog and are already set when super() returns, so
     * they can be configured right away.
     */
    public FullscreenNotification(Activity activity) {
        super(activity);

        webView.setScrollEnabled(false);
        webView.setZoomEnabled(false);
        contentView.setCornerRadius(0f);
    }

    @Override
    public void applyStyle(Style style) {
        // not used
    }

    @Override
    protected void applyBounds(Rect bounds) {
        // The bounds are not read. The icon is pinned to a top corner with a 12dp top margin and a
        // 12dp margin on the side it is aligned to.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();

        int margin = ViewUtils.toPixelsInt(getContext(), 12);
        params.topMargin = margin;

        if (isIconLeftAligned()) {
            params.leftMargin = margin;
            params.gravity = Gravity.TOP | Gravity.START;
        } else {
            params.rightMargin = margin;
            params.gravity = Gravity.TOP | Gravity.END;
        }

        iconView.setLayoutParams(params);
    }

    @Override
    public void playShowAnimation(AnimatorAdapter listener) {
        showRootLayout();
        showContentViews();

        // content fade-in and scale animations
        contentView.setAlpha(0);
        // Alpha is zeroed before the animator is built, so the content stays hidden until the fade
        // runs. When the fade ends, the icon is shown only if isIconEnabled().
        ObjectAnimator contentFadeIn = AnimationHelper.fade(contentView, 0, 1, 150, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setAlpha(1);
                if (isIconEnabled()) {
                    showIcon();
                }
            }
        });

        contentView.setScaleX(0.8f);
        contentView.setScaleY(0.8f);
        ObjectAnimator scale = AnimationHelper.scale(contentView, 0.8f, 1f, 0.8f, 1f, 100, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setScaleX(1);
                contentView.setScaleY(1);
            }
        });

        // The web view and icon also start at alpha 0, so each stays hidden until its own fade
        // reaches it.
        webView.setAlpha(0);
        ObjectAnimator webFade = AnimationHelper.fade(webView, 0, 1, 100, null, 100, null);

        iconView.setAlpha(0);
        ObjectAnimator iconFadeIn = AnimationHelper.fade(iconView, 0, 1, 50, null, 150, null);

        AnimationHelper.playAnimators(200,
                new Animator[] { contentFadeIn, scale, webFade },

                new Animator[] { contentFadeIn, iconFadeIn },

                new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The web view and icon are set to full alpha before the end event is
                        // passed to the caller's listener, which may be null.
                        webView.setAlpha(1);
                        iconView.setAlpha(1);

                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                }
        );
    }

    @Override
    public void playHideAnimation(AnimatorAdapter listener) {
        // onAssistHidden("FULLSCREEN") runs before the caller's listener, and both are
        // null-checked.
        AnimationHelper.fade(rootLayout, 1, 0, 0, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (presenterListener != null) {
                    presenterListener.onAssistHidden("FULLSCREEN");
                }

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        }).start();
    }

    @Override
    void applySize(int width, int height) {
        // Width and height are ignored, and only the icon is repositioned.
        positionIcon();
    }
}
