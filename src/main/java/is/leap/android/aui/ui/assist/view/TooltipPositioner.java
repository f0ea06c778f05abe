/*
 * Works out where a tooltip of viewRect's size should sit next to anchorRect inside boundsRect.
 * The constructor picks above (3) or below (4) once, based on the space above the anchor.
 * computeRect then places the rect vertically on that side and calls layoutHorizontally, which
 * centers it on the anchor or pins it to a bounds edge. The remaining getters read the same stored
 * rects and the same offset.
 */
package is.leap.android.aui.ui.assist.view;

import android.graphics.Rect;

/**
 * Computes the location to place the tooltip rect.
 */
public class TooltipPositioner {

    // 3: above the anchor, 4: below the anchor
    private int position = 4;
    private Rect viewRect;
    private Rect boundsRect;
    private Rect anchorRect;
    private float offsetFloat;
    private int margin;
    private int offset;

    private Rect resultRect;

    public TooltipPositioner(Rect viewRect, Rect boundsRect, Rect anchorRect, float offsetFloat,
                             int margin, int offset, int topOffset, int bottomOffset) {
        this.viewRect = viewRect;
        this.boundsRect = boundsRect;
        this.anchorRect = anchorRect;
        this.offsetFloat = offsetFloat;
        this.margin = margin;
        this.offset = offset;

        // The side is fixed at construction, and computeRect only reads it.
        computePosition(topOffset, bottomOffset);
    }

    private void computePosition(int topOffset, int bottomOffset) {
        int spaceTop = anchorRect.top;
        if (offset > 0) {
            spaceTop = spaceTop - offset; // anchor is offset from original position
        }

        // Example: anchor top 500, offset 0, bounds top 0, topOffset 50 and margin 20 leave 430
        // pixels; a view 200 high with offsetFloat 10 and bottomOffset 100 needs more than 310, so
        // the tooltip goes above.
        spaceTop = spaceTop - boundsRect.top - topOffset;
        spaceTop -= margin;

        int height = viewRect.height();
        if (spaceTop > height + offsetFloat + bottomOffset) {
            position = 3; // Tooltip should display in top of the anchor
        } else {
            position = 4;
        }
    }

    private void layoutHorizontally() {
        int alignment;
        // Align to the left or right boundary, or centered on the anchor when there is room
        int width = viewRect.width();
        // layoutHorizontally writes into resultRect, so it only works when called from computeRect
        // after that rect has been created.
        alignment = computeAlignment();
        switch (alignment) {
            case 1: // left
                resultRect.left = boundsRect.left + margin;
                resultRect.right = boundsRect.left + margin + width;
                break;
            case 5: // center
                resultRect.left = anchorRect.centerX() - width / 2;
                resultRect.right = anchorRect.centerX() + width / 2;
                break;
            case 2: // right
                resultRect.right = boundsRect.right - margin;
                resultRect.left = boundsRect.right - margin - width;
                break;
            default:
                break;
        }

        // Clamping moves just one edge, so a rect that overflows ends up narrower rather than
        // shifted.
        if (resultRect.right > boundsRect.right) {
            resultRect.right = boundsRect.right - margin;
        }

        if (resultRect.left < boundsRect.left) {
            resultRect.left = boundsRect.left + margin;
        }
    }

    private int computeAlignment() {
        int alignment;
        int anchorCenterX = anchorRect.centerX();
        int boundsCenterX = boundsRect.centerX();
        int width = viewRect.width();
        // Example: bounds 0 to 1000 and an anchor centered at 800 leave 200 pixels to the right; a
        // 300-wide view (needing 150) is centered, while a 500-wide view (needing 250) is aligned
        // right.
        if (anchorCenterX > boundsCenterX) {
            if (boundsRect.right - anchorCenterX >= width / 2) {
                alignment = 5;
            } else {
                alignment = 2;
            }
        } else if (anchorCenterX < boundsCenterX) {
            if (anchorCenterX - boundsRect.left >= width / 2) {
                alignment = 5;
            } else {
                alignment = 1;
            }
        } else {
            alignment = 5;
        }
        return alignment;
    }

    public int getVerticalOffset(int position) {
        // Position 4 gives the anchor's bottom pushed down by offset, and any other value gives
        // its top pulled up by offset.
        int y = 4 == position ? (anchorRect.bottom + offset) : (anchorRect.top - offset);
        return y;
    }

    public int getAnchorCenterX() {
        return anchorRect.left + (anchorRect.width() / 2); // center of anchor
    }

    public Rect computeRect() {
        resultRect = new Rect();

        int height = viewRect.height();
        switch (position) {
            case 4:
                // The tooltip starts below the anchor after both the float gap and the anchor
                // offset, and the sum is truncated to an int.
                resultRect.top = (int) (anchorRect.bottom + offsetFloat + offset);
                resultRect.bottom = resultRect.top + height;
                layoutHorizontally();
                break;
            case 3:
                // Placed above the anchor, horizontal layout as in the bottom case
                resultRect.bottom = (int) (anchorRect.top - offsetFloat - offset);
                resultRect.top = resultRect.bottom - height;
                layoutHorizontally();
                break;
            default:
                break;
        }

        return resultRect;
    }

    public int getPosition() {
        return position;
    }
}
