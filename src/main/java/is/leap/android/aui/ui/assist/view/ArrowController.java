package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.R;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Helper class to isolate arrow specific logic.
 */
public class ArrowController {

    /**
     * Observe arrow clicks and react accordingly.
     */
    public interface DirectionListener {
        /**
         * Notified when the arrow is clicked.
         *
         * @param direction The current direction flag.
         */
        void onDirectionChanged(int direction);
    }

    private int arrowWidth;
    private int arrowHeight;
    private ImageView arrowView;
    private int direction;
    private View layoutView;
    private final boolean alignRight;
    private final DirectionListener listener;

    /**
     * Reports the direction most recently set through setDirection. The listener is called without
     * a null check, so it must be non-null.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onDirectionChanged(direction);
        }
    };

    /**
     * A weak reference, so the controller does not keep the parent alive. If the parent has been
     * collected, addToParent adds nothing.
     */
    private WeakReference<ViewGroup> parentRef;

    /**
     * Main constructor.
     *
     * @param view       The parent view the arrow is added to.
     * @param alignRight If the arrow should align to the right or left of the anchoring rect.
     * @param listener   The listener for arrow.
     */
    public ArrowController(View view, boolean alignRight,
                           DirectionListener listener) {

        this.alignRight = alignRight;
        this.listener = listener;
        attach(view);
    }

    private ViewGroup getParentView() {
        return null == parentRef ? null : parentRef.get();
    }

    private void removeFromParent(View view) {
        if (null != view && view.getParent() != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * Attaches the controller to the parent view, called from the constructor.
     *
     * @param view The view to attach this controller to.
     */
    public void attach(View view) {
        // The view must be a ViewGroup, or this cast throws.
        parentRef = new WeakReference<>((ViewGroup) view);
        layoutView = AuiCore.getInstance()
                .inflate(R.layout.leap_arrow_layout);

        arrowView = layoutView.findViewById(R.id.img_arrow);
        arrowView.setOnClickListener(clickListener);

        Context c = view.getContext();
        // 50dp converted to pixels, so the arrow has the same physical size on every screen
        // density.
        arrowWidth = ViewUtils.toPixelsInt(c, 50);
        arrowHeight = ViewUtils.toPixelsInt(c, 50);

        // Starts invisible until show is called. INVISIBLE still takes part in layout, so
        // positioning works before the arrow is shown.
        hide();

        addToParent();
    }

    /**
     * Call this to make the arrow invisible.
     */
    public void hide() {
        layoutView.setVisibility(View.INVISIBLE);
    }

    /**
     * Call this to make the arrow visible.
     */
    public void show() {
        layoutView.setVisibility(View.VISIBLE);
    }

    protected void addToParent() {
        // Removes the view from any current parent first, so calling attach again does not fail
        // with "child already has a parent".
        removeFromParent(layoutView);
        ViewGroup parent = getParentView();
        if (null != parent) {
            parent.addView(layoutView);
        }
    }

    /**
     * Call this to update the arrow position.
     *
     * @param rect The anchoring reference rect to position the arrow accordingly.
     */
    public void updatePosition(Rect rect) {
        layoutView.measure(View.MeasureSpec.EXACTLY, 0);
        // The cast requires the parent to be a FrameLayout, because addView gives the child its
        // parent's layout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutView.getLayoutParams();
        params.width = arrowWidth;
        params.height = arrowHeight;

        // The margin is measured up from the screen bottom, so the arrow's bottom lines up with
        // rect.bottom. For example, screenHeight 2000 and rect.bottom 1500 give a margin of 500.
        int margin = AuiState.screenHeight - rect.bottom;
        if (params.bottomMargin != margin) {
            params.bottomMargin = margin;
        }

        if (!alignRight) {
            margin = rect.left;
            if (params.leftMargin != margin) {
                params.leftMargin = margin;
            }
        } else {
            // Right-aligned: with rect.right 900 and an arrow width of 150, leftMargin is 750, so
            // the arrow's right edge meets the rect's right edge.
            margin = rect.right - params.width;
            if (params.leftMargin != margin) {
                params.leftMargin = margin;
            }
        }

        // Aligned to Bottom left by default
        params.gravity = Gravity.START | Gravity.BOTTOM;
        layoutView.setLayoutParams(params);

    }

    /**
     * Call this to update the arrow rotation. Useful when user manually swipes and the arrow needs to sync with the direction.
     *
     * @param relativePosition The anchor's position relative to the safe area, compared against.
     */
    public void updateArrowRotation(int relativePosition) {
        // Only toggles between 0 and 180 degrees: position 3 points the arrow at 180 and
        // position 2 at 0. Any other rotation is left as it is.
        if (relativePosition == 3
                && arrowView.getRotation() == 0) {
            arrowView.setRotation(180);
        } else if (relativePosition == 2
                && arrowView.getRotation() == 180) {
            arrowView.setRotation(0);
        }
    }

    /**
     * Use this to control the direction of the arrow, should be used alongside {@link DirectionListener}.
     *
     * @param direction The direction flag.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Call this to detach the arrow from the parent view.
     */
    public void detach() {
        removeFromParent(layoutView);
    }
}
