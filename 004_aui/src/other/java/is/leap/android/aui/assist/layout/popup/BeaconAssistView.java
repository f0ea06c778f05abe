/*
 * Draws a pulsing beacon pinned to an on-screen anchor. init builds an AnchorView wrapping a
 * BeaconView, registers for anchor clicks, and loads red two-ripple defaults at 18dp. applyStyle
 * swaps in the style's colour and an optional size from extra props. layoutAround uses that size
 * to place the beacon at one of several points on the anchor, then sizes and positions the
 * wrapping view to cover both. show and hide toggle visibility and start or stop the ripple, and
 * an anchor click is reported as an "anchorClick" action only while the anchor is clickable.
 */
package is.leap.android.aui.assist.layout.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.f.k.AnchorClickListener;
import is.leap.android.aui.views.widget.AnchorView;
import is.leap.android.aui.g.ViewUtils;
import is.leap.android.aui.ui.assist.view.BeaconView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.Style;

import java.util.ArrayList;

public class BeaconAssistView extends AnchoredPopup implements AnchorClickListener {

    private AnchorView anchorView;
    private BeaconView beaconView;

    /**
     * Beacon edge length in pixels, used for both width and height. applyDefaults sets it to 18dp,
     * and applyStyle replaces it when extra props are present.
     */
    private int beaconSize;

    public BeaconAssistView(Activity activity, View view, String alignment) {
        super(activity, view);
        init(activity, alignment);
    }

    /**
     * Both ripples get the same colour. Color.parseColor throws IllegalArgumentException for
     * strings it cannot read, and applyStyle catches this.
     */
    private void applyRipple(String backgroundColor) {
        final ArrayList<Integer> rippleColors = new ArrayList<>();
        rippleColors.add(Color.parseColor(backgroundColor));
        rippleColors.add(Color.parseColor(backgroundColor));
        beaconView.setRippleCount(2);
        beaconView.setRippleColors(rippleColors);
    }

    private void applyDefaults() {
        applyRipple("#FF0000");
        beaconView.setAlpha(1.0f);
        beaconSize = ViewUtils.dpToPxInt(getContext(), 18.0f);
    }

    /**
     * applyDefaults runs after setupView, so these defaults are in place before any style arrives.
     * The alignment is also stored as a tag on the beacon.
     */
    public void init(Activity activity, String alignment) {
        anchorView = new AnchorView(getContext());
        beaconView = new BeaconView(getContext());
        anchorView.addView(beaconView);
        anchorView.setOnAnchorClickListener(this);
        setActive(false);
        setupView();
        applyDefaults();
        ViewUtils.applyTag(beaconView, alignment);
    }

    @Override
    public View getContentView() {
        return anchorView;
    }

    @Override
    public void show() {
        super.show();
        anchorView.setVisibility(View.VISIBLE);
        // Posting defers the ripple start to a later pass of the beacon's message queue, after the
        // visibility change above.
        beaconView.post(new Runnable() {
            @Override
            public void run() {
                beaconView.startRipple();
            }
        });
    }

    @Override
    public void hide() {
        super.hide();
        anchorView.setVisibility(View.GONE);
        beaconView.stopRipple();
    }

    @Override
    public void applyStyle(Style style) {
        // A null style leaves the defaults, including the size, untouched.
        if (style == null) return;
        try {
            applyRipple(style.bgColor);
        } catch (RuntimeException e) {
            applyRipple("#FF0000");
        }
        ExtraProps extraProps = getExtraProps();
        // With no extra props the size keeps its last value. A non-positive beaconRippleSize
        // becomes 18dp.
        if (extraProps != null) {
            int beaconRippleSize = extraProps.getIntProp("beaconRippleSize");
            if (beaconRippleSize <= 0) beaconRippleSize = 18;
            beaconSize = ViewUtils.dpToPxInt(getContext(), beaconRippleSize);
        }
        beaconView.setWidth(beaconSize);
        beaconView.setAnimationTime(2500);
        beaconView.setDelayTime(350);

    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    @Override
    public void layoutAround(Rect screen, Rect anchor, String alignment) {
        // Existing layout params are reused so their other settings survive; only the size is
        // overwritten.
        FrameLayout.LayoutParams beaconLayoutParams = (FrameLayout.LayoutParams) beaconView.getLayoutParams();
        if (beaconLayoutParams == null) {
            beaconLayoutParams = new FrameLayout.LayoutParams(beaconSize, beaconSize);
        } else {
            beaconLayoutParams.width = beaconLayoutParams.height = beaconSize;
        }

        int beaconTop = 0, beaconLeft = 0, beaconGravity = Gravity.CENTER;
        int halfBeaconSize = beaconSize / 2;

        // The alignment must not be null, since a switch on a null String throws
        // NullPointerException. An unmatched value leaves the beacon's top-left at 0,0 with centre
        // gravity. Each case centres the beacon on a point of the anchor by subtracting half its
        // size. With the anchor at (100,200)-(300,260) and a 54px beacon, "center" gives top
        // 230-27=203 and left 200-27=173.
        switch (alignment) {
            case "center":
                beaconTop = anchor.centerY() - halfBeaconSize;
                beaconLeft = anchor.centerX() - halfBeaconSize;
                beaconGravity = Gravity.CENTER;
                break;
            case "left_center":
                beaconTop = anchor.centerY() - halfBeaconSize;
                beaconLeft = anchor.left - halfBeaconSize;
                beaconGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            case "right_center":
                beaconTop = anchor.centerY() - halfBeaconSize;
                beaconLeft = anchor.left + anchor.width() - halfBeaconSize;
                beaconGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            case "top_center":
            case "top":
                beaconTop = anchor.top - halfBeaconSize;
                beaconLeft = anchor.centerX() - halfBeaconSize;
                beaconGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case "bottom_center":
            case "bottom":
                beaconTop = anchor.bottom - halfBeaconSize;
                beaconLeft = anchor.centerX() - halfBeaconSize;
                beaconGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case "top_right":
            case "right":
                beaconTop = anchor.top - halfBeaconSize;
                beaconLeft = anchor.left + anchor.width() - halfBeaconSize;
                beaconGravity = Gravity.TOP | Gravity.END;
                break;
            case "top_left":
            case "left":
                beaconTop = anchor.top - halfBeaconSize;
                beaconLeft = anchor.left - halfBeaconSize;
                beaconGravity = Gravity.TOP | Gravity.START;
                break;
            case "bottom_right":
                beaconTop = anchor.bottom - halfBeaconSize;
                beaconLeft = anchor.left + anchor.width() - halfBeaconSize;
                beaconGravity = Gravity.BOTTOM | Gravity.END;
                break;
            case "bottom_left":
                beaconTop = anchor.top + anchor.height() - halfBeaconSize;
                beaconLeft = anchor.left - halfBeaconSize;
                beaconGravity = Gravity.BOTTOM | Gravity.START;
                break;
        }

        beaconLayoutParams.gravity = beaconGravity;
        beaconView.setLayoutParams(beaconLayoutParams);

        // Union of the beacon and the anchor, so the beacon can overhang the anchor's edges.
        Rect anchorBounds = new Rect();
        // For "top_right" with that same anchor, the beacon spans (273,173)-(327,227), so the
        // union is (100,173)-(327,260). That is 227 by 87 pixels, placed through the top and left
        // margins.
        anchorBounds.left = Math.min(beaconLeft, anchor.left);
        anchorBounds.top = Math.min(beaconTop, anchor.top);
        anchorBounds.right = Math.max(beaconLeft + beaconSize, anchor.right);
        anchorBounds.bottom = Math.max(beaconTop + beaconSize, anchor.bottom);
        FrameLayout.LayoutParams anchorLayoutParams = (FrameLayout.LayoutParams) anchorView.getLayoutParams();
        if (anchorLayoutParams == null) {
            anchorLayoutParams = new FrameLayout.LayoutParams(anchorBounds.width(), anchorBounds.height());
        } else {
            anchorLayoutParams.width = anchorBounds.width();
            anchorLayoutParams.height = anchorBounds.height();
        }
        anchorLayoutParams.topMargin = anchorBounds.top;
        anchorLayoutParams.leftMargin = anchorBounds.left;
        anchorView.setLayoutParams(anchorLayoutParams);

        // computeBounds and getAnchorView come from the parent class; the result is handed to the
        // AnchorView as its bounds.
        Rect viewBounds = computeBounds(anchorBounds, getAnchorView());
        anchorView.setAnchorBounds(viewBounds);
    }

    @Override
    public void onAnchorClick() {
        // Clicks are dropped unless setAnchorClickable(true) has been called, and also when no
        // event listener is set.
        if (!anchorClickable) return;
        if (eventListener != null) {
            eventListener.onAction("anchorClick");
        }
    }
}
