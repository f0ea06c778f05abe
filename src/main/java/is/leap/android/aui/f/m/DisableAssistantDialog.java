/*
 * Shows a full-screen translucent dialog that asks whether to disable the assistant. It has a
 * large floating icon, yes and no capsule buttons and a swipeable panel. onCreate inflates the
 * layout, builds the buttons, wires clicks and swiping, then fades the backdrop in and slides the
 * panel up. Buttons and the swipe both go through dismiss, which animates out and only then closes
 * the dialog and reports visibility false to the EventCallback. show reports visibility true.
 */
package is.leap.android.aui.f.m;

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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.R;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.view.FloatingIconView;
import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.core.data.model.IconSetting;

public class DisableAssistantDialog extends Dialog implements DraggableLayout.SwipeActionListener, View.OnClickListener {
    /**
     * Backdrop faded to 0.75 alpha on open and back to 0 on dismiss.
     */
    private View fadeView;
    /**
     * Blocks a second dismiss while the exit animation runs; show clears it so the dialog can be
     * shown again.
     */
    private boolean dismissing;
    /**
     * The panel that slides in and out; it hosts the icon as its first child.
     */
    private LinearLayout frameLayout;
    private final EventCallback listener;
    private FrameLayout rootLayout;

    public interface EventCallback {
        void onEvent(String event, boolean value);
    }

    private void disableCanceledOnTouchOutside() {
        setCanceledOnTouchOutside(false);
    }

    /**
     * Fills the screen so the backdrop covers everything, with content anchored to the bottom.
     */
    private void setupWindow() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void slideUp() {
        this.frameLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.leap_slide_up));
    }

    private void fadeBackground() {
        // Skips starting a new animation when the backdrop is already at the target alpha.
        if (this.fadeView.getAlpha() != 0.75f) {
            this.fadeView.animate().alpha(0.75f).setDuration(400L).start();
        }
    }

    public DisableAssistantDialog(Context context, EventCallback eventCallback) {
        // The translucent no-title theme lets the app show through the fading backdrop.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.listener = eventCallback;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must stay ahead of setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.rootLayout = (FrameLayout) AuiCore.getInstance().inflate(R.layout.leap_disable_dialog);
        Context context = this.rootLayout.getContext();
        // The buttons are added to the inflated tree before setContentView, so the later
        // findViewById calls can find their ids.
        addButtons(context);
        setContentView(this.rootLayout);
        this.fadeView = findViewById(R.id.fade_view);
        this.frameLayout = (LinearLayout) findViewById(R.id.frame);
        IconSetting iconSetting = AuiState.iconSetting;
        // Without an icon setting the method returns here. The buttons then get no click
        // listeners, the swipe is not wired, and the window setup, backdrop fade and slide-in are
        // skipped.
        if (iconSetting == null) {
            return;
        }
        FloatingIconView iconView = FloatingIconView.createLarge(context);
        // Index 0 puts the icon ahead of the panel's other children.
        this.frameLayout.addView(iconView, 0);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = ViewUtils.toPixelsInt(context, 28.0f);
        iconView.setLayoutParams(layoutParams);
        iconView.showContent(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
        // These ids are the ones set on the option labels in addButtons, and onClick matches
        // against them.
        findViewById(R.id.leap_txt_yes_wrapper).setOnClickListener(this);
        findViewById(R.id.leap_txt_no_wrapper).setOnClickListener(this);
        DraggableLayout draggableLayout = (DraggableLayout) findViewById(R.id.draggableLayout);
        DraggableLayout.DraggableLayoutParams draggableLayoutParams = new DraggableLayout.DraggableLayoutParams();
        draggableLayoutParams.mode = 1;
        draggableLayout.setParams(draggableLayoutParams);
        draggableLayout.setSwipeActionListener(this);
        setupWindow();
        // Taps on the backdrop do not close the dialog.
        disableCanceledOnTouchOutside();
        fadeBackground();
        slideUp();
    }

    @Override
    public void show() {
        // Resetting the flag before showing lets a previously dismissed dialog run its exit
        // animation again later.
        this.dismissing = false;
        super.show();
        this.listener.onEvent("disableAssistantVisible", true);
    }

    @Override
    public void dismiss() {
        if (this.dismissing) {
            return;
        }
        this.dismissing = true;
        // The backdrop fade and the panel's drop-and-fade both last 200 ms, so they finish
        // together.
        this.fadeView.animate().alpha(0.0f).setDuration(200L).start();
        this.frameLayout.animate().translationY(this.frameLayout.getHeight()).setDuration(200L).alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The real dismissal and the visibility-false event wait until the panel animation
                // has finished.
                DisableAssistantDialog.super.dismiss();
                DisableAssistantDialog.this.listener.onEvent("disableAssistantVisible", false);
            }
        }).start();
    }

    @Override
    public void onSwipe(int direction) {
        // Only direction 1 closes the dialog; other directions are ignored.
        if (direction == 1) {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.leap_txt_yes_wrapper) {
            this.listener.onEvent("disableAssistantClickEvent", true);
        } else if (id == R.id.leap_txt_no_wrapper) {
            this.listener.onEvent("disableAssistantClickEvent", false);
        }
        // Any click closes the dialog after the choice, if any, has been reported.
        dismiss();
    }

    /**
     * Closes without the exit animation, without setting the dismissing flag and without sending
     * the visibility event.
     */
    public void dismissImmediately() {
        super.dismiss();
    }

    /**
     * Builds a centred 16-size label. Its id is also the click target that onClick checks.
     */
    private TextView createOptionText(Context context, Resources resources, int id, int textResId) {
        TextView textView = new TextView(context);
        textView.setId(id);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(layoutParams);
        textView.setText(resources.getText(textResId));
        textView.setTextColor(resources.getColor(R.color.leap_393939));
        textView.setTextSize(16.0f);
        return textView;
    }

    public void addButtons(Context context) {
        // Looks up the row on rootLayout directly, because setContentView has not run yet when
        // this is called.
        LinearLayout linearLayout = (LinearLayout) this.rootLayout.findViewById(R.id.yes_no_layout);
        Context appContext = AuiCore.getInstance().getContext();
        Resources resources = AuiCore.getInstance().getResources();
        int fillColor = resources.getColor(android.R.color.transparent);
        int borderColor = resources.getColor(R.color.leap_disable_assistant_btn_border);
        int borderWidth = ViewUtils.toPixelsInt(context, 2.0f);
        // 100 x 40 capsule frame with the given fill and border colours, and a 2-unit border width
        // converted to pixels.
        RoundedFrameLayout noFrame = new RoundedFrameLayout(appContext, 100, 40, CustomShapeDrawable.CAPSULE, fillColor, borderColor, borderWidth);
        noFrame.addView(createOptionText(context, resources, R.id.leap_txt_no_wrapper, R.string.no));
        linearLayout.addView(noFrame);
        RoundedFrameLayout yesFrame = new RoundedFrameLayout(appContext, 100, 40, CustomShapeDrawable.CAPSULE, fillColor, borderColor, borderWidth);
        yesFrame.addView(createOptionText(context, resources, R.id.leap_txt_yes_wrapper, R.string.yes));
        linearLayout.addView(yesFrame);
        // After addView, the LinearLayout has converted the frame's plain ViewGroup params into
        // LinearLayout params, which is why this cast holds. Only the yes frame gets a 20-unit
        // start margin, which spaces the pair.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) yesFrame.getLayoutParams();
        layoutParams.setMarginStart(ViewUtils.toPixelsInt(context, 20.0f));
        yesFrame.setLayoutParams(layoutParams);
    }
}
