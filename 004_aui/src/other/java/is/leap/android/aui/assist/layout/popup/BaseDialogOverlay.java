/*
 * Shows an assist as a full-screen dialog. A FrameLayout root holds a centered AssistContainer
 * that wraps an AssistWebView, with an AssistOverlayView icon layer added on top. The constructor
 * runs setup, which builds the views, puts the root into a new AssistDialog, shows the dialog and
 * then hides the views, so nothing is visible until show() plays the subclass animation through
 * show(listener). Style and dismiss settings are applied to the root and the container. Outside
 * clicks dismiss only after applyDismissAction enables them, and an animated dismiss closes the
 * dialog only after the subclass's hideAnimated finishes.
 */
package is.leap.android.aui.assist.layout.popup;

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

import is.leap.android.aui.AppContext;
import is.leap.android.aui.R;
import is.leap.android.aui.view.AssistOverlayView;
import is.leap.android.aui.assist.ui.listener.AnimationEndListener;
import is.leap.android.aui.views.widget.AssistWebView;
import is.leap.android.aui.assist.view.widget.AssistContainer;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.AssistDialog;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

public abstract class BaseDialogOverlay extends ActivityOverlay implements View.OnClickListener
{

    /**
     * Fills the dialog window and carries the background color and alpha from applyStyle; it
     * receives the outside-click listener only when enabled.
     */
    FrameLayout rootLayout;


    AssistDialog dialog;


    protected AssistWebView webView;


    AssistContainer containerView;


    /**
     * Added to the root after containerView, so it draws above the card; bringOverlayToFront
     * raises it again later.
     */
    AssistOverlayView overlayView;


    BaseDialogOverlay(Activity activity, String assistId) {
        super(activity);

        setup(activity, assistId);
    }


    /**
     * Runs at the end of setup, so a new dialog never dismisses on outside taps until
     * applyDismissAction sets this overlay as the listener.
     */
    private void clearRootClickListener() {
        rootLayout.setOnClickListener(null);
    }


    private void releaseOverlay() {
        overlayView.reset();
    }


    /**
     * Any exception while parsing, such as a bgColor that Color.parseColor does not accept, falls
     * back to the library's extra-light overlay color.
     */
    private int parseBackgroundColor(Style style) {
        int color;

        try {
            color = Color.parseColor(style.bgColor);
        } catch (Exception e) {
            color = AppContext.getInstance().getResources().getColor(R.color.leap_overlay_bg_extra_light);
        }

        return color;
    }


    /**
     * The views keep their layout but become invisible, so show() can tell from rootLayout's
     * visibility that the animation has not run yet.
     */
    private void hideViews() {
        rootLayout.setVisibility(View.INVISIBLE);

        containerView.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }


    /**
     * Once the subclass animation ends, frameListener is attached to the dialog's decor root; this
     * step is skipped when there is no window or no listener.
     */
    private void playShowAnimation() {
        if (navigationListener != null) {
            navigationListener.onShowStart();
        }

        show(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (navigationListener != null) {
                    navigationListener.onShowEnd();
                }

                ViewGroup decorParent = getDecorViewGroup();

                if (decorParent == null || frameListener == null) return;

                frameListener.attachTo(decorParent);
            }
        });
    }



    /**
     * Order matters here: the views must exist before tagging and before the dialog takes
     * rootLayout as its content. They are hidden only after dialog.show(), so the window appears
     * with nothing visible in it.
     */
    public void setup(Activity activity, String assistId) {
        initViews(getContext());

        ViewUtils.tagView(containerView, assistId);

        releaseOverlay();

        dialog = new AssistDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootLayout);

        attach(webView);

        dialog.show();

        hideViews();

        clearRootClickListener();
    }


    public void initViews(Context context) {
        rootLayout = new FrameLayout(context);
        rootLayout.setId(R.id.leap_dialog_root);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        containerView = new AssistContainer(context);

        webView = new AssistWebView(context);

        containerView.addView(webView);

        rootLayout.addView(containerView);
        // The cast relies on containerView holding FrameLayout params once it has been added to
        // rootLayout; CENTER gravity centers the card unless a subclass changes it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        containerView.setLayoutParams(params);

        overlayView = AssistOverlayView.create(context);
        rootLayout.addView(overlayView);
    }


    @Override
    void setAlignment(String alignment) {
        int gravity = LayoutInfo.getAlignment(alignment);

        // Alignment moves the whole dialog window through its gravity; DrawerOverlay overrides
        // this to move the container instead.
        Window window = dialog.getWindow();

        if (window != null) {
            window.setGravity(gravity);
        }
    }


    @Override
    public void applyIconSetting(IconSetting iconSetting) {
        super.applyIconSetting(iconSetting);

        // The superclass runs first even for a null setting; the icon layer loads its color, HTML
        // and content only when a setting is present.
        if (iconSetting == null) return;

        overlayView.load(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
    }


    protected void setOverlaySize(int w, int h) {
        ViewGroup.LayoutParams params = overlayView.getLayoutParams();
        params.width = w;
        params.height = h;
        overlayView.setLayoutParams(params);

        // A radius of half the width turns a square icon into a circle; for example, 96 by 96 gets
        // a radius of 48.
        overlayView.setCornerRadius(w / 2);
    }


    void bringOverlayToFront() {
        overlayView.reveal();
        overlayView.bringToFront();
    }


    @Override
    public void hide() {
        // Hiding is a dismiss without animation, so a showing dialog closes at once.
        dismiss(false);
    }


    @Override
    public void applyStyle(final Style style) {
        if (style == null) return;

        super.applyStyle(style);

        float elevation = resolveElevation(style, 8);
        containerView.setElevation(elevation);

        float cornerRadius = resolveCornerRadius(style, 14);
        containerView.setCornerRadius(cornerRadius);

        rootLayout.setBackgroundColor(parseBackgroundColor(style));
        // setBackgroundColor runs first so that getBackground returns the new color drawable.
        // Alpha from 0.0 to 1.0 maps to 0 to 255; for example, 0.5 gives 127 after truncation.
        rootLayout.getBackground().setAlpha((int) (style.alpha * 255.0f));
    }


    @Override
    public void applyDismissAction(final DismissAction dismissAction) {
        if (dismissAction == null) return;

        // Without outsideClick the root keeps the null listener set during setup, so taps outside
        // the card do nothing.
        if (dismissAction.outsideClick) {
            rootLayout.setOnClickListener(this);
        }
    }


    void showRoot() {
        rootLayout.setVisibility(View.VISIBLE);
    }


    void showContent() {
        containerView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }


    @Override
    public void dismiss(boolean wantAnimate) {
        // Does nothing when the dialog is absent or already closed.
        if (dialog != null && dialog.isShowing()) {
            if (wantAnimate) {

                if (navigationListener != null) {
                    navigationListener.onDismissStart();
                }

                hideAnimated(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The dialog closes only after the hide animation ends, so the animated
                        // views stay on screen while it runs.
                        dialog.dismiss();

                        if (navigationListener != null) {
                            navigationListener.onDismissEnd();
                        }
                    }
                });

            } else {
                dialog.dismiss();
            }
        }
    }



    @Override
    public void show() {
        super.show();

        if (!canShow) return;

        // A visible root means show has already run, so the animation is not replayed. The window
        // color is taken from the current style just before animating.
        if (dialog == null || rootLayout.getVisibility() == View.VISIBLE) return;

        dialog.setWindowBackgroundColor(parseBackgroundColor(getStyle()));

        playShowAnimation();
    }


    public ViewGroup getDecorViewGroup() {
        Window window = dialog.getWindow();

        if (window == null) {
            return null;
        }

        // Returns the root of the decor view, which playShowAnimation uses as the parent for
        // frameListener.
        return (ViewGroup) window.getDecorView().getRootView();
    }


    @Override
    public void onPositionChanged(Rect anchorRect, Rect adjustedRect, String anchorAlignment) {

    }


    @Override
    public void onClick(View v) {
        // Only a tap on the root view itself counts as an outside click; it dismisses and reports
        // an optOutClick event.
        if (v.getId() == R.id.leap_dialog_root) {
            super.performDismiss();

            if (eventListener != null) {
                eventListener.onEvent("optOutClick", "outsideClick");
            }
        }
    }


    void postPositionUpdate() {

        // Position updates only place the icon, so nothing is posted while the icon is disabled.
        if (!isIconEnabled()) return;

        // Posting defers the work until containerView has been laid out, so its bounds are real
        // before layoutAnchor places the icon.
        containerView.post(new Runnable() {
            @Override
            public void run() {
                Rect anchorRect = ViewUtils.getViewBounds(containerView, getActivity());
                layoutAnchor(anchorRect);
            }
        });
    }


    @Override
    public boolean isSwipeable() {
        return true;
    }
}
