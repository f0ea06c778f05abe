/*
 * Positions a popup of known size beside an anchor rectangle inside a bounds rectangle. The
 * constructor chooses above or below once, from the room over the anchor. computeRect then builds
 * the popup rectangle from that choice and a horizontal alignment, clamped to the bounds minus the
 * margin. getArrowOffset reads the rectangle and alignment that computeRect stores, so it must run
 * after computeRect.
 */
package is.leap.android.aui.ui.view.popup;

import android.graphics.Rect;

public class PopupPlacement
{
    /**
     * Null until computeRect runs; each call replaces it with a new Rect.
     */
    private Rect result;
    Rect anchorRect;
    Rect boundsRect;
    Rect viewRect;
    // 3: below the anchor, 4: above the anchor
    private int placement;
    // 0: aligned left, 2: aligned right, 4: centered on the anchor
    private int alignment;
    private int margin;
    private int offset;

    /**
     * Only the width and height of viewRect are read, so its position does not matter.
     */
    public PopupPlacement(Rect viewRect, Rect boundsRect, Rect anchorRect, int margin, int offset, int threshold, int thresholdHorizontal)
    {
        this.viewRect = viewRect;
        this.boundsRect = boundsRect;
        this.anchorRect = anchorRect;
        this.margin = margin;
        this.offset = offset;

        computePlacement(threshold, thresholdHorizontal);
    }

    private void computePlacement(int threshold, int thresholdHorizontal)
    {
        int anchorTop = anchorRect.top;

        if(offset > 0) {
             anchorTop -= offset;
        }

        // Goes above only if the room over the anchor, less threshold and margin, exceeds the
        // popup height plus thresholdHorizontal. Example: anchor top 800, offset 20, bounds top 0,
        // threshold 50 and margin 10 give 720, while a 300 high view with thresholdHorizontal 40
        // needs 340, so it goes above (4).
        boolean top = (anchorTop - boundsRect.top - threshold - margin) > (viewRect.height() + thresholdHorizontal);

        placement = (top) ? 4 : 3;
    }

    private void placeHorizontally()
    {
        int viewWidth = viewRect.width();
        alignment = computeAlignment();

        switch (alignment) {
            case 0:
                result.left = boundsRect.left + margin;
                result.right = boundsRect.left + viewWidth + margin;
                break;
            case 4:
                // Odd widths lose a pixel: width 301 around center 500 gives left 350 and right
                // 650.
                int halfWidth = viewWidth / 2;
                result.left = anchorRect.centerX() - halfWidth;
                result.right = anchorRect.centerX() + halfWidth;
                break;
            case 2:
                result.right = boundsRect.right - margin;
                result.left = boundsRect.right - viewWidth - margin;
                break;
        }

        // Clamping can shrink the popup rather than shift it, so its width may end up below
        // viewWidth.
        if ((result.right) > (boundsRect.right - margin)) {
            result.right = boundsRect.right - margin;
        }

        if ((result.left) < (boundsRect.left + margin)) {
            result.left = boundsRect.left + margin;
        }
    }

    private int computeAlignment()
    {
        int gravity;
        int anchorCenterX = anchorRect.centerX();
        int viewWidth = viewRect.width();
        int screenCenterX = boundsRect.centerX();

        if (anchorCenterX > screenCenterX) {
            // Right of center: stays centered only if half the view fits between the anchor center
            // and bounds.right minus the margin. Example: right 1080, center 900, view 400 gives
            // 180 < 200 + margin, so it is right-aligned (2).
            gravity = boundsRect.right - anchorCenterX >= (viewWidth / 2) + margin ? 4 : 2;
        } else if (anchorCenterX < screenCenterX) {
            // Mirror of the right-side test: the popup stays centered only if half the view plus
            // the margin fits left of the anchor center, otherwise it is left-aligned (0).
            gravity = anchorCenterX - boundsRect.left >= (viewWidth / 2) + margin ? 4 : 0;
        } else {
            gravity = 4;
        }
        return gravity;
    }

    /**
     * Below (3) starts offset pixels under the anchor's bottom; above (4) ends offset pixels over
     * its top.
     */
    public Rect computeRect()
    {
        result = new Rect();
        int viewHeight = viewRect.height();

        switch (placement) {
            case 3:
                result.top = anchorRect.bottom + offset;
                result.bottom = anchorRect.bottom + viewHeight + offset;
                placeHorizontally();
                break;
            case 4:
                result.bottom = anchorRect.top - offset;
                result.top = anchorRect.top - viewHeight - offset;
                placeHorizontally();
                break;
        }

        return result;
    }

    public int getPlacement()
    {
        return placement;
    }

    public float getArrowOffset()
    {
        if(placement != 3 && placement != 4) {
            return 0;
        }

        // Either branch yields the anchor center's distance from the popup's left edge; for right
        // alignment this is the width minus the gap from the anchor center to the right edge.
        if(2 == alignment) {
            int anchorCenterX = anchorRect.centerX();
            int arrowOffset = result.right - anchorCenterX;
            return result.width() - arrowOffset;
        }else {
            return anchorRect.centerX() - result.left;
        }
    }

    public float getAnchorEdge()
    {
        float edge = 0;

        switch (placement) {
            case 3:
                edge = anchorRect.bottom;
                break;
            case 4:
                edge = anchorRect.top;
                break;
        }

        return edge;
    }
}
