/*
 * A frame layout that clips its content to a rectangle whose four corners can each be rounded or
 * left square. The radius starts at 10dp, converted to whole pixels. XML attributes can override
 * the radius and the four corner flags. init hands the parent MaskedFrameLayout a path creator
 * that builds the outline from the current width, height and fields. Every setter updates its
 * field and then calls invalidateMask, and the corner setters also refresh the cached all-corners
 * flag first.
 */
package is.leap.android.creator.ui.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import is.leap.android.creator.R;
import is.leap.android.creator.ui.ClippedPathProvider;
import is.leap.android.creator.ui.MaskedFrameLayout;
import is.leap.android.creator.utils.AppUtils;

public class WfxRoundedCornerView extends MaskedFrameLayout {
    /**
     * Pixel radius used as both the x and y radius of every enabled corner; setCornerRadius stores
     * its argument as pixels with no dp conversion.
     */
    private float cornerRadiusPx;
    private boolean enableTopLeftCorner = true;
    private boolean enableTopRightCorner = true;
    private boolean enableBottomRightCorner = true;
    private boolean enableBottomLeftCorner = true;
    /**
     * Cached result of "all four corner flags are true"; it is only correct if
     * updateRoundAllCorners runs after every flag change.
     */
    private boolean roundAllCorners = false;

    public WfxRoundedCornerView(Context context) {
        super(context);
        init(context, null);
    }

    public WfxRoundedCornerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WfxRoundedCornerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public WfxRoundedCornerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Shared by all four constructors so every construction path gets the same defaults, attribute
     * parsing and clip path creator.
     */
    private void init(Context context, AttributeSet attrs) {
        // Default when no attributes are given, truncated to an int; at density 2.75, 10dp is 27.5
        // and becomes 27 px.
        cornerRadiusPx = AppUtils.dpToPxInt(context, 10f);

        // The single-argument constructor passes null, so only the defaults apply there.
        if(attrs != null){
            TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.WfxRoundedCornerView);

            // The fallback repeats the 10dp default so a missing attribute gives the same radius
            // as the no-attrs path.
            cornerRadiusPx = attributes.getDimensionPixelSize(R.styleable.WfxRoundedCornerView_shape_rounded_corner_radius, AppUtils.dpToPxInt(context, 10f));
            enableTopLeftCorner = attributes.getBoolean(R.styleable.WfxRoundedCornerView_shape_rounded_corner_enable_top_left, true);
            enableTopRightCorner = attributes.getBoolean(R.styleable.WfxRoundedCornerView_shape_rounded_corner_enable_top_right, true);
            enableBottomRightCorner = attributes.getBoolean(R.styleable.WfxRoundedCornerView_shape_rounded_corner_enable_bottom_right, true);
            enableBottomLeftCorner = attributes.getBoolean(R.styleable.WfxRoundedCornerView_shape_rounded_corner_enable_bottom_left, true);

            // The TypedArray is recycled only after every attribute has been read from it.
            attributes.recycle();
        }

        // Must run after the flags are read from XML, or the cache would reflect only the
        // defaults.
        updateRoundAllCorners();

        // The anonymous creator reads cornerRadiusPx and the flags each time it is called, so
        // later setter changes affect the next path it builds.
        super.setClipPathCreator(new ClippedPathProvider.ClipPathCreator() {
            @Override
            public Path createPath(int width, int height) {
                RectF bounds = new RectF(0, 0, width, height);
                return buildRoundedCornerPath(bounds, cornerRadiusPx);
            }
        });
    }

    private void updateRoundAllCorners() {
        roundAllCorners = (enableTopLeftCorner && enableTopRightCorner &&
                enableBottomRightCorner && enableBottomLeftCorner);
    }

    /**
     * Takes the single-radius addRoundRect when every corner is rounded, and otherwise the
     * per-corner radii array.
     */
    private Path buildRoundedCornerPath(RectF rectF, float radius) {
        Path path = new Path();
        if (roundAllCorners) {
            path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        } else {
            // Eight values, an x/y pair per corner in the order top-left, top-right, bottom-right,
            // bottom-left; a disabled corner keeps 0 and stays square. For example, with only the
            // top corners enabled and radius 20, the array is {20,20,20,20,0,0,0,0}.
            float[] cornerRadii = new float[8];

            if(enableTopLeftCorner) {
                cornerRadii[0] = radius;
                cornerRadii[1] = radius;
            }

            if(enableTopRightCorner) {
                cornerRadii[2] = radius;
                cornerRadii[3] = radius;
            }

            if(enableBottomRightCorner) {
                cornerRadii[4] = radius;
                cornerRadii[5] = radius;
            }

            if(enableBottomLeftCorner) {
                cornerRadii[6] = radius;
                cornerRadii[7] = radius;
            }

            path.addRoundRect(rectF, cornerRadii, Path.Direction.CW);
        }

        return path;
    }

    public float getCornerRadius() {
        return cornerRadiusPx;
    }

    public boolean getEnableTopLeftCorner() {
        return enableTopLeftCorner;
    }

    public boolean getEnableTopRightCorner() {
        return enableTopRightCorner;
    }

    public boolean getEnableBottomRightCorner() {
        return enableBottomRightCorner;
    }

    public boolean getEnableBottomLeftCorner() {
        return enableBottomLeftCorner;
    }

    /**
     * The radius has no effect on roundAllCorners, so unlike the corner setters this one skips
     * updateRoundAllCorners.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadiusPx = cornerRadius;
        invalidateMask();
    }

    /**
     * Order matters: the cache is refreshed before invalidateMask so a path built afterwards sees
     * a consistent roundAllCorners.
     */
    public void setEnableTopLeftCorner(boolean enableTopLeftCorner) {
        this.enableTopLeftCorner = enableTopLeftCorner;
        updateRoundAllCorners();
        invalidateMask();
    }

    public void setEnableTopRightCorner(boolean enableTopRightCorner) {
        this.enableTopRightCorner = enableTopRightCorner;
        updateRoundAllCorners();
        invalidateMask();
    }

    public void setEnableBottomRightCorner(boolean enableBottomRightCorner) {
        this.enableBottomRightCorner = enableBottomRightCorner;
        updateRoundAllCorners();
        invalidateMask();
    }

    public void setEnableBottomLeftCorner(boolean enableBottomLeftCorner) {
        this.enableBottomLeftCorner = enableBottomLeftCorner;
        updateRoundAllCorners();
        invalidateMask();
    }
}
