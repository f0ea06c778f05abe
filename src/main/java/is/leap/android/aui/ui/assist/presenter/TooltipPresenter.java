/*
 * Shows the page in an arrow bubble beside the anchor. applySize adds the arrow height on every
 * side of the page size to get the bubble size. Once sized is true and an anchor rect is given,
 * positionAround asks TooltipPositioner for a rect within the screen, passing the top inset and an
 * 8dp margin. The side the positioner picks decides which edge carries the arrow and where the
 * scale pivot sits, so the bubble grows from the anchor.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.ui.assist.view.TooltipPositioner;
import is.leap.android.aui.ui.view.popup.ArrowBubbleLayout;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

/**
 * TOOLTIP: the page in a bubble whose arrow points at the anchor. TooltipPositioner puts the bubble
 * above the anchor when there is room (3) and below it otherwise (4); the bubble's arrow is then
 * on its bottom (4) or top (3) edge.
 */
public class TooltipPresenter extends OverlayLayoutPresenter {
    private ArrowBubbleLayout bubble;
    private FrameLayout fill;
    private LeapWebView webView;
    private int bubbleWidth;
    private int bubbleHeight;

    public TooltipPresenter(Activity activity, View overlayView) {
        super(activity, overlayView);
        init(activity);
    }

    private void init(Activity activity) {
        bubble = new ArrowBubbleLayout(activity);
        // The bubble clips its children to its shape, so the fill gives it its colour.
        fill = new FrameLayout(activity);
        // White until applyStyle parses a background colour.
        fill.setBackgroundColor(Color.WHITE);
        bubble.addView(fill, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new LeapWebView(activity);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centred, so the page sits inside the arrow inset that applySize adds around it.
        webParams.gravity = Gravity.CENTER;
        bubble.addView(webView, webParams);
        attachWebView(webView);
        placeInLayout(webView);
        updateContainer();
        dismiss(false);
        attachView();
    }

    @Override
    public View getTargetView() {
        return bubble;
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) return;
        try {
            // A missing or unparseable bgColor makes parseColor throw and keeps the previous fill
            // colour, white at first.
            fill.setBackgroundColor(Color.parseColor(style.bgColor));
        } catch (Exception ignored) {
        }
        // Unset values become 10dp corners and no elevation.
        bubble.setCornerRadius(getCornerRadiusPx(style, 10));
        bubble.setElevation(getElevationPx(style, 0));
        if (style.strokeWidth > 0 && style.strokeColor != null) {
            try {
                bubble.setBorder(style.strokeWidth, Color.parseColor(style.strokeColor));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
    }

    @Override
    void applySize(int width, int height) {
        // The bubble's body is inset by the arrow height on every side.
        int inset = (int) bubble.getArrowHeightPx();
        // Example: a 300x200 page with a 10px arrow gives a 320x220 bubble.
        bubbleWidth = width + 2 * inset;
        bubbleHeight = height + 2 * inset;
        webView.resize(width, height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
        // If the bubble has no params yet, new FrameLayout params are made with the bubble size.
        if (params == null) {
            params = new FrameLayout.LayoutParams(bubbleWidth, bubbleHeight);
        } else {
            params.width = bubbleWidth;
            params.height = bubbleHeight;
        }
        bubble.setLayoutParams(params);
    }

    @Override
    public void positionAround(Rect fromRect, Rect anchorRect, String alignment) {
        super.positionAround(fromRect, anchorRect, alignment);
        // The base class's positioning always runs first; the bubble is only moved once sized is
        // true and there is an anchor.
        if (!sized || anchorRect == null) return;
        Activity activity = getActivity();
        int margin = ViewUtils.toPixelsInt(activity, 8);
        Rect viewRect = new Rect(0, 0, bubbleWidth, bubbleHeight);
        Rect bounds = new Rect(0, 0, AuiState.screenWidth, AuiState.screenHeight);
        TooltipPositioner positioner = new TooltipPositioner(viewRect, bounds, anchorRect, 0, margin, 0,
                AuiState.getTopInset(activity), 0);
        Rect rect = positioner.computeRect();
        // Any position other than 3, not just 4, gets the top-edge arrow.
        boolean above = positioner.getPosition() == 3;
        bubble.setPosition(above ? 4 : 3);
        // The arrow offset is the anchor's centre x measured from the bubble's left: an anchor
        // centred at 500px with the bubble at left 350 puts the tip 150px in.
        bubble.setArrowOffset(positioner.getAnchorCenterX() - rect.left, 0);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        // The width comes from the computed rect and may differ from bubbleWidth; the height stays
        // bubbleHeight.
        params.width = rect.width();
        params.height = bubbleHeight;
        bubble.setLayoutParams(params);
        bubble.setPivotX(positioner.getAnchorCenterX() - rect.left);
        // The pivot is the arrow tip: its x, and the bottom edge when above or the top edge when
        // below, so the show scale grows from the anchor.
        bubble.setPivotY(above ? bubbleHeight : 0);
    }

    @Override
    public void playShowAnimation(final AnimatorAdapter listener) {
        // Scales up from 60% while fading in, both linear over 150ms.
        Animator anim = AnimationHelper.scale(bubble, 0.6f, 1f, 0.6f, 1f, 150, new LinearInterpolator(), 0, null);
        Animator fade = AnimationHelper.fade(bubble, 0f, 1f, 150, new LinearInterpolator(), 0, null);
        AnimationHelper.playAnimators(150, new Animator[]{anim, fade}, null, listener);
    }

    @Override
    public void playHideAnimation(final AnimatorAdapter listener) {
        // Fades from the current alpha, so a hide started mid-show does not jump to full opacity
        // first.
        AnimationHelper.fade(bubble, bubble.getAlpha(), 0f, 120, new LinearInterpolator(), 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha goes back to 1 before the caller's listener, if any, runs.
                bubble.setAlpha(1f);
                if (listener != null) listener.onAnimationEnd(animation);
            }
        }).start();
    }
}
