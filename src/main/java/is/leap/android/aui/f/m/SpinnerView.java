/*
 * A small View that draws a 60-degree arc and turns it one full rotation per second. A
 * ValueAnimator writes the arc's start angle and invalidates on every frame. onMeasure sizes the
 * arc's square from the measured width, and attaching and detaching start and cancel the
 * animation.
 */
package is.leap.android.aui.f.m;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SpinnerView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float startAngle = 0f;
    private ValueAnimator spinAnimator;
    private RectF arcBounds = new RectF();

    public SpinnerView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        arcPaint.setColor(0xF2FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // The spin starts as soon as the view is built, before it is attached; onDetachedFromWindow
        // stops it and onAttachedToWindow starts it again.
        startAnimation();
    }

    private void startAnimation() {
        // Runs from 0 to 360 linearly over 1000 ms and repeats without end, so the arc moves at a
        // steady 360 degrees per second with no jump at the wrap.
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(1000);
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.start();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is ignored: the arc's square uses the width for both sides, and the stroke is a
        // tenth of it, so 40 px wide gives a 4 px stroke.
        int width = getMeasuredWidth();
        int height = width;
        arcBounds = new RectF(0, 0, width, height);

        arcPaint.setStrokeWidth((float) (width * 0.1));
    }


    @Override
    protected void onDraw(Canvas canvas) {

        float sweepAngle = 60f;

        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isStarted guards against a second start of the animator that has been running since
        // construction.
        if (spinAnimator != null && !spinAnimator.isStarted()) spinAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinAnimator == null) return;
        spinAnimator.cancel();
    }
}
