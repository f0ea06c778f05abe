/*
 * A view that draws a 60 degree arc and spins it by letting a ValueAnimator move the arc's start
 * angle and redraw the view on every frame. The arc's square and stroke come from the measured
 * width, and the stroke is 10% of it. The animator starts in the constructor, is cancelled when
 * the view leaves its window, and is started again when the view attaches if it is not already
 * running.
 */
package is.leap.android.aui.views.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class LoadingSpinnerView extends View {
    /**
     * Anti-aliased so the round-capped arc edges are smooth.
     */
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Written by the animator, from 0 to 360, and read by onDraw.
     */
    private float startAngle = 0.0f;
    private RectF bounds = new RectF();
    private ValueAnimator valueAnimator;

    public LoadingSpinnerView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        this.arcPaint.setColor(-218103809);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // The spin starts at construction, before the view is attached. It is cancelled on detach
        // and started again on attach.
        startSpinAnimation();
    }

    // Rotates a 60 degree arc endlessly, one full turn per second.
    private void startSpinAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 360.0f);
        this.valueAnimator = animator;
        animator.setDuration(1000L);
        this.valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                LoadingSpinnerView.this.startAngle = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                LoadingSpinnerView.this.invalidate();
            }
        });
        this.valueAnimator.setInterpolator(new LinearInterpolator());
        this.valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.valueAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // Only the width is used, so the arc box is square whatever the height; a width of 40px
        // gives a 40x40 box and a 4px stroke.
        float size = measuredWidth;
        this.bounds = new RectF(0.0f, 0.0f, size, size);
        this.arcPaint.setStrokeWidth((float) (measuredWidth * 0.1d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // false draws an open arc with no lines to the centre.
        canvas.drawArc(this.bounds, this.startAngle, 60.0f, false, this.arcPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On the first attach the animator is already running from the constructor, so isStarted
        // prevents a second start; after a cancel on detach it reports false and the spin restarts
        // from 0.
        if (this.valueAnimator != null && !this.valueAnimator.isStarted()) {
            this.valueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ValueAnimator valueAnimator = this.valueAnimator;
        // Guards the cancel, which the attach path also checks against.
        if (valueAnimator == null) {
            return;
        }
        valueAnimator.cancel();
    }
}
