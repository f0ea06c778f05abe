/*
 * A clipping frame layout whose visible area is a rounded bubble with a small arrow on its top or
 * bottom edge. It hands ClipFrameLayout a creator that builds the bubble path for each size from
 * the current arrow size, offset, corner radius and position. Every setter marks the clip dirty,
 * so the path is rebuilt on the next draw. The body is inset by arrowHeight on all sides, which
 * leaves room for the arrow on either edge.
 */
package is.leap.android.aui.ui.view.popup;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import is.leap.android.aui.util.ViewUtils;

public class ArrowBubbleLayout extends ClipFrameLayout {

    private float arrowHeight;
    private float arrowWidth;
    // 3 = arrow on top, 4 = arrow at bottom
    private int position = 4;
    /**
     * X coordinate of the arrow tip, measured from the layout's left edge.
     */
    private float arrowOffset;
    private float cornerRadius;

    public ArrowBubbleLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {

        Context context = getContext();

        // Default sizes in dp go through ViewUtils.toPixels; the setters store their values as
        // given and use them directly as path coordinates.
        cornerRadius =  ViewUtils.toPixels(context, 10f);
        arrowHeight =  ViewUtils.toPixels(context, 12f);
        arrowWidth =  ViewUtils.toPixels(context, 20f);

        super.setClipPathCreator(new BasicClipPathProvider.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {

                RectF rect = new RectF(0, 0, width, height);
                // Reads cornerRadius at call time, so a later setCornerRadius reaches the next
                // rebuilt path.
                return buildBubblePath(rect, cornerRadius);
            }
        });
    }

    private Path buildBubblePath(RectF rect, float cornerRadius) {
        Path path = new Path();

        // Without a border, the body is a separate round-rect contour and the arrow is added as
        // its own contour. With a border, body and arrow are traced as one continuous contour
        // instead.
        if (borderWidth <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // E.g. 400x200 with a 24 px arrow height gives a body from (24, 24) to (376, 176).
                float arrowSpace = arrowHeight;
                path.addRoundRect(
                        arrowSpace,
                        arrowSpace,
                        rect.right - arrowSpace,
                        rect.bottom - arrowSpace,
                        cornerRadius, cornerRadius,
                        Path.Direction.CW);
            }
        }

        // Any position other than 3 or 4 adds no arrow.
        switch (position) {
            case 4:
                drawBottomArrow(rect, path);
                if (borderWidth <= 0)
                    return path;

                // Traced from the arrow's left base: left along the bottom, up the left side,
                // across the top, down the right side and back along the bottom.
                drawBottomSide(rect, cornerRadius, path);
                drawBottomLeftCorner(rect, cornerRadius, path);
                drawLeftSide(cornerRadius, path);
                drawTopLeftCorner(cornerRadius, path);
                drawTopSide(rect, cornerRadius, path);
                drawTopRightCorner(rect, cornerRadius, path);
                drawRightSide(rect, cornerRadius, path);
                drawBottomRightCorner(rect, cornerRadius, path);
                // Ends at the point where drawBottomArrow began, closing the outline.
                path.lineTo(arrowOffset + arrowWidth / 2, rect.bottom - arrowHeight);
                break;

            case 3:
                drawTopArrow(rect, path);
                if (borderWidth <= 0)
                    return path;

                drawTopSide(rect, cornerRadius, path);
                drawTopRightCorner(rect, cornerRadius, path);
                drawRightSide(rect, cornerRadius, path);
                drawBottomRightCorner(rect, cornerRadius, path);
                drawBottomSide(rect, cornerRadius, path);
                drawBottomLeftCorner(rect, cornerRadius, path);
                drawLeftSide(cornerRadius, path);
                drawTopLeftCorner(cornerRadius, path);
                // Ends at drawTopArrow's starting point, closing the outline.
                path.lineTo(arrowOffset - arrowWidth / 2, rect.top + arrowHeight);
                break;
        }
        return path;
    }

    /**
     * Goes from the arrow's left base up to the tip and down to its right base. The straight
     * flanks stop a quarter of arrowHeight from the edge, at arrowWidth/7 either side of the
     * offset, and a cubic rounds the tip toward a control point on the edge at arrowOffset.
     */
    private void drawTopArrow(RectF rect, Path path) {
        path.moveTo(arrowOffset - arrowWidth / 2, rect.top + arrowHeight);
        path.lineTo(arrowOffset - (arrowWidth / 7), rect.top + arrowHeight / 4);

        path.cubicTo(arrowOffset - arrowWidth / 7, rect.top + arrowHeight / 4, arrowOffset, rect.top, arrowOffset + arrowWidth / 7, rect.top + arrowHeight / 4);

        path.lineTo(arrowOffset + arrowWidth / 2, rect.top + arrowHeight);
    }

    /**
     * Mirror of drawTopArrow, traced right to left. With width 40, height 24, offset 100 and
     * bottom 200 it runs from (120, 176) to (105.7, 194), curves toward (100, 200) and ends at
     * (94.3, 194), then goes to (80, 176).
     */
    private void drawBottomArrow(RectF rect, Path path) {
        path.moveTo(arrowOffset + arrowWidth / 2, rect.bottom - arrowHeight);
        path.lineTo(arrowOffset + (arrowWidth / 7), rect.bottom - arrowHeight / 4);
        path.cubicTo(arrowOffset + arrowWidth / 7, rect.bottom - arrowHeight / 4, arrowOffset, rect.bottom, arrowOffset - arrowWidth / 7, rect.bottom - arrowHeight / 4);
        path.lineTo(arrowOffset - arrowWidth / 2, rect.bottom - arrowHeight);
    }

    /**
     * Each corner is a cubic whose first control is the current point and whose second sits on the
     * corner itself, pulling the curve into a rounded corner of size cornerRadius. Every corner
     * method expects the preceding side method to have left the pen at its start.
     */
    private void drawTopLeftCorner(float cornerRadius, Path path) {
        float space = arrowHeight;
        path.cubicTo(
                space,
                space + cornerRadius,
                space,
                space,
                space + cornerRadius,
                space);
    }

    private void drawBottomRightCorner(RectF rect, float cornerRadius, Path path) {
        path.cubicTo(
                rect.right - arrowHeight, rect.bottom - arrowHeight - cornerRadius,
                rect.right - arrowHeight, rect.bottom - arrowHeight,
                rect.right - arrowHeight - cornerRadius, rect.bottom - arrowHeight);
    }

    private void drawRightSide(RectF rect, float cornerRadius, Path path) {
        path.lineTo(
                rect.right - arrowHeight,
                rect.bottom - arrowHeight - cornerRadius);
    }

    private void drawTopRightCorner(RectF rect, float cornerRadius, Path path) {
        float space = arrowHeight;
        path.cubicTo(
                rect.right - space - cornerRadius, space,
                rect.right - space, space,
                rect.right - space, space + cornerRadius);
    }

    private void drawTopSide(RectF rect, float cornerRadius, Path path) {
        path.lineTo(rect.right - arrowHeight - cornerRadius, arrowHeight);
    }

    private void drawLeftSide(float cornerRadius, Path path) {
        float space1 = arrowHeight + cornerRadius;
        path.lineTo(arrowHeight, space1);
    }

    private void drawBottomLeftCorner(RectF rect, float cornerRadius, Path path) {
        path.cubicTo(
                arrowHeight + cornerRadius, rect.bottom - arrowHeight,
                arrowHeight, rect.bottom - arrowHeight,
                arrowHeight, rect.bottom - arrowHeight - cornerRadius);
    }

    private void drawBottomSide(RectF rect, float cornerRadius, Path path) {
        path.lineTo(arrowHeight + cornerRadius, rect.bottom - arrowHeight);
    }

    public void setPosition(int position) {
        this.position = position;
        invalidateClip();
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidateClip();
    }

    public float getArrowHeightPx() {
        return arrowHeight;
    }

    public float getArrowWidthPx() {
        return arrowWidth;
    }

    /**
     * Arrow height also serves as the body's inset, so changing it moves every side, not just the
     * arrow.
     */
    public void setArrowHeight(float height) {
        this.arrowHeight = height;
        invalidateClip();
    }

    public void setArrowWidth(float width) {
        this.arrowWidth = width;
        invalidateClip();
    }


    /**
     * Sets the arrow's horizontal offset.
     *
     * @param arrowOffset  The arrow's offset
     * @param defaultCornerRadius  Not used.
     */
    public void setArrowOffset(float arrowOffset, float defaultCornerRadius) {
        this.arrowOffset = arrowOffset;
        invalidateClip();
    }
}
