/*
 * Shows an in-app notification card inside a draggable layout that the user can swipe away, with
 * an optional icon overlay placed just beyond the card. The constructor inflates the layout,
 * builds a content container and the overlay in a wrapper, and attaches it all. The string
 * position, set by applyAlignment, is then read by applyHeight, updateMargin and animateIn to
 * choose top or bottom placement, so alignment should be applied before height or entry animation.
 * Swipe and completion callbacks come back from the draggable layout, and dismissal is reported to
 * the inherited listeners as "NOTIFICATION".
 */
package is.leap.android.aui.component.assist.impl;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.AppContext;
import is.leap.android.aui.R;
import is.leap.android.aui.view.AssistOverlayView;
import is.leap.android.aui.component.assist.listener.AnimationEndListener;
import is.leap.android.aui.views.widget.AssistWebView;
import is.leap.android.aui.component.content.container.AssistContainer;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.util.AnimationUtils2;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

public class NotificationAssist extends SameWindowAssist implements DraggableLayout.CompletionListener, DraggableLayout.SwipeActionListener {
    private DraggableLayout layout;
    private FrameLayout wrapper;
    private AssistOverlayView overlay;
    private AssistContainer container;
    /**
     * Stays null until applyAlignment runs; afterwards it is "top" or whatever non-null alignment
     * was given.
     */
    private String position;

    /**
     * Used for the drag insets, the padding on all four sides and the slide distance in animateIn;
     * it is computed once, when the instance is created.
     */
    private final int inset = ViewUtils.dpToPx(getContext(), 16.0F);

    public NotificationAssist(Activity activity, View screenView, String region) {
        super(activity, screenView);
        initView(activity, region);
    }

    private void showOverlay() {
        overlay.showIcon();
    }

    private void hideOverlay() {
        overlay.hideIcon();
    }

    /**
     * Builds the drag settings from the shared inset; edge is set only for "top" or "bottom", so a
     * null, empty or other value returns params carrying the insets alone.
     */
    private DraggableLayout.Params buildParams(String position) {
        DraggableLayout.Params params = new DraggableLayout.Params();

        params.horizontalInset = inset;
        params.verticalInset = inset;

        if (!StringUtils.isNotNullAndNotEmpty(position)) {

            return params;

        }

        // edge: 0 anchors to the top, 1 to the bottom
        switch (position) {

            case "top":

                params.edge = 0;
                break;

            case "bottom":

                params.edge = 1;
                break;
        }

        return params;
    }

    /**
     * Moves the icon overlay to sit past the card, or does nothing when the icon is disabled; the
     * overlay is hidden first and is shown again by the fade in animateIn.
     */
    private void updateMargin(int height) {

        if (!isIconEnabled()) {

            return;
        }

        hideOverlay();

        FrameLayout.LayoutParams overlayParams = ((FrameLayout.LayoutParams) overlay.getLayoutParams());

        // The horizontal gravity is chosen here and the vertical one is OR-ed in below, so both
        // apply together.
        overlayParams.gravity = isIconLeftAligned() ? Gravity.START : Gravity.END;

        // place the icon past the notification with a 12dp gap
        int margin = ViewUtils.dpToPx(getContext(), 12.0F);

        if ("top".equals(position)) {

            overlayParams.gravity |= Gravity.TOP;
            // For example, a card height of 300 px with a 24 px gap gives a top margin of 324 px.
            overlayParams.topMargin = height + margin;

            overlay.setLayoutParams(overlayParams);

        } else {

            overlayParams.gravity |= Gravity.BOTTOM;
            overlayParams.bottomMargin = height + margin;

            overlay.setLayoutParams(overlayParams);
        }
    }

    public void initView(Activity activity, String region) {

        layout = (DraggableLayout) AppContext.getInstance().inflate(R.layout.leap_layout_in_app_notification);
        layout.setCompletionListener(this);
        layout.setSwipeActionListener(this);

        ViewUtils.applyTag(layout, region);

        // The wrapper must be found before initContent, which adds the container and the overlay
        // to it.
        wrapper = (FrameLayout) layout.findViewById(R.id.layout_notification_wrapper);

        initContent(this.getContext());

        // Needs the overlay that initContent has just created.
        showOverlay();

        refreshContainer();

        setActive(false);

        attach();
    }

    @Override
    public void setIconSetting(IconSetting setting) {

        super.setIconSetting(setting);

        overlay.loadIcon(setting.bgColor, setting.htmlUrl, setting.contentUrls);
    }

    @Override
    public void show() {

        super.show();

        // The layout is made visible only while the inherited active flag is set, and initView
        // sets it to false.
        if (!this.active) {
            return;
        }

        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {

        super.hide();

        layout.setVisibility(View.GONE);
    }

    @Override
    public View getContentView() {
        return layout;
    }

    @Override
    public void animateIn(final AnimationEndListener listener) {

        layout.setVisibility(View.INVISIBLE);

        LinearInterpolator interpolator = new LinearInterpolator();

        // A top card starts one inset above its place and slides down, while any other card starts
        // one inset below and slides up; with an inset of 32 px a top card moves from -32 to 0.
        int translationY = !"top".equals(position) ? inset : -inset;

        ObjectAnimator layoutAnimation = AnimationUtils2.translationYAnimator(layout, 200, interpolator, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                layout.setVisibility(View.VISIBLE);

                if (listener != null) {

                    listener.onAnimationEnd(animation);
                }
            }
        }, translationY, 0);

        // With no icon, the slide runs alone and the overlay fade is skipped.
        if (!isIconEnabled()) {

            layoutAnimation.start();

            return;
        }

        ObjectAnimator sphereAnimation = AnimationUtils2.alphaAnimator(overlay, 0.0F, 1.0F, 40, interpolator, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                showOverlay();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // The overlay fades in over 40 ms and stays shown when that fade ends. Only then does
        // the notification slide in.
        animatorSet.play(layoutAnimation).after(sphereAnimation);
        animatorSet.start();
    }

    @Override
    public void animateOut(final AnimationEndListener listener) {

        // Here 0 is passed where animateIn passes 40 as the fade duration, with no interpolator;
        // once it ends, dismissal is reported and then the caller's listener runs.
        ObjectAnimator layoutAnimation = AnimationUtils2.alphaAnimator(this.layout, 1.0F, 0.0F, 0, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                if (navigationListener != null) {
                    navigationListener.onAssistDismissed("NOTIFICATION");
                }

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });

        layoutAnimation.start();
    }

    @Override
    void applyAlignment(String alignment) {

        // A null alignment becomes "top", and only that exact string gives top gravity.
        position = alignment == null ? "top" : alignment;

        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        if ("top".equals(position)) {
            containerParams.gravity = Gravity.TOP;
            layoutParams.gravity = Gravity.TOP;
        } else {
            containerParams.gravity = Gravity.BOTTOM;
            layoutParams.gravity = Gravity.BOTTOM;
        }

        container.setLayoutParams(containerParams);
        layout.setLayoutParams(layoutParams);
    }

    @Override
    void applyHeight(int width, int height) {
        // The container takes the given fixed height, while the card wraps its content inside it.
        FrameLayout.LayoutParams parentLayoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        parentLayoutParams.height = height;

        FrameLayout.LayoutParams myParams = (FrameLayout.LayoutParams) this.layout.getLayoutParams();
        myParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;

        container.setLayoutParams(parentLayoutParams);
        layout.setLayoutParams(myParams);

        // Reads position, so an alignment applied earlier decides the edge the card is dragged
        // toward.
        DraggableLayout.Params params = buildParams(this.position);
        this.layout.setParams(params);
        this.layout.setPadding(inset, inset, inset, inset);

        // Needs the same height so the icon sits just outside the card.
        updateMargin(height);
    }

    @Override
    public void applyStyle(Style style) {

        // A null style returns before the superclass sees it, so nothing is changed.
        if (style == null)
            return;

        super.applyStyle(style);

        // 8 is handed to the resolver along with the style for both elevation and corner radius.
        float elevation = resolveElevation(style, 8);
        container.setElevation(elevation);

        float radius = resolveCornerRadius(style, 8);
        container.setCornerRadius(radius);
    }

    @Override
    public void applyDismissAction(DismissAction action) {

    }

    @Override
    public void onSwipeDismissed() {

        // The card is hidden first, then the swipe event is sent, then dismissal is reported.
        hide();

        if (eventListener != null) {

            eventListener.onAssistEvent("swipeToDismiss");
        }

        if (navigationListener != null) {
            navigationListener.onAssistDismissed("NOTIFICATION");
        }
    }

    @Override
    public void setOffset(int offset) {

        layout.setOffset(offset);
    }

    @Override
    public boolean isAnchorBased() {
        return true;
    }

    /**
     * The container is added before the overlay, so in the FrameLayout the overlay is drawn above
     * the content.
     */
    public void initContent(Context context) {
        container = new AssistContainer(context);

        wrapper.addView(container);

        showView(new AssistWebView(context));

        overlay = AssistOverlayView.create(context);
        wrapper.addView(overlay);
    }
}
