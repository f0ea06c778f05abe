/*
 * A FrameLayout that shows its children only inside a shape supplied by a ClipPathProvider. After
 * the children draw, dispatchDraw erases the region outside the shape with a DST_OUT paint, and
 * strokes the shape as a border when one is set. Measure, layout and every shape change only set a
 * dirty flag. The path is rebuilt lazily at the next draw from the canvas size.
 */
package is.leap.android.aui.ui.view.popup;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public abstract class ClipFrameLayout extends FrameLayout {

    final Path clipPath = new Path();
    protected PorterDuffXfermode clipXfermode;
    /**
     * Positive only after setBorder; subclasses read it to choose how to build their shape.
     */
    protected float borderWidth = 0;
    private ClipPathProvider clipPathProvider;
    private boolean pathDirty = true;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path borderPath = new Path();

    public ClipFrameLayout(Context context) {
        super(context);
        // DST_OUT clears destination pixels wherever the source paints, which is what removes
        // content outside the shape.
        clipXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        clipPathProvider = new BasicClipPathProvider();
        initViews();
    }

    private void initViews() {
        borderPaint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
        setWillNotDraw(false);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setXfermode(clipXfermode);
        // A software layer gives the view its own bitmap, so the DST_OUT erase acts on this view's
        // pixels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private void updateClipPath(int width, int height) {

        clipPath.reset();

        // Starts as the full view rectangle; subtracting the shape below leaves just the area to
        // erase.
        clipPath.addRect(0, 0, getWidth() * 1f, getHeight() * 1f, Path.Direction.CW);

        if (clipPathProvider != null && width > 0 && height > 0) {

            clipPathProvider.updatePath(width, height);

            borderPath.reset();
            borderPath.set(clipPathProvider.createClipPath(width, height));


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                clipPath.op(borderPath, Path.Op.DIFFERENCE);
            }

            // Reassigning the provider makes the elevation shadow follow the new shape; any
            // exception from this is swallowed so drawing carries on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && getElevation() > 0) {
                try {
                    setOutlineProvider(getOutlineProvider());
                } catch (Exception ignore) {
                }
            }

        }
        postInvalidate();
    }

    /**
     * Backgrounds are ignored, so only the children and the border are drawn.
     */
    @Override
    public void setBackground(Drawable background) {

    }

    @Override
    public void setBackgroundResource(int resid) {

    }

    @Override
    public void setBackgroundColor(int color) {

    }

    public void setBorder(float width, int color) {
        // A zero or negative width is ignored and leaves any earlier border in place.
        if (width <= 0) return;

        borderWidth = width;

        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);

        invalidateClip();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            invalidateClip();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        invalidateClip();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Children are drawn first so the erase can cut them. The border is stroked before the
        // erase, which then removes the half of the stroke lying outside the shape.
        if (pathDirty) {
            updateClipPath(canvas.getWidth(), canvas.getHeight());
            pathDirty = false;
        }
        if (borderWidth > 0) {
            canvas.drawPath(borderPath, borderPaint);
        }
        canvas.drawPath(clipPath, fillPaint);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewOutlineProvider getOutlineProvider() {
        return new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                if (clipPathProvider != null && !isInEditMode()) {

                    Path outlinePath = clipPathProvider.getPath();

                    if (outlinePath != null) {
                        try {
                            outline.setConvexPath(outlinePath);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        };
    }

    /**
     * Sets a new clip path creator for the layout.
     *
     * @param creator  The creator of a new Clip Path
     */
    public void setClipPathCreator(BasicClipPathProvider.ClipPathCreator creator) {
        ((BasicClipPathProvider) this.clipPathProvider).setCreator(creator);

        invalidateClip();
    }

    /**
     * postInvalidate may be called from any thread; the flag makes the next dispatchDraw rebuild
     * the path.
     */
    public void invalidateClip() {
        pathDirty = true;
        postInvalidate();
    }
}
