/*
 * Presents an assist over the whole screen with square corners and a web view that does not
 * scroll. Behaviour splits on the carouselType extra prop: "overlay" takes the parent style and
 * the content height, while "fullscreen" and any other value keep the full-screen look. Showing
 * fades root, content, web view and icon in step; hiding fades the root and, 120 ms later on the
 * main thread, reports FULLSCREEN to presenterListener.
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

public class FullscreenAssistPresenter extends OverlayDialog {
    public FullscreenAssistPresenter(Activity activity) {
        super(activity);
        setActionPending(false);
        webView.setScrollEnabled(false);
        contentView.setCornerRadius(0);
    }

    /**
     * getExtraProps must be non-null here; a null carouselType returns before any style is
     * applied, as does every type other than "overlay".
     */
    @Override
    public void applyStyle(Style style) {
        // for fullscreen type ignore style
        String carouselType = getExtraProps().getStringProp("carouselType");
        if (carouselType == null) return;
        switch (carouselType) {
            case "overlay": {
                super.applyStyle(style);
                break;
            }
            case "fullscreen": {
                break;
            }
        }
    }

    @Override
    protected void applyBounds(Rect bounds) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        // The icon is inset 12 dp from the top and from the start or end edge, and the gravity
        // decides which side the horizontal margin counts from.
        int margin = ViewUtils.toPixelsInt(getContext(), 12);
        layoutParams.topMargin = margin;
        if (isIconLeftAligned()) {
            layoutParams.leftMargin = margin;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
        } else {
            layoutParams.rightMargin = margin;
            layoutParams.gravity = Gravity.TOP | Gravity.END;
        }
        iconView.setLayoutParams(layoutParams);
    }

    @Override
    public void playShowAnimation(AnimatorAdapter listener) {
        showRootLayout();
        showContentViews();

        ObjectAnimator bgAnimator = AnimationHelper.fade(rootLayout, 0, 1, 150, null, 0, null);

        // Each faded view is made transparent before its animator is built, so nothing shows at
        // full opacity before its fade begins.
        contentView.setAlpha(0f);
        ObjectAnimator contentFadeIn = AnimationHelper.fade(contentView, 0, 1, 150, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setAlpha(1f);
                // The icon appears only after the content fade ends, and only if enabled.
                if (isIconEnabled()) {
                    showIcon();
                }
            }
        });

        webView.setAlpha(0f);
        ObjectAnimator webViewFadeIn = AnimationHelper.fade(webView, 0, 1, 100, null, 100, null);
        iconView.setAlpha(0f);
        ObjectAnimator fadeInIconAnimation = AnimationHelper.fade(iconView, 0, 1, 50, null, 150, null);

        AnimationHelper.playAnimators(200, new Animator[] {contentFadeIn, bgAnimator, webViewFadeIn},
                new Animator[] {contentFadeIn, fadeInIconAnimation}, new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Alphas are forced to 1 at the end so the web view and icon do not end
                        // partly faded.
                        webView.setAlpha(1f);
                        iconView.setAlpha(1f);

                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    @Override
    public void playHideAnimation(AnimatorAdapter listener) {
        AnimationHelper.fade(rootLayout, 1, 0, 1, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        }).start();

        // Without executors the hidden notification is skipped, though the fade still calls the
        // listener passed in.
        if (executors == null) {
            return;
        }
        // The hidden callback is timed apart from the fade, 120 ms after this call.
        executors.mainThread().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (presenterListener != null) {
                    presenterListener.onAssistHidden("FULLSCREEN");
                }
            }
        }, 120);
    }

    @Override
    void applySize(int w, int h) {
        if ("overlay".equals(getExtraProps().getStringProp("carouselType"))) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();

            // A non-positive h keeps the current height; the width argument is unused, and the
            // icon is repositioned for every carousel type.
            if (h > 0) {
                layoutParams.height = h;
            }
            contentView.setLayoutParams(layoutParams);
        }

        positionIcon();
    }
}
