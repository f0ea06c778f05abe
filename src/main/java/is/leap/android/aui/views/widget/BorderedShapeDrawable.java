/*
 * Draws a filled shape with an optional stroke: a circle, a capsule, a rounded rectangle or a box
 * with a curved bottom edge. onBoundsChange rebuilds one shared Path from the new size and the
 * shape type, and draw fills that path and then strokes it when strokeWidth is above zero.
 * getOutline gives the host view a matching outline for shadows and clipping, and for rounded
 * rectangles it picks between a uniform radius and per-corner radii. The setters update the paints
 * and invalidate. A new shape type reaches the drawn path only at the next bounds change, while
 * getOutline reads it at once.
 */
package is.leap.android.aui.views.widget;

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

// Shape types: 0 circle, 1 capsule, 2 rounded rectangle, 3 curved bottom edge.
public class BorderedShapeDrawable extends Drawable {
    /**
     * At zero or below, draw skips the stroke pass.
     */
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private int shapeType;
    /**
     * Uniform radius read only by getOutline, where it takes precedence over the per-corner
     * fields.
     */
    private float cornerRadius = 0.0f;
    private float topLeftRadius = 0.0f;
    private float topRightRadius = 0.0f;
    private float bottomRightRadius = 0.0f;
    private float bottomLeftRadius = 0.0f;
    /**
     * Per-corner radii in Path's eight-value form, used to draw shape type 2.
     */
    private float[] cornerRadii;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by draw and getOutline; it is empty until the first bounds change.
     */
    private Path path = new Path();
    private int width = 0;
    private int height = 0;

    /**
     * Path.addRoundRect takes an x and y radius per corner, clockwise from top-left, so each
     * radius is doubled; for example (8, 8, 0, 0) gives {8,8,8,8,0,0,0,0}, rounding only the top
     * corners.
     */
    public static float[] cornerRadiiOf(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    public BorderedShapeDrawable(int fillColor, float strokeWidth, int strokeColor, int shapeType, float cornerRadius, float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.shapeType = shapeType;
        this.cornerRadius = cornerRadius;
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomRightRadius = bottomRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
        this.cornerRadii = cornerRadiiOf(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius);
        updatePaints();
    }

    private void updatePaints() {
        this.strokePaint.setStyle(Paint.Style.STROKE);
        float stroke = this.strokeWidth;
        if (stroke > 0.0f) {
            // A width of zero or less leaves the stroke paint unset, and draw skips it.
            this.strokePaint.setStrokeWidth(stroke);
            this.strokePaint.setColor(this.strokeColor);
        }
        this.fillPaint.setColor(this.fillColor);
    }

    /**
     * Top edge and sides are straight, and the bottom is a quadratic curve from (0, h-100) to (w,
     * h-100) with its control point at (w/2, h+100). For w=400 and h=300 the sides end at y=200,
     * the control point is (200, 400) and the curve's midpoint is 0.25*200 + 0.5*400 + 0.25*200 =
     * 300, which touches the bottom edge.
     */
    private void buildCurvedPath() {
        this.path.reset();
        this.path.moveTo(0.0f, 0.0f);
        this.path.lineTo(0.0f, this.height - 100);
        Path path = this.path;
        int w = this.width;
        float midX = w / 2;
        int h = this.height;
        path.quadTo(midX, h + 100, w, h - 100);
        this.path.lineTo(this.width, 0.0f);
        this.path.lineTo(0.0f, 0.0f);
        this.path.close();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.strokePaint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        this.strokePaint.setColor(strokeColor);
        invalidateSelf();
    }

    void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        this.fillPaint.setColor(fillColor);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect rect) {
        // The stored size is also what getOutline reads later.
        this.height = rect.height();
        this.width = rect.width();
        this.path.reset();
        int type = this.shapeType;
        if (type == 0) {
            Path path = this.path;
            int w = this.width;
            float centerX = w / 2.0f;
            int h = this.height;
            // Shrinking the radius by the stroke width keeps the centred stroke inside the bounds;
            // for 100x80 with a stroke of 4 the radius is min(48, 38) = 38, and the stroke's outer
            // edge reaches 40 from the centre, the half height.
            path.addCircle(centerX, h / 2.0f, Math.min((w - this.strokeWidth) / 2.0f, (h - this.strokeWidth) / 2.0f), Path.Direction.CW);
        } else if (type == 1) {
            // The path was reset above, so a capsule narrower than it is tall draws nothing.
            if (this.width < this.height) {
                AuiLogger.e("Width cannot be less than height in creating a Capsule view");
                return;
            }
            // Every edge is inset by half the stroke so the stroke stays inside the bounds; for
            // 200x80 with a stroke of 4 the left arc's box is (2, 2, 78, 78) and the right arc's
            // box is (122, 2, 198, 78).
            float halfStroke = this.strokeWidth / 2.0f;
            float inset = halfStroke + 0.0f;
            RectF leftArcBounds = new RectF(inset, inset, this.height - halfStroke, this.height - halfStroke);
            // Canvas angles grow clockwise from the right, so 90 to 270 traces the left half from
            // bottom to top; the right arc goes from 270 through 0 to 90.
            this.path.addArc(leftArcBounds, 90.0f, 180.0f);
            this.path.lineTo((this.width - (this.height / 2.0f)) + halfStroke, inset);
            int w = this.width;
            int h = this.height;
            RectF rightArcBounds = new RectF(w - h + halfStroke, inset, w - halfStroke, h - halfStroke);
            this.path.addArc(rightArcBounds, 270.0f, 180.0f);
            this.path.lineTo((this.height / 2.0f) - halfStroke, this.height - halfStroke);
        } else if (type == 2) {
            // This rectangle uses the full bounds with no stroke inset.
            this.path.addRoundRect(new RectF(0.0f, 0.0f, this.width, this.height), this.cornerRadii, Path.Direction.CW);
        } else if (type == 3) {
            buildCurvedPath();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(this.path, this.fillPaint);
        // The stroke is drawn after the fill so it covers the fill's edge.
        if (this.strokeWidth > 0.0f) {
            canvas.drawPath(this.path, this.strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter reach only the fill paint; the stroke keeps its colour.
        this.fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.fillPaint.setColorFilter(colorFilter);
    }

    @Override
    @SuppressLint("NewApi")
    public void getOutline(Outline outline) {
        // Before the first bounds change the outline is left untouched.
        if (this.width == 0 && this.height == 0) {
            return;
        }
        Rect rect = new Rect(0, 0, this.width, this.height);
        int type = this.shapeType;
        if (type == 0) {
            int min = Math.min(this.width, this.height);
            outline.setOval(0, 0, min, min);
        } else if (type == 1) {
            // A corner radius of half the height rounds both ends fully, matching the capsule.
            outline.setRoundRect(0, 0, this.width, this.height, this.height / 2);
        } else if (type == 2) {
            float radius = this.cornerRadius;
            if (radius > 0.0f) {
                outline.setRoundRect(rect, radius);
            } else {
                // Only one side rounded: extend the outline past the flat side so just that side shows corners.
                float bottomRadius = 0.0f;
                if (this.topLeftRadius == 0.0f && this.topRightRadius == 0.0f && this.bottomRightRadius == 0.0f && this.bottomLeftRadius == 0.0f) {
                    outline.setRect(rect);
                } else if (this.bottomRightRadius == 0.0f && this.bottomLeftRadius == 0.0f && (this.topLeftRadius != 0.0f || this.topRightRadius != 0.0f)) {
                    float topRadius = this.topLeftRadius;
                    if (topRadius == 0.0f) {
                        topRadius = this.topRightRadius;
                    }
                    // For example, with top radii of 12 and a height of 100, the outline is 112
                    // tall with radius 12, so its bottom corners fall outside the view and only
                    // the top ones show.
                    outline.setRoundRect(0, 0, this.width, (int) (this.height + topRadius), topRadius);
                } else if (this.topLeftRadius == 0.0f && this.topRightRadius == 0.0f && (this.bottomRightRadius != 0.0f || this.bottomLeftRadius != 0.0f)) {
                    float bottomRight = this.bottomRightRadius;
                    if (bottomRight == 0.0f) {
                        bottomRadius = this.bottomLeftRadius;
                    } else {
                        bottomRadius = bottomRight;
                    }
                    outline.setRoundRect(0, (int) (-bottomRadius), this.width, this.height, bottomRadius);
                } else if (this.bottomRightRadius == 0.0f && this.topRightRadius == 0.0f && (this.topLeftRadius != 0.0f || this.bottomLeftRadius != 0.0f)) {
                    float leftRadius = this.topLeftRadius;
                    if (leftRadius == 0.0f) {
                        leftRadius = this.bottomLeftRadius;
                    }
                    outline.setRoundRect(0, 0, (int) (this.width + leftRadius), this.height, leftRadius);
                } else if (this.bottomLeftRadius == 0.0f && this.topLeftRadius == 0.0f && (this.bottomRightRadius != 0.0f || this.topRightRadius != 0.0f)) {
                    float rightRadius = this.bottomRightRadius;
                    if (rightRadius == 0.0f) {
                        rightRadius = this.topRightRadius;
                    }
                    outline.setRoundRect((int) (-rightRadius), 0, this.width, this.height, rightRadius);
                }
            }
        } else if (type == 3) {
            // Type 3 rebuilds the curve from the stored size here, so the outline follows the
            // drawn path.
            buildCurvedPath();
            outline.setConvexPath(this.path);
        }
    }

    @Override
    public int getOpacity() {
        // Translucent, because the fill colour may have alpha.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Sets the uniform radius that getOutline prefers and zeroes the per-corner fields that
     * getOutline would otherwise read.
     */
    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
        this.topLeftRadius = 0.0f;
        this.topRightRadius = 0.0f;
        this.bottomRightRadius = 0.0f;
        this.bottomLeftRadius = 0.0f;
        invalidateSelf();
    }

    /**
     * Read by onBoundsChange and getOutline.
     */
    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        invalidateSelf();
    }
}
