/*
 * Drives a highlight assist. It fades in the web content and, when the icon is enabled, a square
 * icon placed at a corner of the highlighted rectangle. On hide it fades the whole assist view
 * out. positionAround defers to the base class and, once sized, lays out the description view,
 * while applyBounds attaches and positions the icon for a given rectangle. Show plays both fades
 * together and reports their end to the caller's listener. Hide resets the assist view before
 * handing the end event on.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.HighlightView;

public class HighlightPresenter extends ViewBasePresenter implements HighlightView.HighlightListener {

    public HighlightPresenter(Activity activity, View view) {
        super(activity, view);
        init(activity);
    }

    /**
     * Sizes the icon to a 36 dp square and pins it to the rectangle's left edge, or, when right
     * aligned, so that its right side meets rect.right. When highlightLocation is 4 it hangs from
     * the bottom: with a 2000 px screen, rect.bottom 1500 and a 36 px margin, bottomMargin is 2000
     * - 1500 - 36 = 464. Otherwise it is lifted 3.5 margins above rect.top, so 400 - 126 = 274.
     */
    private void positionCloseButton(Rect rect) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();

        float margin = ViewUtils.toPixels(getContext(), 12f);
        params.height = ViewUtils.toPixelsInt(getContext(), 36f);
        params.width = params.height;
        float buttonWidth = ViewUtils.toPixels(getContext(), 36f);

        if (isIconLeftAligned()) {
            params.leftMargin = rect.left;
        } else {
            // Subtracting the button width keeps the icon inside the rectangle's right edge
            // instead of starting there.
            params.leftMargin = (int) (rect.right - buttonWidth);
        }

        if (4 == highlightLocation) {
            params.bottomMargin = (int) (AuiState.screenHeight - rect.bottom - margin);
            params.gravity = Gravity.START | Gravity.BOTTOM;
            iconView.setLayoutParams(params);
        } else {
            params.topMargin = (int) (rect.top - margin * 3.5);
            params.gravity = Gravity.START | Gravity.TOP;
            iconView.setLayoutParams(params);
        }
    }

    @Override
    public void positionAround(final Rect fromRect, final Rect rect, String hAlignment) {
        super.positionAround(fromRect, rect, hAlignment);
        // Until the content is sized there is nothing to pad around, so only the base positioning
        // happens.
        if (!sized) {
            return;
        }
        placeInLayout(descriptionView);
    }

    @Override
    public void playShowAnimation(final AnimatorAdapter listener) {
        // The icon is attached before any fade so that its alpha can be reset and animated below.
        if (isIconEnabled()) {
            attachIcon();
        }

        assistView.prepare();

        final LeapWebView webView = assistView.getLeapWebView();
        // Starting from alpha 0 keeps the content hidden until the fade runs; the end callback
        // pins alpha to 1 so it finishes fully opaque.
        webView.setAlpha(0f);

        final Animator webAlpha = AnimationHelper.fade(
                webView,
                0f, 1f,
                80,
                new LinearInterpolator(),
                200,
                new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        webView.setAlpha(1f);
                    }
                });

        // When the helper yields no animator, nothing is played and listener is not notified on
        // this path.
        if (webAlpha == null) return;

        if (!isIconEnabled()) {
            // Without an icon only the content fade plays, with the same 280 value used for the
            // pair below.
            AnimationHelper.playAnimators(280, new Animator[]{webAlpha}, null, listener);
            return;
        }

        iconView.setAlpha(0f);

        final Animator iconAlpha = AnimationHelper.fade(
                iconView,
                0f, 1f,
                80,
                new LinearInterpolator(),
                200,
                new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        iconView.setAlpha(1f);
                    }
                });

        // Both fades are handed to playAnimators together, and listener hears their end from
        // there.
        AnimationHelper.playAnimators(280, new Animator[]{webAlpha, iconAlpha}, null, listener);
    }

    @Override
    public void playHideAnimation(final AnimatorAdapter listener) {
        // The hidden event goes out as the hide begins, before the fade, and only for highlights
        // that carry a description.
        if (presenterListener != null && hasDescription()) {
            presenterListener.onAssistHidden("HIGHLIGHT_WITH_DESC");
        }

        // Fading from the current background alpha rather than 1 avoids a jump when the view is
        // already partly transparent.
        float alpha = assistView.getBgAlpha();

        AnimationHelper.fade(
                assistView, alpha, 0f, 120, new LinearInterpolator(), 0,
                new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is reset before the caller's listener runs, so that listener
                        // sees it already cleared.
                        assistView.reset();
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                }).start();
    }

    @Override
    protected void applyBounds(Rect rect) {
        // A null rectangle or a disabled icon leaves the icon untouched.
        if (rect == null) return;
        if (!isIconEnabled()) return;
        attachIcon();
        positionCloseButton(rect);
    }
}
