/*
 * Draws the dim-with-hole highlight and places the description web view beside the highlighted
 * rect. positionAround stores the rect and always places the description with the current page
 * size, which is 0 until applySize runs. applySize stores the size and re-places the description
 * only once a rect is stored, so the two calls may arrive in either order. Style sets the dim
 * colour, its alpha and the hole's corner radius. Taps on the dim area reach onOutsideClick, which
 * reports them only when the dismiss action allows outside clicks.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.ui.assist.view.HighlightView;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.view.FloatingIconView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

/**
 * HIGHLIGHT_WITH_DESC: dims the screen around the anchor and shows the description page next to
 * it, below the anchor when there is room (highlightLocation 4) and above it otherwise (3).
 */
public class ViewBasePresenter extends OverlayLayoutPresenter implements HighlightView.HighlightListener {
    HighlightView assistView;
    FloatingIconView iconView;
    /** The description card, placed against the highlighted rect. */
    View descriptionView;
    /**
     * 4 is below the anchor and 3 above; placeDescription recomputes it on every call.
     */
    int highlightLocation = 4;
    private boolean outsideClickDismiss;
    private float holeRadius;
    private Rect highlightRect;
    private int contentWidth;
    private int contentHeight;

    public ViewBasePresenter(Activity activity, View view) {
        super(activity, view);
        init(activity);
    }

    /**
     * Builds the views once; subclasses that call it again from their constructor get the same
     * views.
     */
    void init(Activity activity) {
        if (assistView != null) return;
        assistView = new HighlightView(activity, this);
        LeapWebView webView = assistView.getLeapWebView();
        // The description is HighlightView's web view, added there with FrameLayout params, so
        // placeDescription can cast them.
        descriptionView = webView;
        iconView = FloatingIconView.createSmall(activity);
        // 4dp hole corners until a style sets its own.
        holeRadius = ViewUtils.toPixels(activity, 4);
        attachWebView(webView);
        updateContainer();
        dismiss(false);
        attachView();
    }

    boolean hasDescription() {
        return assistInfo != null && StringUtils.isNotNullAndNotEmpty(assistInfo.htmlUrl);
    }

    void attachIcon() {
        // The icon is only added when it has no parent, so repeat calls add it once.
        if (iconView.getParent() == null) {
            assistView.addView(iconView);
        }
    }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);
        if (iconSetting != null) {
            iconView.showContent(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
        }
    }

    @Override
    public View getTargetView() {
        return assistView;
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) return;
        // Black is kept when bgColor is missing or does not parse.
        int color = Color.BLACK;
        try {
            color = Color.parseColor(style.bgColor);
        } catch (Exception ignored) {
        }
        // HighlightView multiplies style.alpha by 255, so it is expected as 0 to 1.
        assistView.setBgColor(color, style.alpha);
        holeRadius = getCornerRadiusPx(style, 4);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        // A null dismiss action turns outside-click reporting off.
        outsideClickDismiss = dismissAction != null && dismissAction.outsideClick;
    }

    @Override
    public void onOutsideClick() {
        if (!outsideClickDismiss) return;
        if (contentListener != null) {
            // Only a message is sent; what it leads to is up to the content listener.
            contentListener.notifyMessage("outsideAnchorClick");
        }
    }

    @Override
    public void positionAround(Rect fromRect, Rect rect, String alignment) {
        super.positionAround(fromRect, rect, alignment);
        if (rect == null) return;
        // Kept so a later applySize can re-place the description against this rect.
        highlightRect = rect;
        assistView.setHighlight(rect, holeRadius);
        placeDescription(rect);
    }

    @Override
    void applySize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        assistView.getLeapWebView().resize(width, height);
        if (highlightRect != null) placeDescription(highlightRect);
    }

    private void placeDescription(Rect rect) {
        int margin = ViewUtils.toPixelsInt(getContext(), 12);
        // Below needs room for the page plus a margin on each side. Example at density 2: screen
        // 2000 high, rect bottom 1500, page 400 high, margin 24 gives 500 >= 448, so 4 and a top
        // margin of 1524.
        highlightLocation = AuiState.screenHeight - rect.bottom >= contentHeight + 2 * margin ? 4 : 3;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) descriptionView.getLayoutParams();
        params.width = contentWidth;
        params.height = contentHeight;
        params.gravity = Gravity.TOP | Gravity.START;
        int left = rect.centerX() - contentWidth / 2;
        // Centred on the anchor and kept one margin from each screen edge, the outer max winning
        // when the page is too wide. Example: screen 1080 wide, page 600, anchor centre 100 gives
        // left -200, clamped to 24.
        params.leftMargin = Math.max(margin, Math.min(left, AuiState.screenWidth - contentWidth - margin));
        params.topMargin = highlightLocation == 4 ? rect.bottom + margin : rect.top - margin - contentHeight;
        descriptionView.setLayoutParams(params);
    }

    @Override
    public void playShowAnimation(AnimatorAdapter listener) {
        // prepare shows the view at alpha 1, after which the fade starts it from 0.
        assistView.prepare();
        AnimationHelper.fade(assistView, 0f, 1f, 200, new LinearInterpolator(), 0, listener).start();
    }

    @Override
    public void playHideAnimation(final AnimatorAdapter listener) {
        AnimationHelper.fade(assistView, assistView.getBgAlpha(), 0f, 120, new LinearInterpolator(), 0,
                new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // reset hides the view and restores alpha 1 before the caller's listener,
                        // if any, runs.
                        assistView.reset();
                        if (listener != null) listener.onAnimationEnd(animation);
                    }
                }).start();
    }
}
