/*
 * Presents dialog content as a full-screen overlay with square, unbordered edges and an overlay
 * view pinned 12 dp from the top corner on the icon's side. showAnimated makes the root and
 * content visible, then fades the container in while scaling it up from 0.8, and fades in the web
 * view and the overlay view. End listeners force each property to its final value before the
 * caller is notified. hideAnimated runs a root-layout animation from 1 to 0 and, when it ends,
 * asks the navigation listener to navigate with "FULLSCREEN" before notifying the caller. Any
 * layout change reposts a position update.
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
import is.leap.android.core.data.model.Style;

public class FullscreenPresenter extends
        BaseDialogOverlay {

    public FullscreenPresenter(Activity activity, String contentLabel) {
        super(activity, contentLabel);

        // Both the web view and the container drop rounded corners and borders, so the content has
        // square edges.
        webView.setRoundedCorners(false);
        webView.setBordered(false);
        containerView.setCornerRadius(0);
    }

    @Override
    public void applyStyle(Style style) {
    }

    @Override
    protected void layoutContent(Rect anchor) {
        // Layout content
        final FrameLayout.LayoutParams overlayParams =
                (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        // With a left-aligned icon the overlay sits 12 dp from the top-left corner, otherwise 12
        // dp from the top-right. Only the margin on the chosen side is written, and the opposite
        // margin keeps whatever the params already held.
        int margin = ViewUtils.dpToPx(getContext(), 12f);
        overlayParams.topMargin = margin;
        if (isIconLeftAligned()) {
            overlayParams.leftMargin = margin;
            overlayParams.gravity = Gravity.START | Gravity.TOP;
        } else {
            overlayParams.rightMargin = margin;
            overlayParams.gravity = Gravity.END | Gravity.TOP;
        }

        overlayView.setLayoutParams(overlayParams);
    }

    @Override
    public void showAnimated(final AnimationEndListener listener) {
        showRoot();
        showContent();

        // Alpha and scale are set to their start values before the animators are built, so the
        // first frame does not show the container at full size and opacity.
        containerView.setAlpha(0);
        ObjectAnimator alphaOne =
                AnimationUtils2.animateValue(containerView, 0f, 1f, 150, null, 0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end value is forced in case the animation ends short of 1. The
                        // overlay is raised above the content only when the icon is enabled.
                        containerView.setAlpha(1);

                        if (isIconEnabled()) {
                            bringOverlayToFront();
                        }
                    }
                });

        // The scale animator starts from 0.8 on both axes, matching these start values.
        containerView.setScaleX(0.8f);
        containerView.setScaleY(0.8f);
        ObjectAnimator scaleContainer = AnimationUtils2.animateScale(containerView, 0.8f,
                1f, 0.8f, 1f, 100, null, 0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        containerView.setScaleX(1);
                        containerView.setScaleY(1);
                    }
                });

        webView.setAlpha(0f);
        ObjectAnimator alphaWeb = AnimationUtils2.animateValue(webView, 0f, 1f, 100, null, 100, null);

        overlayView.setAlpha(0f);
        ObjectAnimator alphaOverlay = AnimationUtils2.animateValue(overlayView, 0f, 1f, 50, null, 150, null);
        // alphaOne is passed in both animator arrays. The caller's listener runs only after this
        // sequence ends and the web view and overlay alphas have been forced to 1.
        AnimationUtils2.playSequence(200, new Animator[]{alphaOne, scaleContainer, alphaWeb},
                new Animator[]{alphaOne, alphaOverlay}, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        webView.setAlpha(1f);
                        overlayView.setAlpha(1f);

                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    @Override
    public void hideAnimated(final AnimationEndListener listener) {
        // The animator is started at once, and its end callback drives navigation. The navigation
        // listener is called with "FULLSCREEN" before the caller's listener, and either one is
        // skipped when it is null.
        AnimationUtils2.animateValue(rootLayout, 1, 0, 0,
                null, 0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(navigationListener != null){
                            navigationListener.navigate("FULLSCREEN");
                        }
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                }).start();
    }

    @Override
    void onLayoutChanged(int oldWidth, int newWidth) {
        // The width values are not compared, so any reported change reposts a position update.
        postPositionUpdate();
    }
}
