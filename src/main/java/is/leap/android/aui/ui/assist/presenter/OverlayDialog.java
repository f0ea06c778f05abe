/*
 * Hosts web content inside a separate full-screen dialog whose root layout holds a card with the
 * web view and a small floating icon. The constructor builds the views, creates and shows the
 * dialog and hides its content, so the window exists before any styling. Content stays invisible
 * until startAnimation, once the presenter is sized, runs the subclass's show animation. Style,
 * alignment and dismiss settings go to the root, card and window. dismiss either plays the
 * subclass hide animation before closing the dialog or closes it at once.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.R;
import is.leap.android.aui.view.FloatingIconView;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.ui.view.popup.CardLayout;
import is.leap.android.aui.ui.assist.view.StatusBarDialog;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

public abstract class OverlayDialog extends WebContentPresenter implements View.OnClickListener {

    /**
     * Full-screen root of the dialog; its background carries the style colour and alpha, and its
     * id is what onClick matches.
     */
    FrameLayout rootLayout;

    CardLayout contentView;
    FloatingIconView iconView;
    LeapWebView webView;

    StatusBarDialog dialog;

    OverlayDialog(Activity activity) {
        super(activity);
        setUpDialog(activity);
    }

    private void clearIconClick() {
        iconView.setOnClickListener(null);
    }

    private void hideIcon() {
        iconView.hide();
    }

    /**
     * Falls back to the extra-light overlay colour when bgColor is missing or is not a colour
     * Color.parseColor accepts.
     */
    private int parseBackgroundColor(Style style) {
        try {
            return Color.parseColor(style.bgColor);
        } catch (Exception e) {
            return AuiCore.getInstance().getResources().getColor(R.color.leap_overlay_bg_extra_light);
        }
    }

    private void hideContentViews() {
        rootLayout.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * The listener is told when the show animation starts and when it ends. The icon
     * host is told only if the dialog still has a window.
     */
    private void runShowAnimation() {
        if (presenterListener != null) {
            presenterListener.onShowStarted();
        }
        playShowAnimation(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (presenterListener != null) {
                    presenterListener.onShown();
                }

                Window window = dialog.getWindow();
                if (window == null) {
                    return;
                }
                if (iconHost != null) {
                    iconHost.attachTo((ViewGroup) window.getDecorView().getRootView());
                }
            }
        });
    }

    /**
     * The views must exist before setContentView. The dialog is shown before its contents are
     * hidden, so the window is up while nothing inside it can be seen.
     */
    public void setUpDialog(Activity activity) {
        final Context context = getContext();
        createViews(context);

        hideIcon();

        dialog = new StatusBarDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootLayout);
        // The core's detection leaves out the windows whose root has this id: the SDK's own.
        dialog.getWindow().getDecorView().setId(is.leap.android.core.R.id.decor_leap_dialog_root);

        attachWebView(webView);
        dialog.show();

        hideContentViews();
        clearIconClick();
    }

    public void createViews(Context context) {
        rootLayout = new FrameLayout(context);
        rootLayout.setId(R.id.leap_dialog_root);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentView = new CardLayout(context);
        webView = new LeapWebView(context);
        contentView.addView(webView);
        rootLayout.addView(contentView);

        // Reading the card's params back as FrameLayout params works because FrameLayout converts
        // a child's params when the child is added.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        contentView.setLayoutParams(layoutParams);

        // The icon is added after the card, so it draws above it.
        iconView = FloatingIconView.createSmall(context);
        rootLayout.addView(iconView);
    }

    @Override
    void applyAlignment(String alignment) {
        int gravity = LayoutInfo.getAlignment(alignment);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);
        iconView.showContent(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
    }

    protected void setIconSize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        iconView.setLayoutParams(layoutParams);

        // Half the width as radius makes a square icon round, e.g. 48 px wide gives 24.
        float cornerRadius = (float) width / 2;
        iconView.setCornerRadius((int) cornerRadius);
    }

    void showIcon() {
        iconView.show();
        iconView.bringToFront();
    }

    @Override
    public void resetView() {
        dismiss(false);
    }

    /**
     * Only the outside-click setting has an effect here: it routes root clicks to onClick. A null
     * action, or one without it, sets no listener.
     */
    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        if (dismissAction == null) {
            return;
        }

        if (dismissAction.outsideClick) {
            rootLayout.setOnClickListener(this);
        }
    }

    @Override
    public void applyStyle(Style style) {
        // A null style returns before the parent sees it.
        if (style == null) {
            return;
        }

        super.applyStyle(style);

        Context context = getContext();
        float cornerRadius = getCornerRadiusPx(style, 14);
        contentView.setCornerRadius(cornerRadius);

        float elevation = getElevationPx(style, 8);
        contentView.setElevation(elevation);

        rootLayout.setBackgroundColor(parseBackgroundColor(style));
        // Style alpha is scaled to 0-255, e.g. 0.5 gives 127.
        rootLayout.getBackground().setAlpha((int) (style.alpha * 255));
    }

    void showRootLayout() {
        rootLayout.setVisibility(View.VISIBLE);
    }

    void showContentViews() {
        contentView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isFloating() {
        return true;
    }

    @Override
    public void dismiss(boolean animate) {
        // After the parent's dismiss, nothing more happens unless the dialog is showing. The
        // animated path tells the listener when the hide starts and ends around the subclass
        // animation. The plain path closes the dialog with no listener calls.
        super.dismiss(animate);
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        if (animate) {
            if (presenterListener != null) {
                presenterListener.onHideStarted();
            }

            playHideAnimation(new AnimatorAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dialog.dismiss();
                    if (presenterListener != null) {
                        presenterListener.onHidden();
                    }
                }
            });
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void startAnimation() {
        // Nothing is shown until sized is set, and a root that is already visible is not animated
        // again. The status bar takes the overlay background colour before the show starts.
        super.startAnimation();

        if (!sized) {
            return;
        }

        if (dialog != null && rootLayout.getVisibility() != View.VISIBLE) {
            Style style = getStyle();
            int backgroundColor = parseBackgroundColor(style);
            dialog.setStatusBarColor(backgroundColor);
            runShowAnimation();
        }
    }

    /**
     * Dialog placement comes from applyAlignment, not from anchor rectangles.
     */
    @Override
    public void positionAround(Rect assetBounds, Rect anchorBounds, String orientation) {
        // do nothing
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only taps on the root itself count; the parent's hide is used, and the web content is
        // told of the outside click.
        if (id == R.id.leap_dialog_root) {
            super.hide();

            if (contentListener != null) {
                contentListener.dispatchEvent("optOutClick", "outsideClick");
            }
        }
    }

    void positionIcon() {
        if (!isIconEnabled()) {
            return;
        }

        // Posting defers the screen-rect read until the card has been laid out with its latest
        // params, so applyBounds sees its current position.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                Rect screenRect = ViewUtils.getScreenRect(contentView);
                applyBounds(screenRect);
            }
        });
    }
}
