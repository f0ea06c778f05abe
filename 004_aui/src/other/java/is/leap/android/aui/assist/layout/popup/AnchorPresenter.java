/*
 * Shows a tappable AnchorView as an anchored popup around a target rectangle and reports taps to
 * the event listener. The view is created, attached and set inactive during construction.
 * layoutAround then sizes it to at least 100 dp square, centers it on the anchor, gives it
 * adjusted anchor bounds and scrolls so the anchor is not covered. show, hide and setActive each
 * call the superclass first and then update the AnchorView.
 */
package is.leap.android.aui.assist.layout.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.AppContext;
import is.leap.android.aui.f.k.AnchorClickListener;
import is.leap.android.aui.g.ViewUtils;
import is.leap.android.aui.ui.assist.view.AnchorView;
import is.leap.android.core.data.model.DismissAction;

public class AnchorPresenter extends
        AnchoredPopup implements AnchorClickListener {

    private AnchorView anchorView;

    public AnchorPresenter(final Activity activity, View parent, String contentLabel) {
        super(activity, parent);

        initView(activity, contentLabel);
    }

    public void initView(Activity activity, String label) {
        anchorView = new AnchorView(AppContext.getInstance().getContext());
        anchorView.setOnAnchorClickListener(this);
        // At this point anchorView already exists, which the overridden setActive needs because it
        // reads the view's visibility.
        setActive(false);
        attachContentToAnchor();
        ViewUtils.setContentLabel(anchorView, label);
    }

    @Override
    public void applyDismissAction(DismissAction action) {

    }

    @Override
    public void show() {
        super.show();
        anchorView.show();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);

        // Whatever value is passed, a visible AnchorView is hidden after the superclass update; an
        // already hidden one is left alone.
        if (anchorView.getVisibility() != View.VISIBLE) {
            return;
        }

        anchorView.hide();
    }

    @Override
    public void hide() {
        super.hide();

        if (anchorView.getVisibility() != View.VISIBLE) {
            return;
        }

        anchorView.hide();
    }

    @Override
    public View getContentView() {
        return anchorView;
    }

    @Override
    public void layoutAround(Rect container, Rect anchor, String alignmentValue) {
        // Each side is the larger of the anchor side and 100 dp. For a 40x40 px anchor centered at
        // (200,300) at density 2, both sides are 200 px, so topMargin is 300-100=200 and
        // leftMargin is 200-100=100, and the view is centered on the anchor.
        final int height = Math.max(anchor.height(), ViewUtils.dpToPx(getContext(), 100f));
        final int width = Math.max(anchor.width(), ViewUtils.dpToPx(getContext(), 100f));

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                height);

        lp.topMargin = anchor.centerY() - height / 2;
        lp.leftMargin = anchor.centerX() - width / 2;
        lp.gravity = Gravity.START | Gravity.TOP;
        anchorView.setLayoutParams(lp);

        final Rect adjustedAnchor = computeBounds(anchor, getAnchorView());
        anchorView.setAnchorBounds(adjustedAnchor);

        scrollToAvoid(anchor);
    }

    @Override
    public void onAnchorClick() {
        // Taps are dropped while the popup is not interactable. Otherwise "anchorClick" is sent
        // only if a listener is set.
        if (!interactable) {
            return;
        }
        if (eventListener != null) {
            eventListener.onEvent("anchorClick");
        }
    }
}
