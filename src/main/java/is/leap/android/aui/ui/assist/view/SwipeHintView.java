package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The finger tip that SwipeHintOverlay slides in the swipe direction: a white dot with a soft
 * halo, centred in the view.
 */
public class SwipeHintView extends View {
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeHintView(Context context) {
        super(context);
        haloPaint.setColor(Color.argb(90, 255, 255, 255));
        dotPaint.setColor(Color.argb(230, 255, 255, 255));
    }

    /** Hidden and back at its start point, ready for the next loop. */
    public void reset() {
        setVisibility(View.INVISIBLE);
        setTranslationX(0f);
        setTranslationY(0f);
        setAlpha(0f);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius * 0.6f, haloPaint);
        canvas.drawCircle(cx, cy, radius * 0.3f, dotPaint);
    }
}
