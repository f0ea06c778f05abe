/*
 * A FrameLayout whose background is a CustomShapeDrawable holding the fill, border and shape,
 * sized in units converted to pixels. Most setters change the drawable and then reapply it as the
 * background. onDraw draws the stored drawable itself if something else replaced the background,
 * then restores it.
 */
package is.leap.android.aui.f.m;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;

public class RoundedFrameLayout extends FrameLayout {
    /**
     * Border colour for the short constructor, which pairs it with a zero border width.
     */
    private static final int DEFAULT_BORDER_COLOR = Color.parseColor("#4DFFFFFF");
    CustomShapeDrawable background;

    public RoundedFrameLayout(Context context, int width, int height, int shapeType, int fillColor) {
        super(context);
        setSize(width, height);
        initBackground(shapeType, fillColor, DEFAULT_BORDER_COLOR, 0);
    }

    public RoundedFrameLayout(Context context, int width, int height, int shapeType, int fillColor, int borderColor, int borderWidth) {
        super(context);
        setSize(width, height);
        initBackground(shapeType, fillColor, borderColor, borderWidth);
    }

    private void initBackground(int shapeType, int fillColor, int borderColor, int borderWidth) {
        // The drawable takes border width before border colour, the reverse of this method's
        // parameter order.
        this.background = new CustomShapeDrawable(fillColor, borderWidth, borderColor, shapeType, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        setViewElevation(0);
        // A ViewGroup skips its own drawing by default; clearing that flag lets onDraw run.
        setWillNotDraw(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, children are clipped to the background's outline so content follows the
            // shape.
            setClipToOutline(true);
        }
        setBackground(this.background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If another background was set, the stored shape is still drawn and then put back, so it
        // outlasts outside changes.
        if (getBackground() != this.background) {
            this.background.draw(canvas);
        }
        setBackground(this.background);
    }

    public void setBorderWidth(float borderWidth) {
        this.background.setStrokeWidth(borderWidth);
        setBackground(this.background);
    }

    public void setBorderColor(int color) {
        this.background.setStrokeColor(color);
        setBackground(this.background);
    }

    public void setBgColor(int color) {
        this.background.setFillColor(color);
        setBackground(this.background);
    }

    @SuppressLint({"NewApi"})
    public void setViewElevation(int elevation) {
        // Negative elevations become zero; below API 21 elevation is not applied at all.
        if (elevation < 0) {
            elevation = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(elevation);
        }
    }

    public void setShape(int shapeType) {
        CustomShapeDrawable customShapeDrawable = this.background;
        // Does nothing when no drawable exists; unlike the other setters, it does not reapply the
        // background.
        if (customShapeDrawable == null) {
            return;
        }
        customShapeDrawable.setShapeType(shapeType);
    }

    public void setRadius(int radius) {
        this.background.setCornerRadius(radius);
        setBackground(this.background);
    }

    public void setSize(int width, int height) {
        // Both sizes pass through ViewUtils.toPixelsInt. The new plain ViewGroup params replace
        // any existing ones, and a parent converts them when the view is added.
        int widthPx = ViewUtils.toPixelsInt(getContext(), width);
        int heightPx = ViewUtils.toPixelsInt(getContext(), height);
        setLayoutParams(new ViewGroup.LayoutParams(widthPx, heightPx));
    }
}
