/*
 * Shows a ripple-style loader view centred on a target rectangle, driven by the presenter's start,
 * hide and dismiss calls. At construction the view is created, dismissed and attached. Its
 * animation is stopped whenever the overlay is hidden or dismissed while it is visible.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.ui.assist.view.FingerRippleView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;

public class LoaderOverlay extends OverlayViewPresenter {
    private FingerRippleView loaderView;

    public LoaderOverlay(Activity activity, View containerView) {
        super(activity, containerView);
        // loaderView must exist before dismiss(false), because the dismiss override reads its
        // visibility.
        setUpLoader(activity);
    }

    public void setUpLoader(Activity activity) {
        loaderView = new FingerRippleView(AuiCore.getInstance().getContext());
        dismiss(false);
        attachView();
    }

    /**
     * Dismiss settings are ignored for the loader.
     */
    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    @Override
    public void startAnimation() {
        super.startAnimation();
        loaderView.startAnimation();
    }

    /**
     * The loader's animation is stopped only if the view is still visible after the parent's
     * dismiss.
     */
    @Override
    public void dismiss(boolean animate) {
        super.dismiss(animate);

        if (loaderView.getVisibility() != View.VISIBLE) {
            return;
        }

        loaderView.stopAnimation();
    }

    @Override
    public void hide() {
        super.hide();

        if (loaderView.getVisibility() != View.VISIBLE) {
            return;
        }

        loaderView.stopAnimation();
    }

    @Override
    public View getTargetView() {
        return loaderView;
    }

    /**
     * A 100 dp square is centred on targetRect using fresh params. At 2.5x density it is 250 px,
     * so a target centred at (500, 800) gives a top margin of 675 and a left margin of 375.
     */
    @Override
    public void positionAround(Rect originRect, Rect targetRect, String alignment) {
        Context context = getContext();
        float sizeDp = 100.0f;
        int sizePx = ViewUtils.toPixelsInt(context, sizeDp);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizePx, sizePx);

        int height = sizePx;
        int centerX = height / 2;
        int centerY = height / 2;
        layoutParams.topMargin = targetRect.centerY() - centerY;
        layoutParams.leftMargin = targetRect.centerX() - centerX;

        layoutParams.gravity = Gravity.TOP | Gravity.START;
        loaderView.setLayoutParams(layoutParams);
    }
}
