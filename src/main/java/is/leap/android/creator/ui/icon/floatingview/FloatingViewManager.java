/*
 * Wraps a caller's view in a FloatingView, adds it to the window together with a
 * FullscreenObserverView, and reacts to that observer's reports through onScreenChanged. Each
 * screen change is passed to the target view as status bar, navigation bar and orientation state;
 * in display mode 3 it also shows or hides the floating views by status bar state and cancels any
 * gesture in progress. Touches on the floating view pass through onTouch, which only accepts moves
 * after an ACTION_DOWN and reports drag start and touch end to the listener. removeAllViewToWindow
 * takes everything out of the window and saves each tagged view's last position in
 * viewTagToPointMap.
 */
package is.leap.android.creator.ui.icon.floatingview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds and manages the floating view in the window.
 */

public class FloatingViewManager implements ScreenChangedListener, View.OnTouchListener {

    /**
     * Settings read once by addViewToWindow while it builds the FloatingView; the Options object
     * itself is not handed on.
     */
    public static class Options {
        public boolean isLeftAligned;

        public String tag;
        public int overMargin = 0;

        public int floatingViewX = Integer.MIN_VALUE; // initial FloatingView x coordinate.
        public int floatingViewY = Integer.MIN_VALUE; // initial FloatingView y coordinate.

        /**
         * These sizes become the FrameLayout size of the wrapped view inside the FloatingView.
         */
        public int floatingViewWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        public int floatingViewHeight = WindowManager.LayoutParams.WRAP_CONTENT;

        public int moveDirection = FloatingView.MOVE_DIRECTION_DEFAULT;
        public boolean usePhysics = true; // default is true.
        public boolean animateInitialMove = true;
    }

    /**
     * View to observe fullscreen
     */
    private final WeakReference<FullscreenObserverView> mFullscreenObserverViewRef;

    /**
     * Strong reference that keeps the fullscreen observer view alive
     */
    private final FullscreenObserverView mFullscreenObserverView;

    /**
     * Context
     */
    private final Context mContext;
    private final Resources mResources;

    /**
     * Manage view with the window manager
     */
    private final WindowManager mWindowManager;

    /**
     * Reused buffer that onScreenChanged refills on every call with the display size.
     */
    private final DisplayMetrics mDisplayMetrics;

    /**
     * Callback listener
     */
    private final FloatingViewListener mFloatingViewListener;

    /**
     * Target FloatingView reference
     */
    private WeakReference<FloatingView> mTargetFloatingViewRef;

    /**
     * Display mode
     * <ul>
     * <li>2: always hidden;
     * <li>3: hidden in fullscreen;
     * </ul>
     */
    private int mDisplayMode;

    /**
     * Safe inset rect
     */
    private final Rect mSafeInsetRect;

    /**
     * Whether touch moves are accepted
     */
    private boolean mIsMoveAccept;

    /**
     * Holds at most one entry between clears, because addViewToWindow adds only while the list is
     * empty; entries whose view is gone are skipped.
     */
    private final ArrayList<WeakReference<FloatingView>> mFloatingViewList;


    /**
     * Starts in display mode 3 with moves refused and an empty safe inset rect; the observer view
     * is created here but only enters the window in addViewToWindow.
     */
    public FloatingViewManager(Context context, FloatingViewListener listener) {
        mContext = context;
        mResources = mContext.getResources();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplayMetrics = new DisplayMetrics();

        mFloatingViewListener = listener;

        mIsMoveAccept = false;
        mDisplayMode = 3;

        mSafeInsetRect = new Rect();

        mFloatingViewList = new ArrayList<>();

        // A strong reference is also kept, so the view stays available for every add.
        mFullscreenObserverView = new FullscreenObserverView(context, this);
        mFullscreenObserverViewRef = new WeakReference<>(mFullscreenObserverView);
    }

    /**
     * Null before the first add or once the view has been collected, so every caller checks it.
     */
    private FloatingView getTargetFloatingView() {
        return mTargetFloatingViewRef == null ? null : mTargetFloatingViewRef.get();
    }

    private FullscreenObserverView getFullscreenObserverView() {
        return mFullscreenObserverViewRef == null ? null : mFullscreenObserverViewRef.get();
    }

    /**
     * Detaches the view from a previous parent so the FloatingView can adopt it; the parent is
     * cast to ViewGroup and any failure is ignored.
     */
    private static void removeViewParent(View view) {
        ViewParent viewParent = view.getParent();
        if (viewParent != null) {
            try {
                ((ViewGroup) viewParent).removeView(view);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removing a view that is not in the window throws IllegalArgumentException, so repeated
     * removals do nothing.
     */
    private void removeViewImmediate(View view) {
        try {
            mWindowManager.removeViewImmediate(view);
        } catch (IllegalArgumentException e) {
            // Ignore, view is not attached to window.
        }
    }

    /* Override: ScreenChangedListener */

    @Override
    public void onScreenChanged(Rect windowRect, int visibility) {
        // A window top of 0 is taken to mean the status bar is hidden.
        boolean isHideStatusBar = windowRect.top == 0;
        boolean isHideNavigationBar = false;

        // NO_LAST_VISIBILITY means the flags are unknown, so navigation bar state is inferred from
        // the window size against the display size.
        if (visibility == FullscreenObserverView.NO_LAST_VISIBILITY) {
            // Real metrics cover the whole display, so the navigation bar counts as hidden only
            // when the window width and bottom edge both equal it; e.g. a 1080x2340 display with a
            // window 1080 wide ending at 2340 gives true, while a bottom of 2214 gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Android 4.2~
                mWindowManager.getDefaultDisplay().getRealMetrics(mDisplayMetrics);
                isHideNavigationBar = (windowRect.width() - mDisplayMetrics.widthPixels == 0)
                                   && (windowRect.bottom - mDisplayMetrics.heightPixels == 0);
            } else {
                // Below Android 4.2
                mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
                // Here the navigation bar counts as hidden when the window is larger than the
                // reported display in either dimension.
                isHideNavigationBar = ((windowRect.width() - mDisplayMetrics.widthPixels) > 0)
                        || ((windowRect.height() - mDisplayMetrics.heightPixels) > 0);
            }
        } else {
            // Masking keeps only the hide-navigation bit, so other flags in the same value do not
            // change the result.
            isHideNavigationBar = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        boolean isPortrait = mResources.getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        final FloatingView targetFloatingView = getTargetFloatingView();
        if (targetFloatingView != null) {
            // The target receives this layout update in every display mode, before the mode check.
            targetFloatingView.onUpdateSystemLayout(
                    isHideStatusBar, isHideNavigationBar, isPortrait, windowRect);
        }

        // Only mode 3 changes visibility here; a mode 2 view stays hidden as set in
        // addViewToWindow.
        if (mDisplayMode != 3) { return; }

        // Cancels any gesture in progress, so MOVE events are ignored until the next ACTION_DOWN.
        mIsMoveAccept = false;
        if (targetFloatingView == null) { return; }

        final int currentState = targetFloatingView.getState();
        // Visibility is only toggled while the target is in the normal state. Other states keep the
        // current visibility.
        if (currentState != FloatingView.STATE_NORMAL) {
            return;
        }

        int length = mFloatingViewList.size();
        for (int i = 0; i < length; i++) {
            FloatingView floatingView = mFloatingViewList.get(i).get();
            if (floatingView != null) {
                // Visibility follows only the status bar: a hidden status bar gives GONE even if
                // the navigation bar is shown.
                floatingView.setVisibility(isHideStatusBar ? View.GONE : View.VISIBLE);
            }
        }
    }

    /* Override: View.OnTouchListener */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction keeps the pointer index bits, so actions from secondary pointers match no case
        // below.
        int action = event.getAction();
        // A non-DOWN event is handled only while a DOWN has started the gesture and neither UP,
        // CANCEL nor a screen change has ended it.
        if (action != MotionEvent.ACTION_DOWN && !mIsMoveAccept) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mIsMoveAccept = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mFloatingViewListener != null) {
                    // Called for every MOVE event, so the listener hears it many times in one
                    // drag.
                    mFloatingViewListener.onDragStarted();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsMoveAccept = false;
                if (mFloatingViewListener != null) {
                    FloatingView floatingView = getTargetFloatingView();
                    if (floatingView != null) {
                        // State 2 is reported as finishing; x and y are the window position at
                        // release.
                        boolean isFinishing = floatingView.getState() == 2;
                        WindowManager.LayoutParams params = floatingView.getWindowLayoutParams();
                        mFloatingViewListener.onTouchFinished(isFinishing, params.x, params.y);
                    }
                }
                break;
        }

        // Always false, so the FloatingView still gets the event through its own touch handling.
        return false;
    }

    /* Package Method */

    /**
     * Add view and manage the window.
     *
     * @param view Any View you want to add
     * @param options Parameters that determine the behavior
     */
    public void addViewToWindow(View view, Options options) {
        // First attach
        boolean isFirstAttachedToWindow = mFloatingViewList.isEmpty();
        // A second call does nothing until removeAllViewToWindow clears the list, even if the
        // earlier view has been collected.
        if (!isFirstAttachedToWindow) {
            return;
        }

        removeViewParent(view);

        FloatingView floatingView = new FloatingView(mContext, mFloatingViewListener, options.isLeftAligned);

        String tag = options.tag;
        if (tag != null) { floatingView.setTag(tag); }

        floatingView.setInitCoords(options.floatingViewX, options.floatingViewY);
        floatingView.setOnTouchListener(this);
        floatingView.setOverMargin(options.overMargin);
        floatingView.setMoveDirection(options.moveDirection);
        floatingView.usePhysics(options.usePhysics);
        floatingView.setAnimateInitialMove(options.animateInitialMove);

        // If have safe area, save area value
        floatingView.setSafeInsetRect(mSafeInsetRect);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(options.floatingViewWidth, options.floatingViewHeight);
        view.setLayoutParams(lp);
        floatingView.addView(view);
        if (mDisplayMode == 2) {
            floatingView.setVisibility(View.GONE);
        }
        mFloatingViewList.add(new WeakReference<>(floatingView));

        // The FloatingView supplies its own window params, which onTouch later reads to report the
        // position.
        mWindowManager.addView(floatingView, floatingView.getWindowLayoutParams());

        // Observe only when first attaching
        if (isFirstAttachedToWindow) {
            // isFirstAttachedToWindow is always true here because of the early return, so each add
            // cycle adds the observer once and makes the new view the target.
            FullscreenObserverView fullscreenObserverView = getFullscreenObserverView();
            if (fullscreenObserverView == null) { return; }

            mWindowManager.addView(fullscreenObserverView, fullscreenObserverView.getWindowLayoutParams());

            mTargetFloatingViewRef = new WeakReference<>(floatingView);
        }
    }

    public void removeAllViewToWindow() {

        // The observer is removed even when no floating view is left; removeViewImmediate ignores
        // it if it is not attached.
        FullscreenObserverView fullscreenObserverView = getFullscreenObserverView();
        if (fullscreenObserverView != null) {
            removeViewImmediate(fullscreenObserverView);
        }

        int size = mFloatingViewList.size();
        for (int i = 0; i < size; i++) {
            FloatingView floatingView = mFloatingViewList.get(i).get();
            if (floatingView != null) {
                Object tag = floatingView.getTag();
                // Only tagged views record their last window x and y, replacing any earlier point
                // saved under the same tag.
                if (tag != null) {

                    Point position = new Point();
                    position.x = floatingView.getWindowLayoutParams().x;
                    position.y = floatingView.getWindowLayoutParams().y;

                    // The tag comes from Options.tag in addViewToWindow, so the cast to String
                    // holds.
                    viewTagToPointMap.put((String) tag, position);
                }
                removeViewImmediate(floatingView);
            }
        }
        // Clearing lets the next addViewToWindow attach again; the target reference is not reset
        // here.
        mFloatingViewList.clear();
    }

    /**
     * Keeps the last saved position for each tag across remove and add cycles; this class writes
     * it but does not read it.
     */
    public final Map<String,Point> viewTagToPointMap = new HashMap<>();
}
