package is.leap.android.aui.f.m;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;

/**
 * Frame whose look comes entirely from one CustomShapeDrawable, which is set as its background
 * again after every change.
 */
public class RoundedFrameLayout extends FrameLayout {
    private static final int DEFAULT_BORDER_COLOR = Color.parseColor("#4DFFFFFF");
    CustomShapeDrawable background;

    /**
     * Same as the seven-argument form, but with the default translucent border colour and 0 in
     * place of the last value.
     */
    public RoundedFrameLayout(Context context, int i, int i2, int i3, int i4) {
        super(context);
        setSize(i, i2);
        // Only this constructor falls back to DEFAULT_BORDER_COLOR.
        int i5 = DEFAULT_BORDER_COLOR;
        initBackground(i3, i4, i5, 0);
    }

    public RoundedFrameLayout(Context context, int i, int i2, int i3, int i4, int i5, int i6) {
        super(context);
        setSize(i, i2);
        initBackground(i3, i4, i5, i6);
    }

    private void initBackground(int i, int i2, int i3, int i4) {
        this.background = new CustomShapeDrawable(i2, i4, i3, i, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        setViewElevation(0);
        // Without this, a ViewGroup skips onDraw and the drawable would not be painted there.
        setWillNotDraw(false);
        if (Build.VERSION.SDK_INT >= 21) {
            // Clipping to the outline needs API 21, so older devices draw the shape without it.
            setClipToOutline(true);
        }
        setBackground(this.background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getBackground() != this.background) {
            this.background.draw(canvas);
        }
        setBackground(this.background);
    }

    public void setBorderWidth(float f) {
        this.background.setStrokeWidth(f);
        setBackground(this.background);
    }

    public void setBorderColor(int i) {
        this.background.setStrokeColor(i);
        setBackground(this.background);
    }

    public void setBgColor(int i) {
        this.background.setFillColor(i);
        setBackground(this.background);
    }

    @SuppressLint({"NewApi"})
    public void setViewElevation(int i) {
        // Negative elevations are clamped to 0.
        if (i < 0) {
            i = 0;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(i);
        }
    }

    public void setShape(int i) {
        CustomShapeDrawable customShapeDrawable = this.background;
        // Nothing is set up yet when this is called before the background exists.
        if (customShapeDrawable == null) {
            return;
        }
        customShapeDrawable.setShapeType(i);
    }

    public void setRadius(int i) {
        this.background.setCornerRadius(i);
        setBackground(this.background);
    }

    public void setSize(int i, int i2) {
        // Takes unconverted units and converts both. For example, 100 x 40 from addButtons becomes
        // the pixel size ViewUtils returns for this screen.
        int pixelsInt = ViewUtils.toPixelsInt(getContext(), i);
        int pixelsInt2 = ViewUtils.toPixelsInt(getContext(), i2);
        // Plain ViewGroup params; a parent such as LinearLayout converts them to its own type when
        // the view is added.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(pixelsInt, pixelsInt2);
        setLayoutParams(layoutParams);
    }
}
