/*
 * Shows assist content filling the screen, with square corners and a web view that does not
 * scroll. Styling and resizing apply only when extra props give carouselType "overlay"; otherwise
 * the style is ignored and the size is left as laid out. animateIn fades in the root, container,
 * web content and overlay on staggered delays. animateOut fades the root out almost at once and
 * reports "FULLSCREEN" to the navigation listener 120ms later on the main thread. The overlay view
 * is pinned 12dp from the top corner on the icon's side.
 */
package is.leap.android.aui.assist.layout.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.g.AnimationUtils2;
import is.leap.android.aui.g.ViewUtils;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.Style;

public class FullscreenAssistView extends BaseDialogOverlay {

    public FullscreenAssistView(Activity activity, String alignment) {
        super(activity, alignment);
        super.webView.setRoundedCorners(false);
        super.webView.setScrollEnabled(false);
        super.containerView.setCornerRadius(0);
    }

    @Override
    public void applyStyle(Style style) {
        // Any carouselType other than "overlay", or none at all, leaves the style unapplied.
        ExtraProps extraProps = getExtraProps();
        if (extraProps == null) return;
        String carouselType = extraProps.getStringProp("carouselType");
        if (carouselType == null) return;
        switch (carouselType) {
            case "overlay":
                super.applyStyle(style);
                break;
        }
    }

    @Override
    protected void layoutAnchor(Rect anchor) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) super.overlayView.getLayoutParams();
        int margin = ViewUtils.dpToPxInt(getContext(), 12);
        layoutParams.topMargin = margin;

        // Only the margin on the chosen side is set; the other side keeps whatever the params
        // already held.
        if (isIconLeftAligned()) {
            layoutParams.leftMargin = margin;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
        } else {
            layoutParams.rightMargin = margin;
            layoutParams.gravity = Gravity.TOP | Gravity.END;
        }
        super.overlayView.setLayoutParams(layoutParams);
    }

    @Override
    public void animateIn(AnimationEndListener animationEndCallback) {
        showRoot();
        showContent();

        ObjectAnimator rootFade = AnimationUtils2.fade(rootLayout, 0, 1, 150, null, 0, null);

        // The container, web view and overlay start transparent. The web view fades over 100ms
        // after a 100ms wait, and the overlay over 50ms after 150ms, so the overlay appears last.
        containerView.setAlpha(0f);
        ObjectAnimator containerFade = AnimationUtils2.fade(containerView, 0, 1, 150, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                containerView.setAlpha(1);
                if (isIconEnabled()) {
                    bringOverlayToFront();
                }
            }
        });

        webView.setAlpha(0f);
        ObjectAnimator contentFade = AnimationUtils2.fade(webView, 0, 1, 100, null, 100, null);

        overlayView.setAlpha(0f);
        ObjectAnimator overlayFade = AnimationUtils2.fade(overlayView, 0, 1, 50, null, 150, null);

        AnimationUtils2.playAnimators(200, new Animator[]{containerFade, rootFade, contentFade},
            new Animator[]{containerFade, overlayFade},
            new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Final alphas are forced to 1 so the content ends fully visible.
                    webView.setAlpha(1);
                    overlayView.setAlpha(1);
                    if (animationEndCallback != null) {
                        animationEndCallback.onAnimationEnd(animator);
                    }
                }
            });
    }

    @Override
    public void animateOut(AnimationEndListener animationEndCallback) {
        // A 1ms fade, started directly rather than through playAnimators, so the callback fires
        // almost immediately.
        AnimationUtils2.fade(rootLayout, 1, 0, 1, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (animationEndCallback != null) {
                    animationEndCallback.onAnimationEnd(animator);
                }
            }
        }).start();

        // Without executors the dismiss is never reported, though the fade and callback still run.
        if (executors == null) return;
        executors.mainThread().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (navigationListener != null) {
                    navigationListener.onDismiss("FULLSCREEN");
                }
            }
        }, 120);
    }

    @Override
    void resize(int width, int height) {
        ExtraProps extraProps = getExtraProps();
        if (extraProps != null && "overlay".equals(extraProps.getStringProp("carouselType"))) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
            // A non-positive height keeps the current one, but the params are still re-applied.
            if (height > 0) {
                layoutParams.height = height;
            }
            containerView.setLayoutParams(layoutParams);
        }
        // The position update runs for every carousel type, even when no size changed.
        postPositionUpdate();
    }
}
