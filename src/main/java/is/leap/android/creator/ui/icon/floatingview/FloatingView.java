package is.leap.android.creator.ui.icon.floatingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * The overlay window that holds the creator icon. It can be dragged anywhere on the screen; on
 * release it moves to the left or right edge and reports the side through
 * {@link FloatingViewListener#onAlignmentChanged}. A tap without a drag reaches the children, so
 * their click listeners work.
 */
class FloatingView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {

    /**
     * The manager reads state 2 as finishing; this view has no drop target and stays normal.
     */
    static final int STATE_NORMAL = 0;

    /**
     * Edge to move to on release: the nearest one (default), always left, always right, or none
     * (the view stays where it was dropped).
     */
    static final int MOVE_DIRECTION_DEFAULT = 0;
    static final int MOVE_DIRECTION_LEFT = 1;
    static final int MOVE_DIRECTION_RIGHT = 2;
    static final int MOVE_DIRECTION_NONE = 3;

    private static final long MOVE_TO_EDGE_DURATION = 300L;

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    private final FloatingViewListener mFloatingViewListener;
    private final int mTouchSlop;

    /**
     * The area the view's top-left corner may take: the screen less the view's own size and the
     * safe insets, widened by the over margin on the left and right.
     */
    private final Rect mPositionLimitRect = new Rect();
    private final Rect mSafeInsetRect = new Rect();

    private boolean mIsLeftAligned;
    private int mInitX = Integer.MIN_VALUE;
    private int mInitY = Integer.MIN_VALUE;
    private int mOverMargin;
    private int mMoveDirection = MOVE_DIRECTION_DEFAULT;
    private boolean mUsePhysics = true;
    private boolean mAnimateInitialMove = true;
    private boolean mIsInitialPlaced;

    private OnTouchListener mOnTouchListener;
    private float mTouchDownRawX;
    private float mTouchDownRawY;
    private int mTouchDownX;
    private int mTouchDownY;
    private boolean mIsDragging;
    private ValueAnimator mMoveEdgeAnimator;

    FloatingView(Context context, FloatingViewListener listener, boolean isLeftAligned) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mFloatingViewListener = listener;
        mIsLeftAligned = isLeftAligned;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mParams = new WindowManager.LayoutParams();
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; TYPE_PHONE is used below that.
        mParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Touches outside the icon go to the app below, and the icon never takes key focus.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.gravity = Gravity.LEFT | Gravity.TOP;

        getViewTreeObserver().addOnPreDrawListener(this);
    }

    WindowManager.LayoutParams getWindowLayoutParams() {
        return mParams;
    }

    int getState() {
        return STATE_NORMAL;
    }

    void setInitCoords(int x, int y) {
        mInitX = x;
        mInitY = y;
    }

    void setOverMargin(int margin) {
        mOverMargin = margin;
    }

    void setMoveDirection(int moveDirection) {
        mMoveDirection = moveDirection;
    }

    /**
     * With physics the view glides to the edge; without it, it jumps there.
     */
    void usePhysics(boolean usePhysics) {
        mUsePhysics = usePhysics;
    }

    void setAnimateInitialMove(boolean animateInitialMove) {
        mAnimateInitialMove = animateInitialMove;
    }

    void setSafeInsetRect(Rect safeInsetRect) {
        mSafeInsetRect.set(safeInsetRect);
    }

    /**
     * The manager's listener is called from dispatchTouchEvent, before the drag handling, for
     * every event.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    /**
     * The first placement waits for the first draw, when the view's size is known.
     */
    @Override
    public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        updatePositionLimit();
        // Without init coords the view starts at the top of the side it is aligned to.
        int startX = mInitX == Integer.MIN_VALUE
                ? (mIsLeftAligned ? mPositionLimitRect.left : mPositionLimitRect.right)
                : mInitX;
        int startY = mInitY == Integer.MIN_VALUE ? mPositionLimitRect.top : mInitY;
        startX = clamp(startX, mPositionLimitRect.left, mPositionLimitRect.right);
        startY = clamp(startY, mPositionLimitRect.top, mPositionLimitRect.bottom);
        mIsInitialPlaced = true;
        moveTo(startX, startY);
        moveToEdge(startX, startY, mAnimateInitialMove);
        return true;
    }

    /**
     * Called by the manager when the system bars or the orientation change. The view keeps its
     * side and moves inside the new limits.
     */
    void onUpdateSystemLayout(boolean isHideStatusBar, boolean isHideNavigationBar, boolean isPortrait,
                              Rect windowRect) {
        if (!mIsInitialPlaced) {
            return;
        }
        cancelMoveToEdge();
        updatePositionLimit();
        moveToEdge(mParams.x, mParams.y, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getVisibility() != VISIBLE) {
            return true;
        }
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelMoveToEdge();
                updatePositionLimit();
                mTouchDownRawX = event.getRawX();
                mTouchDownRawY = event.getRawY();
                mTouchDownX = mParams.x;
                mTouchDownY = mParams.y;
                mIsDragging = false;
                return super.dispatchTouchEvent(event);

            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mTouchDownRawX;
                float dy = event.getRawY() - mTouchDownRawY;
                if (!mIsDragging && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                    mIsDragging = true;
                    // The children saw the down; a cancel keeps them from taking this gesture as a
                    // click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mIsDragging) {
                    moveTo(clamp(mTouchDownX + (int) dx, mPositionLimitRect.left, mPositionLimitRect.right),
                            clamp(mTouchDownY + (int) dy, mPositionLimitRect.top, mPositionLimitRect.bottom));
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    moveToEdge(mParams.x, mParams.y, true);
                    return true;
                }
                return super.dispatchTouchEvent(event);

            default:
                return super.dispatchTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelMoveToEdge();
        super.onDetachedFromWindow();
    }

    private void updatePositionLimit() {
        mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        mPositionLimitRect.set(
                mSafeInsetRect.left - mOverMargin,
                mSafeInsetRect.top,
                Math.max(mSafeInsetRect.left - mOverMargin, mMetrics.widthPixels - width - mSafeInsetRect.right + mOverMargin),
                Math.max(mSafeInsetRect.top, mMetrics.heightPixels - height - mSafeInsetRect.bottom));
    }

    /**
     * Picks the edge for the move direction, moves there (gliding when animate and physics are
     * on), then reports the side.
     */
    private void moveToEdge(int startX, int startY, boolean animate) {
        final boolean isLeft;
        switch (mMoveDirection) {
            case MOVE_DIRECTION_LEFT:
                isLeft = true;
                break;
            case MOVE_DIRECTION_RIGHT:
                isLeft = false;
                break;
            default:
                isLeft = startX + getMeasuredWidth() / 2 < mMetrics.widthPixels / 2;
                break;
        }
        final int goalX = mMoveDirection == MOVE_DIRECTION_NONE
                ? startX
                : (isLeft ? mPositionLimitRect.left : mPositionLimitRect.right);
        final int goalY = clamp(startY, mPositionLimitRect.top, mPositionLimitRect.bottom);

        if (animate && mUsePhysics && (goalX != startX || goalY != startY)) {
            mMoveEdgeAnimator = ValueAnimator.ofFloat(0f, 1f);
            mMoveEdgeAnimator.setDuration(MOVE_TO_EDGE_DURATION);
            mMoveEdgeAnimator.setInterpolator(new DecelerateInterpolator());
            final int fromX = startX;
            final int fromY = startY;
            mMoveEdgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    moveTo(fromX + (int) ((goalX - fromX) * fraction), fromY + (int) ((goalY - fromY) * fraction));
                }
            });
            mMoveEdgeAnimator.start();
        } else {
            moveTo(goalX, goalY);
        }

        mIsLeftAligned = isLeft;
        if (mFloatingViewListener != null) {
            mFloatingViewListener.onAlignmentChanged(isLeft, goalX, goalY);
        }
    }

    private void cancelMoveToEdge() {
        if (mMoveEdgeAnimator != null && mMoveEdgeAnimator.isStarted()) {
            mMoveEdgeAnimator.cancel();
        }
        mMoveEdgeAnimator = null;
    }

    private void moveTo(int x, int y) {
        mParams.x = x;
        mParams.y = y;
        // Until the view is in a window there is nothing to update; the add uses these params.
        if (getWindowToken() != null) {
            try {
                mWindowManager.updateViewLayout(this, mParams);
            } catch (IllegalArgumentException e) {
                // The view was removed from the window meanwhile.
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
