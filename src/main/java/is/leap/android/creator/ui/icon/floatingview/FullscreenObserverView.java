package is.leap.android.creator.ui.icon.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * An invisible, untouchable overlay one pixel wide and as tall as the screen. Its visible display
 * frame tells when the status or navigation bar shows or hides, or the screen turns; each change
 * is passed to the listener.
 */
class FullscreenObserverView extends View
        implements ViewTreeObserver.OnGlobalLayoutListener, View.OnSystemUiVisibilityChangeListener {

    /**
     * Passed as the visibility while no system UI flags have been reported yet.
     */
    static final int NO_LAST_VISIBILITY = -1;

    private final WindowManager.LayoutParams mParams;
    private final ScreenChangedListener mScreenChangedListener;
    private final Rect mWindowRect = new Rect();
    private int mLastUiVisibility = NO_LAST_VISIBILITY;

    FullscreenObserverView(Context context, ScreenChangedListener listener) {
        super(context);
        mScreenChangedListener = listener;

        mParams = new WindowManager.LayoutParams();
        mParams.width = 1;
        mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; TYPE_PHONE is used below that.
        mParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mParams.format = PixelFormat.TRANSLUCENT;
    }

    WindowManager.LayoutParams getWindowLayoutParams() {
        return mParams;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setOnSystemUiVisibilityChangeListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        notifyScreenChanged();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        mLastUiVisibility = visibility;
        notifyScreenChanged();
    }

    private void notifyScreenChanged() {
        if (mScreenChangedListener == null) {
            return;
        }
        getWindowVisibleDisplayFrame(mWindowRect);
        mScreenChangedListener.onScreenChanged(mWindowRect, mLastUiVisibility);
    }
}
