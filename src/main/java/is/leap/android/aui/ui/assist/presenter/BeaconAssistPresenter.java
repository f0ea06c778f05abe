/*
 * Shows a beacon as a pulsing ripple dot centred on a point of the anchor rectangle. The
 * constructor builds the ripple view, dismisses and attaches it, then sets a red two-ripple
 * default and an 18 dp size. applyStyle later replaces colour and size from the style and extra
 * props, and positionAround uses the stored pixel size both for the layout size and for the
 * half-size offset. startAnimation posts startRipple to the ripple view, and hide calls the parent
 * hide and stops the ripple.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.RippleAssistView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.Style;

import java.util.ArrayList;

public class BeaconAssistPresenter extends OverlayViewPresenter {
    private RippleAssistView rippleView;
    /**
     * Ripple diameter in pixels, set by applyDefaults and applyStyle and read by positionAround.
     */
    private int rippleSizePx;

    public BeaconAssistPresenter(Activity activity, View view) {
        super(activity, view);
        initRipple(activity);
    }

    /**
     * Both ripples get the same parsed colour and the count is fixed at 2; Color.parseColor throws
     * for a string it cannot parse, which applyStyle catches.
     */
    private void applyRippleColor(String color) {
        ArrayList<Integer> colors = new ArrayList<>();
        int parsedColor = Color.parseColor(color);
        colors.add(parsedColor);
        colors.add(parsedColor);
        rippleView.setRippleCount(2);
        rippleView.setRippleColors(colors);
    }

    private void applyDefaults() {
        applyRippleColor("#FF0000");
        rippleView.setAlpha(1f);

        rippleSizePx = ViewUtils.toPixelsInt(getContext(), 18);
    }

    /**
     * rippleView is created first so getTargetView returns it when dismiss and attachView run; the
     * defaults come last and hold until applyStyle overrides them.
     */
    public void initRipple(Activity activity) {
        rippleView = new RippleAssistView(getContext());
        dismiss(false);
        attachView();
        applyDefaults();
    }

    @Override
    public View getTargetView() {
        return rippleView;
    }

    @Override
    public void startAnimation() {
        super.startAnimation();
        // startRipple is posted rather than called directly, so it runs from the view's message
        // queue after super.startAnimation returns.
        rippleView.post(new Runnable() {
            @Override
            public void run() {
                rippleView.startRipple();
            }
        });
    }

    @Override
    public void hide() {
        // Hiding the beacon stops the ripple; startAnimation restarts it.
        super.hide();
        rippleView.stopRipple();
    }

    @Override
    public void applyStyle(Style style) {
        // A null style leaves colour, size and timings as they were.
        if (style == null) {
            return;
        }

        // Any RuntimeException from parsing bgColor, such as a malformed or missing colour, falls
        // back to red.
        try {
            applyRippleColor(style.bgColor);
        } catch (RuntimeException e) {
            applyRippleColor("#FF0000");
        }

        ExtraProps props = getExtraProps();
        if (props != null) {
            // The size is read in dp from the beaconRippleSize extra prop, and zero or negative
            // values become 18 dp; without extra props the previous pixel size is kept.
            int rippleSizeDp = props.getIntProp("beaconRippleSize");
            if (rippleSizeDp <= 0) {
                rippleSizeDp = 18;
            }
            rippleSizePx = ViewUtils.toPixelsInt(getContext(), rippleSizeDp);
        }
        rippleView.setWidth(rippleSizePx);
        rippleView.setAnimationTime(2500);
        rippleView.setDelayTime(350);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    @Override
    public void positionAround(Rect assetBounds, Rect anchorBounds, String orientation) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rippleView.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(rippleSizePx, rippleSizePx);
        } else {
            layoutParams.width = rippleSizePx;
            layoutParams.height = rippleSizePx;
        }

        // Each case puts the ripple centre on a point of the anchor by subtracting half the size.
        // Example: size 36 px, anchor left 100, top 200, right 300, bottom 260 with "center" gives
        // topMargin 230-18=212 and leftMargin 200-18=182.
        int halfRippleWidth = rippleSizePx / 2;

        // A null or unknown orientation matches no case, so reused params keep their old margins
        // and new ones stay at zero; "left" and "right" mean the top corners, not the side
        // centres.
        switch (orientation == null ? "" : orientation) {
            case "center": {
                layoutParams.topMargin = anchorBounds.centerY() - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.centerX() - halfRippleWidth;
                break;
            }
            case "right_center": {
                layoutParams.topMargin = anchorBounds.centerY() - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.left + anchorBounds.width() - halfRippleWidth;
                break;
            }
            case "left_center": {
                layoutParams.topMargin = anchorBounds.centerY() - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.left - halfRippleWidth;
                break;
            }
            case "bottom_left": {
                layoutParams.topMargin = anchorBounds.top + anchorBounds.height() - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.left - halfRippleWidth;
                break;
            }
            case "bottom_right": {
                layoutParams.topMargin = anchorBounds.bottom - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.left + anchorBounds.width() - halfRippleWidth;
                break;
            }
            case "left":
            case "top_left": {
                layoutParams.topMargin = anchorBounds.top - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.left - halfRippleWidth;
                break;
            }
            case "right":
            case "top_right": {
                layoutParams.topMargin = anchorBounds.top - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.left + anchorBounds.width() - halfRippleWidth;
                break;
            }
            case "bottom":
            case "bottom_center": {
                layoutParams.topMargin = anchorBounds.bottom - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.centerX() - halfRippleWidth;
                break;
            }
            case "top":
            case "top_center": {
                layoutParams.topMargin = anchorBounds.top - halfRippleWidth;
                layoutParams.leftMargin = anchorBounds.centerX() - halfRippleWidth;
                break;
            }
        }
        rippleView.setLayoutParams(layoutParams);
    }
}
