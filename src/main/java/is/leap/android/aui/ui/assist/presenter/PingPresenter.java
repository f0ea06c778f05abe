/*
 * Builds the PING overlay: a frame holding a rounded card with the web page, plus a small floating
 * icon, both pinned to the same bottom corner. The views are made once in the constructor.
 * setIconSetting and applySize each re-run placeViews, which stacks the card above the icon using
 * the current icon size and margins. positionAround does nothing, so anchor rects never move the
 * card, and isFloating is true, which makes the base class report it as non-interactive. Show
 * scales the card out of the icon's corner while the icon fades in; hide shrinks only the card.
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
import is.leap.android.aui.ui.view.popup.CardLayout;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.view.FloatingIconView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Style;

/**
 * PING: a message card that pops out of the assistant icon in the bottom corner (the core always
 * enables the icon for a PING discovery). It is not anchored to a view.
 */
public class PingPresenter extends OverlayLayoutPresenter {
    private FrameLayout layout;
    private CardLayout cardView;
    private LeapWebView webView;
    private FloatingIconView iconView;

    public PingPresenter(Activity activity, View overlayView) {
        super(activity, overlayView);
        init(activity);
    }

    private void init(Activity activity) {
        layout = new FrameLayout(activity);
        // With child clipping off, the card and icon may draw outside their own bounds, such as
        // the card's shadow.
        layout.setClipChildren(false);
        cardView = new CardLayout(activity);
        webView = new LeapWebView(activity);
        cardView.addView(webView);
        // The card is given FrameLayout params here, so applySize and placeViews can cast and edit
        // them.
        layout.addView(cardView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        iconView = FloatingIconView.createSmall(activity);
        layout.addView(iconView);
        attachWebView(webView);
        placeInLayout(webView);
        updateContainer();
        dismiss(false);
        attachView();
    }

    @Override
    public View getTargetView() {
        return layout;
    }

    @Override
    public boolean isFloating() {
        return true;
    }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);
        // A null setting leaves the icon's content unchanged, and placeViews then falls back to
        // the end side and a 40dp bottom margin.
        if (iconSetting != null) {
            iconView.showContent(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
        }
        placeViews();
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) return;
        // Unset values (-1) become 12dp corners and 4dp elevation.
        cardView.setCornerRadius(getCornerRadiusPx(style, 12));
        cardView.setElevation(getElevationPx(style, 4));
        // A border needs a positive width and a colour; if Color.parseColor throws, this call sets
        // no border.
        if (style.strokeWidth > 0 && style.strokeColor != null) {
            try {
                cardView.setBorder(style.strokeWidth, Color.parseColor(style.strokeColor));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
    }

    @Override
    void applySize(int width, int height) {
        webView.resize(width, height);
        // The card takes the same size as the web view; placeViews then re-applies gravity and
        // margins.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        params.width = width;
        params.height = height;
        cardView.setLayoutParams(params);
        placeViews();
    }

    /**
     * The icon sits in the bottom corner at the icon setting's bottom margin, the card just above
     * it on the same side.
     */
    private void placeViews() {
        Activity activity = getActivity();
        // The activity is weakly held; once it is gone nothing is placed.
        if (activity == null) return;
        int side = isIconLeftAligned() ? Gravity.START : Gravity.END;
        int margin = ViewUtils.toPixelsInt(activity, 12);
        int bottomMargin = ViewUtils.toPixelsInt(activity, iconSetting != null ? iconSetting.iconBottomMargin : 40);

        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        iconParams.gravity = Gravity.BOTTOM | side;
        iconParams.bottomMargin = bottomMargin;
        iconParams.leftMargin = iconParams.rightMargin = margin;
        iconView.setLayoutParams(iconParams);

        FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        cardParams.gravity = Gravity.BOTTOM | side;
        // Example at density 2: a bottom margin of 40 gives 80px and margin 24px; with a 64px icon
        // the card sits 80 + 64 + 24 = 168px from the bottom.
        cardParams.bottomMargin = bottomMargin + iconView.getIconSize() + margin;
        cardParams.leftMargin = cardParams.rightMargin = margin;
        cardView.setLayoutParams(cardParams);
    }

    @Override
    public void positionAround(Rect fromRect, Rect toRect, String alignment) {
        // Not anchored: the card keeps its place by the icon.
    }

    @Override
    public void playShowAnimation(AnimatorAdapter listener) {
        // The pivot is the card's bottom corner on the icon's side, so the card grows out of the
        // icon.
        cardView.setPivotX(isIconLeftAligned() ? 0 : cardView.getWidth());
        cardView.setPivotY(cardView.getHeight());
        Animator scale = AnimationHelper.scale(cardView, 0f, 1f, 0f, 1f, 200, null, 0, null);
        Animator fade = AnimationHelper.fade(iconView, 0f, 1f, 100, null, 0, null);
        AnimationHelper.playAnimators(200, new Animator[]{scale, fade}, null, listener);
    }

    @Override
    public void playHideAnimation(final AnimatorAdapter listener) {
        // Only the card shrinks; the icon's alpha is left as it is.
        AnimationHelper.scale(cardView, 1f, 0f, 1f, 0f, 150, new LinearInterpolator(), 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Scale is put back to 1 before the caller's listener, if any, runs.
                cardView.setScaleX(1f);
                cardView.setScaleY(1f);
                if (listener != null) listener.onAnimationEnd(animation);
            }
        }).start();
    }
}
