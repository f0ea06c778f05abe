/*
 * Shows assist content as a swipeable notification card in a DraggableLayout docked to the top or
 * bottom of the activity, with an optional small floating icon beside the card. Construction
 * inflates the layout, puts a CardLayout holding a LeapWebView and the small icon into a wrapper,
 * hides the icon and the layout, and attaches the layout. applyAlignment stores the position, and
 * applySize then sizes the card, sets the drag parameters and places the icon just beyond the
 * card. applyAlignment must run before applySize, because buildParams switches on the stored
 * position and a switch on a null String throws. A completed swipe hides the notification, sends
 * "swipeToDismiss" to the content listener and reports "NOTIFICATION" to the presenter listener.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.R;
import is.leap.android.aui.view.FloatingIconView;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.ui.view.popup.CardLayout;
import is.leap.android.aui.util.AnimationHelper;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Style;

public class InAppNotification extends OverlayLayoutPresenter implements
        DraggableLayout.CompletionListener, DraggableLayout.SwipeActionListener {

    /**
     * Root container and the view returned by getTargetView. Its visibility is what show and hide
     * toggle.
     */
    private DraggableLayout notificationLayout;
    /**
     * Holds the card and the small icon as siblings, so the icon can sit outside the card.
     */
    private FrameLayout wrapper;
    private CardLayout cardView;
    private FloatingIconView smallView;

    /**
     * Null until applyAlignment runs. "top" docks to the top, and any other value is laid out as
     * bottom.
     */
    private String position;

    /**
     * The field is initialised once super() has returned, before the constructor body calls
     * inflate(). The value is used as the layout padding, as both drag offsets and as the slide
     * start distance.
     */
    private final int edgeMargin = ViewUtils.toPixelsInt(getContext(), 16);

    public InAppNotification(Activity activity, View targetView) {
        super(activity, targetView);
        inflate(activity);
    }

    public void addContentViews(Context context) {
        // The card is added to the wrapper before the small icon, so the icon is drawn above the
        // card where they overlap. This method needs wrapper, so it runs only after inflate has
        // looked it up.
        cardView = new CardLayout(context);
        wrapper.addView(cardView);
        LeapWebView webView = new LeapWebView(context);
        cardView.addView(webView);
        attachWebView(webView);
        placeInLayout(webView);

        smallView = FloatingIconView.createSmall(context);
        wrapper.addView(smallView);
    }

    /** Inflates the overlay layout */
    public void inflate(Activity activity) {
        notificationLayout = (DraggableLayout) AuiCore.getInstance()
                .inflate(R.layout.leap_layout_in_app_notification);

        notificationLayout.setCompletionListener(this);
        notificationLayout.setSwipeActionListener(this);

        wrapper = notificationLayout.findViewById(R.id.layout_notification_wrapper);
        addContentViews(getContext());
        // hideIcon() only hides smallView, so the icon starts hidden until a show animation
        // or updatePosition() reveals it.
        hideIcon();

        updateContainer();

        // hide overlay layout by default
        dismiss(false);

        // attach to window
        attachView();
    }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);

        // iconSetting is dereferenced directly after super, so a null setting throws here.
        smallView.showContent(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
    }

    @Override
    public void startAnimation() {
        super.startAnimation();
        // This is checked after super.startAnimation(), so the layout is made visible only once the
        // page has reported its size.
        if (!sized) {
            return;
        }
        notificationLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        // GONE is set after the base hide, so the notification also stops taking layout space.
        notificationLayout.setVisibility(View.GONE);
    }

    @Override
    public View getTargetView() {
        return notificationLayout;
    }

    @Override
    public void playShowAnimation(AnimatorAdapter listener) {
        notificationLayout.setVisibility(View.INVISIBLE);

        LinearInterpolator interpolator = new LinearInterpolator();

        final AnimatorAdapter onAnimEnd = new AnimatorAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                notificationLayout.setVisibility(View.VISIBLE);

                // The caller's listener runs once the slide ends.
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        };

        // "top" starts the slide edgeMargin above the resting place, and any other position starts
        // it edgeMargin below. For example, at density 2 the margin is 32px, so a top card slides
        // from -32 to 0.
        int startOffset = "top".equals(position) ? -edgeMargin : edgeMargin;
        ObjectAnimator slideDown = AnimationHelper.translateY(notificationLayout, 200,
                interpolator, 0, onAnimEnd, new float[] { startOffset, 0 });

        // With no icon, only the slide runs and the listener is called when it ends.
        if (!isIconEnabled()) {
            slideDown.start();
            return;
        }

        final AnimatorAdapter onIconAnimEnd = new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showIcon();
            }
        };

        ObjectAnimator fadeInSmallView = AnimationHelper.fade(smallView, 0, 1, 40, interpolator, 0, onIconAnimEnd);

        AnimatorSet set = new AnimatorSet();
        // The slide starts only after the icon fade has finished, and showIcon() runs at the end
        // of that fade.
        set.play(slideDown).after(fadeInSmallView);
        set.start();
    }

    @Override
    public void playHideAnimation(AnimatorAdapter listener) {
        // This mirrors the full-screen hide: onAssistHidden("NOTIFICATION") runs before the
        // caller's listener, and both are null-checked.
        AnimationHelper.fade(notificationLayout, 1, 0, 0, null, 0, new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (presenterListener != null) {
                    presenterListener.onAssistHidden("NOTIFICATION");
                }

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        }).start();
    }

    @Override
    public void applyStyle(Style style) {
        // A null style leaves all styling as it is, including what the base class would apply.
        if (style == null) {
            return;
        }

        super.applyStyle(style);

        // notification card's shadow
        float elevation = getElevationPx(style, 8);
        cardView.setElevation(elevation);

        // notification card's corner radius
        float radius = getCornerRadiusPx(style, 8);
        cardView.setCornerRadius(radius);
    }

    @Override
    void applyAlignment(String position) {
        // A null position falls back to "top", and it is stored for later use by applySize, the
        // show slide and the icon placement.
        if (position == null) {
            position = "top";
        }

        this.position = position;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) notificationLayout.getLayoutParams();
        // The card and the container get the same vertical gravity, so the card sits at that edge
        // inside a container docked to that edge.
        if ("top".equals(position)) {
            params.gravity = Gravity.TOP;
            containerParams.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.BOTTOM;
            containerParams.gravity = Gravity.BOTTOM;
        }
        cardView.setLayoutParams(params);
        notificationLayout.setLayoutParams(containerParams);
    }

    @Override
    void applySize(int width, int height) {
        // Width is ignored. The card takes the exact height, and the container wraps it, so its
        // height is the card plus the padding.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        params.height = height;

        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) notificationLayout.getLayoutParams();
        containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        cardView.setLayoutParams(params);
        notificationLayout.setLayoutParams(containerParams);

        // This relies on the position stored by applyAlignment.
        DraggableLayout.DraggableLayoutParams draggableLayoutParams = buildParams(position);

        notificationLayout.setParams(draggableLayoutParams);
        notificationLayout.setPadding(edgeMargin, edgeMargin, edgeMargin, edgeMargin);

        updatePosition(height);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
        // not used
    }

    @Override   // DraggableLayout.CompletionListener impl
    public void onCompleted() {
        // The layout is hidden before either listener is notified.
        hide();

        if (contentListener != null) {
            contentListener.notifyMessage("swipeToDismiss");
        }

        if (presenterListener != null) {
            presenterListener.onAssistHidden("NOTIFICATION");
        }
    }

    @Override   // DraggableLayout.SwipeActionListener impl
    public void onSwipe(int direction) {
        // The swipe direction is passed unchanged to the layout's slide animation.
        notificationLayout.animateSlide(direction);
    }

    @Override
    public boolean isFloating() {
        return true;
    }

    private void hideIcon() {
        smallView.hide();
    }

    private void showIcon() {
        smallView.show();
    }

    private DraggableLayout.DraggableLayoutParams buildParams(String position) {
        DraggableLayout.DraggableLayoutParams params = new DraggableLayout.DraggableLayoutParams();

        // Both drag offsets equal edgeMargin, which matches the padding set in applySize.
        params.offsetY = params.offsetX = edgeMargin;

        // mode 0 for a top notification, 1 for a bottom one
        switch (position) {
            case "top":
                params.mode = 0;
                break;

            case "bottom":
                params.mode = 1;
                break;
        }

        return params;
    }

    /**
     * This is a no-op when the icon is disabled. cardHeight is the card height, so the icon sits
     * 12dp beyond the card. For example, a height of 200px at density 2 gives a 224px margin from
     * the top or bottom.
     */
    private void updatePosition(int cardHeight) {
        if (!isIconEnabled()) {
            return;
        }

        showIcon();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) smallView.getLayoutParams();
        // The horizontal gravity is set first, and the vertical edge bit is OR'ed in below, so
        // both apply.
        params.gravity = isIconLeftAligned() ? Gravity.START : Gravity.END;

        int margin = ViewUtils.toPixelsInt(getContext(), 12);

        // Only the margin on the docked edge is set, pushing the icon past the card from that
        // edge.
        if ("top".equals(position)) {
            params.gravity |= Gravity.TOP;
            params.topMargin = cardHeight + margin;
            smallView.setLayoutParams(params);
        } else { // bottom
            params.gravity |= Gravity.BOTTOM;
            params.bottomMargin = cardHeight + margin;
            smallView.setLayoutParams(params);
        }
    }
}
