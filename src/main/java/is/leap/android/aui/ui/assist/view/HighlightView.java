package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.f.m.LeapWebView;

/**
 * Dims the whole overlay except a rounded hole around the highlighted rect, and holds the web view
 * with the description. Touches in the hole pass through to the app below; a tap on the dimmed
 * area is reported to the listener.
 */
public class HighlightView extends FrameLayout {

    public interface HighlightListener {
        void onOutsideClick();
    }

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();
    private final LeapWebView webView;
    private final HighlightListener listener;
    private boolean hasHole;
    private float holeRadius;

    public HighlightView(Context context, HighlightListener listener) {
        super(context);
        this.listener = listener;
        setWillNotDraw(false);
        // The hole is cleared in this view's own layer, leaving the app beneath visible.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        bgPaint.setColor(Color.BLACK);
        bgPaint.setAlpha((int) (0.6f * 255));
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        webView = new LeapWebView(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public LeapWebView getLeapWebView() {
        return webView;
    }

    public void setBgColor(int color, float alpha) {
        bgPaint.setColor(color);
        bgPaint.setAlpha((int) (alpha * 255));
        invalidate();
    }

    public void setHighlight(Rect rect, float radius) {
        hasHole = rect != null;
        if (hasHole) hole.set(rect);
        holeRadius = radius;
        invalidate();
    }

    /** Made visible at full opacity before the show animation. */
    public void prepare() {
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /** The opacity the hide animation starts from. */
    public float getBgAlpha() {
        return getAlpha();
    }

    public void reset() {
        setVisibility(View.INVISIBLE);
        setAlpha(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        if (hasHole) canvas.drawRoundRect(hole, holeRadius, holeRadius, holePaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Not handled here, so the parent offers the touch to the views below.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && hasHole
                && hole.contains(event.getX(), event.getY())) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            listener.onOutsideClick();
        }
        return true;
    }
}
