/*
 * Shows a popup whose content view is the screen height minus 96dp tall, with style-driven side
 * and top margins, and an icon placed 12dp below the target's bottom edge. The show sequence first
 * fades in the root layout; its end callback reveals the content and the icon, and the content and
 * icon then fade in while the content scales up from 0.8. The hide sequence fades all three views
 * together and reports the popup as hidden as soon as the animators are started.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

/**
 * Popup with a fixed content height and a card placed below the target.
 */
public class ModalPopup extends OverlayDialog
{
    public final int contentHeight;

    public ModalPopup(Activity activity) {
        super(activity);
        super.webView.setScrollEnabled(false);

        // The height is computed once, here. For example, a 2000px screen at density 3 gives a
        // 288px navigation height and a contentHeight of 1712px.
        int navHeight = ViewUtils.toPixelsInt(activity, 96);
        contentHeight = AuiState.screenHeight - navHeight;
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) {
            return;
        }
        int contentMargin = style.contentMargin;
        // A value of -1 means the style sets no margin, so 24dp is used. At density 2 that gives
        // 48px on the left, top and right, and the bottom margin stays as it was.
        if (contentMargin == -1) {
            contentMargin = 24;
        }
        contentMargin = ViewUtils.toPixelsInt(getContext(), contentMargin);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        params.rightMargin = contentMargin;
        params.topMargin = contentMargin;
        params.leftMargin = contentMargin;
        // Each style application resets the height to contentHeight. A later applySize with a
        // positive height replaces it.
        params.height = contentHeight;
        contentView.setLayoutParams(params);
    }

    @Override
    public void playShowAnimation(final AnimatorAdapter listener) {
        showRootLayout();

        // The root is made transparent before the animators start, so it does not flash at full
        // opacity for the first frame.
        rootLayout.setAlpha(0f);
        ObjectAnimator rootAnim = AnimationHelper.fade(rootLayout, 0f, 1f, 80, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showContentViews();
                if (isIconEnabled()) {
                    showIcon();
                }
                // The 0.8 scale is set again as the content becomes visible, so it appears at the
                // scale that the scale animator starts from.
                contentView.setScaleX(0.8f);
                contentView.setScaleY(0.8f);
            }
        });
        contentView.setAlpha(0f);
        ObjectAnimator alpha = AnimationHelper.fade(contentView, 0f, 1f, 40, null, 80, null);
        ObjectAnimator scale = AnimationHelper.scale(contentView, 0.8f, 1f, 0.8f, 1f, 40, null, 80, null);

        iconView.setAlpha(0f);
        ObjectAnimator iconAnim = AnimationHelper.fade(iconView, 0f, 1f, 40, null, 80, null);

        // The total of 120 matches the root's 80 plus the 40 given to the content and icon
        // animators, which are also passed 80.
        AnimationHelper.playAnimators(120, new Animator[] {
                rootAnim,
                alpha,
                scale,
                iconAnim
        }, null,
                new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end values are set explicitly, so all three views finish fully
                        // opaque and at natural size before the caller's listener runs.
                        rootLayout.setAlpha(1f);
                        contentView.setAlpha(1f);
                        contentView.setScaleX(1f);
                        contentView.setScaleY(1f);
                        iconView.setAlpha(1f);

                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    @Override
    public void playHideAnimation(final AnimatorAdapter listener) {
        ObjectAnimator rootAnim = AnimationHelper.fade(rootLayout, 1f, 0f, 80, null, 0, null);
        ObjectAnimator alpha = AnimationHelper.fade(contentView, 1f, 0f, 80, null, 0, null);
        ObjectAnimator iconAnim = AnimationHelper.fade(iconView, 1f, 0f, 80, null, 0, null);

        AnimationHelper.playAnimators(80, new Animator[] {
                rootAnim,
                alpha,
                iconAnim
        }, null, listener);
        // The presenter listener is called right after the animators are started, without waiting
        // for the fade to finish.
        if (presenterListener != null) {
            presenterListener.onAssistHidden("POPUP");
        }
    }

    @Override
    protected void applyBounds(Rect targetBounds) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        float margin = ViewUtils.toPixels(getContext(), 12);

        int statusBarHeight = AuiState.getStatusBarHeight(getContext());
        // For example, a target bottom of 500, a status bar of 72 and a margin of 36 (density 3)
        // give a topMargin of 464.
        float top = targetBounds.bottom - statusBarHeight + margin;
        params.topMargin = (int) top;
        if (isIconLeftAligned()) {
            params.leftMargin = targetBounds.left;
        } else {
            // The icon's right edge lines up with the target's right edge, which relies on
            // params.width holding the icon's actual width.
            params.leftMargin = targetBounds.right - params.width;
        }

        params.gravity = Gravity.TOP | Gravity.START;
        iconView.setLayoutParams(params);
    }

    /**
     * @param width the width of the popup view
     * @param height the height of the popup view
     */
    @Override
    public void applySize(int width, int height) {
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // A zero or negative height leaves the current height in place (contentHeight from
        // applyStyle). The icon is repositioned in either case.
        if (height > 0) {
            contentParams.height = height;
        }
        contentView.setLayoutParams(contentParams);
        positionIcon();
    }
}
