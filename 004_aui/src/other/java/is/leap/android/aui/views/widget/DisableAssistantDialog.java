/*
 * Shows a full-screen translucent dialog with a dimmed backdrop, a content panel that slides up
 * from the bottom, an optional assist overlay and a No/Yes button pair. onCreate inflates the
 * layout, adds the buttons in code, then registers click and swipe listeners on the views it finds
 * and sizes the draggable panel for tablets and landscape. Every visibility change and every
 * choice goes out through the SettingsListener as a boolean flag. "disableAssistantVisible" is set
 * on show and again once the dismiss animation ends, and "disableAssistantClickEvent" carries true
 * for Yes and false for No. dismissImmediately closes the dialog without the animation and without
 * clearing the visibility flag.
 */
package is.leap.android.aui.views.widget;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.aui.AppContext;
import is.leap.android.aui.R;
import is.leap.android.aui.config.AssistConfig;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.view.AssistOverlayView;
import is.leap.android.aui.views.anim.listeners.AnimationEndListener;
import is.leap.android.core.data.model.IconSetting;

/**
 * The dialog is its own swipe listener and click listener, so onSwipeAction and onClick below are
 * the only paths from user input to dismissal.
 */
public class DisableAssistantDialog extends Dialog implements DraggableLayout.SwipeActionListener, View.OnClickListener {
    /**
     * Backdrop whose alpha goes to 0.75 in onCreate and back to 0 in dismiss.
     */
    private View fadeView;
    /**
     * Panel that slides up in onCreate and slides down while fading in dismiss; the assist overlay
     * is inserted into it.
     */
    private LinearLayout contentLayout;
    /**
     * Receives every flag the dialog posts; it is called on show, on each button click and after
     * the dismiss animation.
     */
    private final SettingsListener settingsListener;
    /**
     * Must be assigned before addButtons runs, because addButtons finds yes_no_layout through it.
     */
    private FrameLayout rootLayout;

    /**
     * Callback for the dialog's boolean flags, each identified by a string key.
     */
    public interface SettingsListener {
        void putFlag(String key, boolean value);
    }

    public DisableAssistantDialog(Context context, SettingsListener settingsListener) {
        // The translucent, title-less theme lets the screen behind show through until fadeView
        // dims it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.settingsListener = settingsListener;
    }

    /**
     * Taps on the dimmed area do not close the dialog; it closes through the buttons, a swipe or a
     * dismiss call.
     */
    private void disableTouchOutsideCancel() {
        setCanceledOnTouchOutside(false);
    }

    /**
     * Called after setContentView so the window already holds the root layout. MATCH_PARENT by
     * MATCH_PARENT makes the window fill the screen, and the content sits at the bottom.
     */
    private void configureWindow() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void animateContentSlideUp() {
        Animation loadAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.leap_slide_up);
        this.contentLayout.startAnimation(loadAnimation);
    }

    private void dimBackground() {
        // Skips the animation when the backdrop is already at full dimming; otherwise it fades
        // from the current alpha over 400 ms.
        if (this.fadeView.getAlpha() != 0.75f) {
            this.fadeView.animate().alpha(0.75f).setDuration(400L).start();
        }
    }

    /**
     * Builds a centred 16sp label that carries the given view id; onCreate later finds the view by
     * that id, so the label itself is the click target.
     */
    private TextView createButton(Context context, Resources resources, int viewId, int textResId) {
        TextView textView = new TextView(context);
        textView.setId(viewId);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(layoutParams);
        textView.setText(resources.getText(textResId));
        textView.setTextColor(resources.getColor(R.color.leap_393939));
        textView.setTextSize(16.0f);
        return textView;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated through AppContext, and that view's context is then used for the
        // buttons, the overlay and the dp conversions.
        FrameLayout frameLayout = (FrameLayout) AppContext.getInstance().inflate(R.layout.leap_disable_dialog);
        this.rootLayout = frameLayout;
        Context context = frameLayout.getContext();
        // The buttons must exist before the findViewById calls below attach click listeners to
        // their ids, or those lookups would return null.
        addButtons(context);
        setContentView(this.rootLayout);
        this.fadeView = findViewById(R.id.fade_view);
        this.contentLayout = (LinearLayout) findViewById(R.id.frame);
        IconSetting iconSetting = AssistConfig.iconSetting;
        // Without an icon setting, only the overlay is skipped.
        if (iconSetting != null) {
            FrameLayout overlayView = AssistOverlayView.create(context);
            // Index 0 places the overlay above the rest of the panel; the cast below works because
            // addView gave it LinearLayout params.
            this.contentLayout.addView(overlayView, 0);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) overlayView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.topMargin = ViewUtils.dpToPx(context, 28.0f);
            overlayView.setLayoutParams(layoutParams);
            ((AssistOverlayView) overlayView).load(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
        }
        findViewById(R.id.leap_txt_yes_wrapper).setOnClickListener(this);
        findViewById(R.id.leap_txt_no_wrapper).setOnClickListener(this);
        DraggableLayout draggableLayout = (DraggableLayout) findViewById(R.id.draggableLayout);
        DraggableLayout.DragParams dragParams = new DraggableLayout.DragParams();
        // Direction 1 is the same value onSwipeAction checks for, so a swipe in that direction
        // dismisses the dialog.
        dragParams.swipeDirection = 1;
        draggableLayout.setParams(dragParams);
        draggableLayout.setSwipeActionListener(this);
        if (ViewUtils.isTablet(getContext())) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) draggableLayout.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.width = AssistConfig.dialogWidth;
            draggableLayout.setLayoutParams(layoutParams);
        }
        // This check runs after the tablet one, so on a tablet in landscape the 450dp width
        // replaces AssistConfig.dialogWidth.
        if (ViewUtils.isLandscape(getContext())) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) draggableLayout.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.width = ViewUtils.dpToPx(getContext(), 450.0f);
            draggableLayout.setLayoutParams(layoutParams);
        }
        // Runs after setContentView so the window already holds the layout, then the dimming and
        // slide-up start once the views are found.
        configureWindow();
        disableTouchOutsideCancel();
        dimBackground();
        animateContentSlideUp();
    }

    @Override
    public void show() {
        super.show();
        // The flag is posted only after super.show has returned.
        this.settingsListener.putFlag("disableAssistantVisible", true);
    }

    // Fades the background and slides the content down before actually dismissing.
    @Override
    public void dismiss() {
        // Both animations last 200 ms; the panel moves down by its own height while fading to 0.
        this.fadeView.animate().alpha(0.0f).setDuration(200L).start();
        this.contentLayout.animate().translationY(this.contentLayout.getHeight()).setDuration(200L).alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The real dismissal and the false visibility flag wait for the panel animation to
                // finish.
                DisableAssistantDialog.super.dismiss();
                DisableAssistantDialog.this.settingsListener.putFlag("disableAssistantVisible", false);
            }
        }).start();
    }

    @Override
    public void onSwipeAction(int direction) {
        // Swipes in any other direction are ignored.
        if (direction == 1) {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Every click dismisses with the animation; an id other than the two button ids posts no
        // choice flag.
        int id = view.getId();
        if (id == R.id.leap_txt_yes_wrapper) {
            this.settingsListener.putFlag("disableAssistantClickEvent", true);
        } else if (id == R.id.leap_txt_no_wrapper) {
            this.settingsListener.putFlag("disableAssistantClickEvent", false);
        }
        dismiss();
    }

    /**
     * Closes at once: no fade, no slide, and "disableAssistantVisible" is not set back to false.
     */
    public void dismissImmediately() {
        super.dismiss();
    }

    /**
     * No is added before Yes, so it sits at the start side; both get a transparent fill, the
     * border colour and a 2dp border width.
     */
    public void addButtons(Context context) {
        LinearLayout yesNoLayout = (LinearLayout) this.rootLayout.findViewById(R.id.yes_no_layout);
        Context appContext = AppContext.getInstance().getAppContext();
        Resources resources = AppContext.getInstance().getResources();
        int color = resources.getColor(android.R.color.transparent);
        int borderColor = resources.getColor(R.color.leap_disable_assistant_btn_border);
        int dpToPx = ViewUtils.dpToPx(context, 2.0f);
        BorderedButtonLayout noButton = new BorderedButtonLayout(appContext, 100, 40, 1, color, borderColor, dpToPx);
        noButton.addView(createButton(context, resources, R.id.leap_txt_no_wrapper, R.string.no));
        yesNoLayout.addView(noButton);
        BorderedButtonLayout yesButton = new BorderedButtonLayout(appContext, 100, 40, 1, color, borderColor, dpToPx);
        yesButton.addView(createButton(context, resources, R.id.leap_txt_yes_wrapper, R.string.yes));
        yesNoLayout.addView(yesButton);
        // The cast works because yesNoLayout.addView gave the button LinearLayout params; the 20dp
        // start margin spaces Yes from No.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) yesButton.getLayoutParams();
        layoutParams.setMarginStart(ViewUtils.dpToPx(context, 20.0f));
        yesButton.setLayoutParams(layoutParams);
    }
}
