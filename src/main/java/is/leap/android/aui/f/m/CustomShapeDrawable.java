/*
 * A Drawable that fills, and strokes when the stroke width is positive, one of four shapes picked
 * by an int type: a circle, a capsule, a rounded rectangle or a fixed curved-bottom path. The
 * constructor stores colors, stroke width and radii and primes both paints. onBoundsChange then
 * builds shapePath from the new size, and draw paints that same path first with the fill paint and
 * then with the stroke paint. getOutline derives an Outline from the cached width, height and
 * radii. Setters update a paint or the radii and invalidate; setCornerRadius also rebuilds the
 * path at once.
 */
package is.leap.android.aui.f.m;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import is.leap.android.aui.AuiLogger;

public class CustomShapeDrawable extends Drawable {
    /**
     * Shape type codes read by onBoundsChange and getOutline; any other value builds an empty path
     * and leaves the outline untouched.
     */
    public static final int CIRCLE = 0;
    public static final int CAPSULE = 1;
    public static final int ROUNDED_RECT = 2;
    public static final int CUSTOM_PATH = 3;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    /**
     * Reset and rebuilt on every bounds change and shared with draw; it stays empty until
     * onBoundsChange first runs.
     */
    private Path shapePath = new Path();
    private int width = 0;
    private int height = 0;
    private float cornerRadius = 0;
    private float topLeftRadius = 0;
    private float topRightRadius = 0;
    private float bottomRightRadius = 0;
    private float bottomLeftRadius = 0;
    /**
     * Eight values in the order Path.addRoundRect expects: an x and a y radius for each corner,
     * clockwise from top-left.
     */
    private float[] cornerRadii;
    private int shapeType;

    /**
     * Repeats each corner's radius for x and y, so every corner is a circular arc; e.g. (8, 8, 0,
     * 0) gives [8, 8, 8, 8, 0, 0, 0, 0], rounding only the top two corners.
     */
    public static float[] buildCornerRadii(float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        float[] cornerRadii = new float[8];
        cornerRadii[0] = topLeftRadius;
        cornerRadii[1] = topLeftRadius;
        cornerRadii[2] = topRightRadius;
        cornerRadii[3] = topRightRadius;
        cornerRadii[4] = bottomRightRadius;
        cornerRadii[5] = bottomRightRadius;
        cornerRadii[6] = bottomLeftRadius;
        cornerRadii[7] = bottomLeftRadius;
        return cornerRadii;
    }


    public CustomShapeDrawable(int fillColor, float strokeWidth, int strokeColor, int shapeType, float cornerRadius, float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.shapeType = shapeType;
        this.cornerRadius = cornerRadius;
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomRightRadius = bottomRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
        // setCornerRadius rebuilds the radii array with its uniform radius.
        cornerRadii = buildCornerRadii(this.topLeftRadius, this.topRightRadius, this.bottomRightRadius, this.bottomLeftRadius);
        updateStrokePaint();
    }

    /**
     * Stroke width and color reach the paint only when strokeWidth is positive; at zero, draw
     * skips the stroke pass, so the stroke paint goes unused.
     */
    private void updateStrokePaint() {
        strokePaint.setStyle(Paint.Style.STROKE);
        if (strokeWidth > 0) {
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
        }
        fillPaint.setColor(fillColor);
    }

    /**
     * Fixed outline for CUSTOM_PATH: a straight top and sides down to height - 100, joined by a
     * quadratic curve whose control point sits 100 px below the bottom. At the curve's midpoint y
     * is (h - 100)/4 + (h + 100)/2 + (h - 100)/4 = h, so the dip just touches the bottom edge.
     */
    private void buildPath() {
        shapePath.reset();
        shapePath.moveTo(0, 0);
        shapePath.lineTo(0, height - 100);
        shapePath.quadTo(this.width / 2, this.height + 100, this.width, height - 100);
        shapePath.lineTo(width, 0);
        shapePath.lineTo(0, 0);
        shapePath.close();
    }


    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        strokePaint.setColor(strokeColor);
        invalidateSelf();
    }

    void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        invalidateSelf();
    }

    /**
     * Caches the size for getOutline and rebuilds shapePath from scratch, so a shape type or
     * stroke width set later shows in the path only when this runs again.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        height = bounds.height();
        width = bounds.width();
        shapePath.reset();

        switch (shapeType) {
            case CIRCLE: {
                float cx = width / 2f;
                float cy = height / 2f;
                // Insetting by the stroke keeps its outer half inside the bounds: 100x80 with
                // stroke 4 gives radius min(48, 38) = 38 centered at (50, 40), and 38 + 2 reaches
                // exactly 40.
                float radius = Math.min((width - strokeWidth) / 2, (height - strokeWidth) / 2);
                shapePath.addCircle(cx, cy, radius, Path.Direction.CW);
                break;
            }

            case CAPSULE: {
                // The round ends go on the short sides, so a bound taller than it is wide logs an
                // error and leaves the path empty, and nothing is drawn.
                if (width < height) {
                    AuiLogger.e("Width cannot be less than height in creating a Capsule view");
                    return;
                }

                float halfStroke = strokeWidth / 2;
                float left = 0 + halfStroke;
                float top = 0 + halfStroke;

                // Worked case 200x60 with stroke 4: the left arc's square is (2, 2)-(58, 58),
                // swept from bottom through left to top. The line runs to (172, 2), the right
                // square (142, 2)-(198, 58) sweeps from top through right to bottom, and the last
                // line returns to (28, 58).
                RectF leftArc = new RectF(left, top, height - halfStroke, height - halfStroke);
                shapePath.addArc(leftArc, 90, 180);
                shapePath.lineTo(width - (height / 2f) + halfStroke, top);

                RectF rightArc = new RectF(width - height + halfStroke, top, width - halfStroke, height - halfStroke);
                shapePath.addArc(rightArc, 270, 180);
                shapePath.lineTo((height / 2f) - halfStroke, height - halfStroke);
                break;
            }
            case ROUNDED_RECT: {
                RectF rect = new RectF(0, 0, width, height);
                // Uses the per-corner array; the uniform cornerRadius reaches this path only
                // through setCornerRadius.
                shapePath.addRoundRect(rect, cornerRadii, Path.Direction.CW);
                break;
            }
            case CUSTOM_PATH: {
                buildPath();

            }
        }

    }

    @Override
    public void draw(Canvas canvas) {
        // Fill goes first so the stroke, centered on the same path, is painted over its edge.
        canvas.drawPath(shapePath, fillPaint);
        if (strokeWidth > 0)
            canvas.drawPath(shapePath, strokePaint);
    }

    /**
     * Only the fill paint takes alpha and the color filter; the stroke keeps its own color.
     */
    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @SuppressLint("NewApi")
    @Override
    public void getOutline(Outline outline) {
        // Zero width and height means no bounds have been set yet, so the outline is left as it
        // was.
        if (width == 0 && height == 0) return;
        Rect bounds = new Rect(0, 0, width, height);
        switch (shapeType) {
            case ROUNDED_RECT: {
                // A uniform radius takes precedence over the per-corner fields.
                if (cornerRadius > 0) {
                    outline.setRoundRect(bounds, cornerRadius);
                    break;
                }
                // Outline.setRoundRect takes a single radius for all corners. When only one side's
                // corners are rounded, the rectangle is extended past the opposite edge by that
                // radius, which pushes the unwanted corners out of the bounds. E.g. 200x100 with
                // topLeft 16 gives (0, 0)-(200, 116), so the bottom corners fall below y = 100.
                // Combinations such as two opposite corners match no branch and set nothing.
                if ((topLeftRadius != 0) || topRightRadius != 0 || bottomRightRadius != 0 || bottomLeftRadius != 0) {
                    if (bottomRightRadius == 0 && bottomLeftRadius == 0 && (topLeftRadius != 0 || topRightRadius != 0)) {
                        float borderRadius = topLeftRadius != 0 ? topLeftRadius : topRightRadius;
                        outline.setRoundRect(0, 0, width, (int) (height + borderRadius), borderRadius);
                    } else if (topLeftRadius == 0 && topRightRadius == 0 && (bottomRightRadius != 0 || bottomLeftRadius != 0)) {
                        float borderRadius = bottomRightRadius != 0 ? bottomRightRadius : bottomLeftRadius;
                        outline.setRoundRect(0, (int) -borderRadius, width, height, borderRadius);
                    } else if (bottomRightRadius == 0 && topRightRadius == 0 && (topLeftRadius != 0 || bottomLeftRadius != 0)) {
                        float borderRadius = topLeftRadius != 0 ? topLeftRadius : bottomLeftRadius;
                        outline.setRoundRect(0, 0, (int) (width + borderRadius), height, borderRadius);
                    } else if (bottomLeftRadius == 0 && topLeftRadius == 0 && (bottomRightRadius != 0 || topRightRadius != 0)) {
                        float borderRadius = bottomRightRadius != 0 ? bottomRightRadius : topRightRadius;
                        outline.setRoundRect((int) -borderRadius, 0, width, height, borderRadius);
                    }

                } else
                    outline.setRect(bounds);
                break;
            }
            case CIRCLE: {
                // Placed at the top-left with the shorter side as the diameter: 100x80 gives an
                // oval from (0, 0) to (80, 80).
                int diameter = Math.min(width, height);
                outline.setOval(0, 0, diameter, diameter);
                break;
            }
            // An integer half-height radius makes both ends fully round.
            case CAPSULE: outline.setRoundRect(0, 0, width, height, height / 2); break;
            case CUSTOM_PATH: {
                // Rebuilt here from the cached size, because shapePath holds whichever shape
                // onBoundsChange last built.
                buildPath();
                outline.setConvexPath(shapePath);
                break;
            }
        }
    }

    @Override
    public int getOpacity() {
        // Reported as translucent since the shapes leave parts of the bounds uncovered and the
        // colors may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Zeroing the per-corner fields makes getOutline use the uniform radius; the path is rebuilt
     * with it on every corner.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        topLeftRadius = 0;
        topRightRadius = 0;
        bottomRightRadius = 0;
        bottomLeftRadius = 0;
        cornerRadii = buildCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        // onBoundsChange is called directly so the rounded path picks up the new radii before the
        // next draw.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        invalidateSelf();
    }
}
