/*
 * Hosts a LeapWebView inside a CardLayout container that is added to the overlay and placed on a
 * point of the target's bounds. init builds the views, places and attaches them, and then gives
 * the container a fixed background and a 16dp starting height. applySize records the size that is
 * passed in and resizes both the web view and the container. positionAround then uses that stored
 * size to center the container on the anchor point chosen by the alignment string. The show and
 * hide animations scale the whole container between 0 and 1.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.ui.view.popup.CardLayout;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

/**
 * Shows a web view inside a small container placed on the target's bounds.
 */
public class WebViewPopup extends OverlayLayoutPresenter
{
    /**
     * These fields hold the size from the last applySize call. Before that call, height is the
     * 16dp set by initContainerLook and width is 0.
     */
    private int width;
    private int height;
    private CardLayout container;
    private LeapWebView webView;

    public WebViewPopup(Activity activity, View targetView) {
        super(activity, targetView);
        init(activity);
    }

    /**
     * Order matters: the views must exist before they are placed, styled and attached, and
     * initContainerLook then sets the background and the starting 16dp height.
     */
    public void init(Activity activity) {
        createViews(getContext());
        attachWebView(webView);
        placeInLayout(webView);
        updateContainer();
        dismiss(false);
        attachView();
        initContainerLook();
    }

    private void showViews() {
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private void initContainerLook() {
        container.setAlpha(1f);
        container.setBackgroundColor(Color.parseColor("#109A0D"));

        height = ViewUtils.toPixelsInt(getContext(), 16f);
    }

    @Override
    public View getTargetView() {
        // The container is returned here, so superclass logic that works on the target view acts
        // on the card.
        return container;
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) {
            return;
        }
        // A stroke color it cannot parse leaves the border unset.
        try {
            container.setBorder(style.strokeWidth, Color.parseColor(style.strokeColor));
        } catch (Exception ignored) {
        }
        float cornerRadius = getCornerRadiusPx(style, 4);
        container.setCornerRadius(cornerRadius);
        float elevation = getElevationPx(style, 0);
        // setElevation exists only from API 21, so on older devices the card gets no elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setElevation(elevation);
        }
    }

    /**
     * Dismiss actions have no effect on this presenter.
     */
    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    @Override
    public void positionAround(Rect fromRect, Rect targetBounds, String alignment) {
        super.positionAround(fromRect, targetBounds, alignment);
        // Until the page reports its size, the popup keeps its old layout params.
        if (!sized) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.width = width;
        params.height = height;

        // A null alignment is treated as bottom_center. Every case centers the container on an
        // anchor point by subtracting half its height and width. For example, with bounds (100,
        // 200, 300, 260), a size of 120x80 and bottom_center, the top is 260 - 40 = 220 and the
        // left is 200 - 60 = 140. An unlisted alignment matches no case, so the margins keep their
        // old values while the width and height are still updated.
        if (alignment == null) alignment = "bottom_center";
        switch (alignment) {
            case "center": {
                params.topMargin = targetBounds.centerY() - height / 2;
                params.leftMargin = targetBounds.centerX() - width / 2;
                break;
            }
            case "right_center": {
                params.topMargin = targetBounds.centerY() - height / 2;
                params.leftMargin = targetBounds.right - width / 2;
                break;
            }
            case "left_center": {
                params.topMargin = targetBounds.centerY() - height / 2;
                params.leftMargin = targetBounds.left - width / 2;
                break;
            }
            case "bottom":
            case "bottom_center": {
                params.topMargin = targetBounds.bottom - height / 2;
                params.leftMargin = targetBounds.centerX() - width / 2;
                break;
            }
            case "bottom_left": {
                params.topMargin = targetBounds.bottom - height / 2;
                params.leftMargin = targetBounds.left - width / 2;
                break;
            }
            case "bottom_right": {
                params.topMargin = targetBounds.bottom - height / 2;
                params.leftMargin = targetBounds.right - width / 2;
                break;
            }
            case "top":
            case "top_center": {
                params.topMargin = targetBounds.top - height / 2;
                params.leftMargin = targetBounds.centerX() - width / 2;
                break;
            }
            case "left":
            case "top_left": {
                params.topMargin = targetBounds.top - height / 2;
                params.leftMargin = targetBounds.left - width / 2;
                break;
            }
            case "right":
            case "top_right": {
                params.topMargin = targetBounds.top - height / 2;
                params.leftMargin = targetBounds.right - width / 2;
                break;
            }
        }
        container.setLayoutParams(params);
    }

    @Override
    public void playShowAnimation(final AnimatorAdapter listener) {
        showViews();
        // The container starts at scale 0 so that it grows from its center point. The end callback
        // sets an exact scale of 1.
        container.setScaleX(0f);
        container.setScaleY(0f);
        Animator anim = AnimationHelper.scale(container, 0, 1f, 0, 1f, 40, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setScaleX(1f);
                container.setScaleY(1f);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        anim.start();
    }

    @Override
    public void playHideAnimation(final AnimatorAdapter listener) {
        // The views are made visible so that the shrink can be seen. The popup ends hidden by its
        // 0 scale, not by a change of visibility.
        showViews();
        container.setScaleX(1f);
        container.setScaleY(1f);
        Animator anim = AnimationHelper.scale(container, 1f, 0, 1f, 0, 40, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setScaleX(0);
                container.setScaleY(0);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        anim.start();
    }

    @Override
    void applySize(int width, int height) {
        this.width = width;
        this.height = height;
        // The web view is resized first, and then the container is set to the same size so the
        // card wraps the page exactly.
        webView.resize(width, height);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // When the container has no layout params yet, new FrameLayout params are created with the
        // given size.
        if (params == null) {
            params = new FrameLayout.LayoutParams(this.width, this.height);
        } else {
            params.width = this.width;
            params.height = this.height;
        }
        container.setLayoutParams(params);
    }

    public void createViews(Context context) {
        container = new CardLayout(context);
        webView = new LeapWebView(context);
        container.addView(webView);
        // The cast relies on addView having given the web view FrameLayout params. Centering it
        // keeps the page in the middle of the card when the two sizes differ.
        FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        webViewParams.gravity = Gravity.CENTER;
        webView.setLayoutParams(webViewParams);
    }
}
