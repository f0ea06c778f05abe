/*
 * Draws concentric rings from one looping animator: startRipple builds a ValueAnimator whose value
 * runs linearly in milliseconds over a whole cycle, each update stores it in progress and
 * invalidates, and onDraw works out every ring's radius and alpha from progress. The setters take
 * effect on the next startRipple or draw. stopRipple cancels the animator and clears progress,
 * after which onDraw draws nothing.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

/**
 * The beacon: rippleCount rings that grow from the centre to the edge of a circle of the given
 * width and fade out, each starting delayTime ms after the previous one.
 */
public class RippleAssistView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rippleCount = 1;
    private ArrayList<Integer> rippleColors = new ArrayList<>();
    private int width;
    private int animationTime = 2500;
    private int delayTime = 350;
    private ValueAnimator animator;
    private float progress;

    public RippleAssistView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setRippleCount(int rippleCount) {
        this.rippleCount = rippleCount;
    }

    public void setRippleColors(ArrayList<Integer> rippleColors) {
        this.rippleColors = rippleColors;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setAnimationTime(int animationTime) {
        this.animationTime = animationTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void startRipple() {
        stopRipple();
        // One cycle covers the last ring's start delay plus its own growth.
        final long cycle = animationTime + (long) delayTime * (rippleCount - 1);
        // The animated value equals elapsed milliseconds, so onDraw can subtract ring delays from
        // it directly. Example: 2500 ms growth, 350 ms delay and 3 rings give a 3200 ms cycle.
        animator = ValueAnimator.ofFloat(0f, cycle);
        animator.setDuration(cycle);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while stopped, and a non-positive animationTime is skipped because it
        // is the divisor below.
        if (animator == null || animationTime <= 0) return;
        // With no width set, the largest ring fits the smaller side of the view.
        float maxRadius = (width > 0 ? width : Math.min(getWidth(), getHeight())) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < rippleCount; i++) {
            // Ring i starts i*delayTime ms into the cycle and is drawn only within its own
            // animationTime window. Example: progress 1000, delay 350 and ring 2 give elapsed 300
            // and fraction 0.12.
            float elapsed = progress - (float) delayTime * i;
            if (elapsed < 0 || elapsed > animationTime) continue;
            float fraction = elapsed / animationTime;
            // Rings past the end of the colour list reuse its last colour, and an empty list gives
            // red.
            int color = rippleColors.isEmpty() ? Color.RED : rippleColors.get(Math.min(i, rippleColors.size() - 1));
            paint.setColor(color);
            // Set after setColor so it overrides the colour's alpha. It scales that alpha down
            // linearly, so a ring is fully transparent when it reaches maxRadius.
            paint.setAlpha((int) (Color.alpha(color) * (1f - fraction)));
            canvas.drawCircle(cx, cy, maxRadius * fraction, paint);
        }
    }
}
