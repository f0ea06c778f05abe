package is.leap.android.creator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

/**
 * Masks itself and its children to the provider's path. After drawing, it paints DST_OUT over
 * everything outside the path, which makes that area transparent. A border is stroked along the
 * path when borderWidth is positive.
 */
public abstract class MaskedFrameLayout extends FrameLayout {
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path borderPath = new Path();
  protected PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
  private PathProvider pathProvider = new ClippedPathProvider(); // Interface to create the clip path
  /**
   * Starts true so the first draw builds the mask.
   */
  private boolean dirty = true; // If true, then the mask get rendered again
  final Path clipOutPath = new Path(); // The result of inversing the clip path and the canvas
  protected float borderWidth = 0;

  public MaskedFrameLayout(@NonNull Context context) {
    super(context);
    initPaints();
  }

  public MaskedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public MaskedFrameLayout(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  public MaskedFrameLayout(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initPaints();
  }

  private void initPaints() {
    strokePaint.setStyle(Paint.Style.STROKE);

    // Enable drawing cache and drawing for this view
    setDrawingCacheEnabled(true);
    setWillNotDraw(false);

    // Initialize the fill paint with a solid style and the xfermode
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setXfermode(xfermode);
    // A software layer gives the view its own bitmap. DST_OUT then clears only this view's pixels,
    // not what lies beneath.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  /**
   * Updates the clip path and recalculates the clipOutPath. If there is no path provider or the
   * size is not positive, then the clipOutPath is set to the entire view. Otherwise, the
   * clipOutPath is set to the inverse of the clip path and the view. Furthermore, the
   * postInvalidate() method is called to redraw the view.
   *
   * @param width  The width of the view.
   * @param height The height of the view.
   */
  private void updateMask(int width, int height) {

    // Reset the clipOutPath and set it to the entire view
    clipOutPath.reset();
    // This starts as the full view rectangle. With no provider or a non-positive size it stays
    // full, and the draw erases the whole view.
    clipOutPath.addRect(
        0, 0, (1f * getWidth()), (1f * getHeight()), android.graphics.Path.Direction.CW);

    // If the pathProvider instance is not null and the width and height are not zero, then update
    // the clip path.
    if (pathProvider != null && (width > 0 && height > 0)) {
      // Must run before createPath, because ClippedPathProvider.createPath returns the path as
      // last updated.
      pathProvider.updatePath(width, height);
      borderPath.reset();
      // Get the clip path from the pathProvider instance.
      // The clip path is a path object that defines the boundaries of the view.
      borderPath.set(pathProvider.createPath(width, height));
      // Inverse the clip path and the view to get the area outside of the clip path.
      // This is the area that gets masked out.
      clipOutPath.op(borderPath, android.graphics.Path.Op.DIFFERENCE);

      // Set the shadow path.
      // This is only available on API level 21 and above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ViewCompat.getElevation(this) > 0) {
        try {
          // Reinstalls the outline so the shadow follows the new path.
          setOutlineProvider(getOutlineProvider());
        } catch (Exception e) {
          // Ignore the exception
        }
      }
    }
    // Redraw the view
    postInvalidate();
  }

  /**
   * We can't install a background on this view, since the mask won't be drawn correctly. So all
   * the background methods are overridden with empty ones.
   */
  @Override
  public void setBackground(Drawable drawable) {}

  @Override
  public void setBackgroundResource(int resid) {}

  @Override
  public void setBackgroundColor(int color) {}

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // If the size of the view changed then the clipping mask needs to be regenerated
    if (changed) {
      // Only on a bounds change; an unchanged layout keeps the cached mask.
      invalidateMask();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Regenerate the mask after measuring
    invalidateMask();
  }

  /**
   * Draws the mask for the view.
   *
   * @param canvas The canvas to draw on.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // Update mask
    if (dirty) {
      // The mask is rebuilt lazily, sized from the canvas. The postInvalidate inside updateMask
      // causes one more draw, with dirty already false, so it does not loop.
      updateMask(canvas.getWidth(), canvas.getHeight());
      dirty = false;
    }

    // Only draw the border if the width is greater than 0
    if (this.borderWidth > 0) {
      // The border is drawn before the mask, so any stroke outside the path is erased too.
      strokePaint.setStrokeWidth(this.borderWidth);
      canvas.drawPath(borderPath, strokePaint);
    }

    // Draw the mask
    canvas.drawPath(clipOutPath, fillPaint);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ViewOutlineProvider getOutlineProvider() {
    return new ViewOutlineProvider() {
      public void getOutline(View view, Outline outline) {
        if (pathProvider != null && !isInEditMode()) {
          android.graphics.Path shadowConvexPath = pathProvider.getPath();

          if (shadowConvexPath != null) {
            try {
              // Caught because setConvexPath can reject a path that is not convex. The view then
              // keeps its default outline.
              outline.setConvexPath(shadowConvexPath);
            } catch (Exception e) {

            }
          }
        }
      }
    };
  }

  /**
   * The cast holds because the field is private and only ever set to a ClippedPathProvider.
   */
  public void setClipPathCreator(ClippedPathProvider.ClipPathCreator clipPathCreator) {
    ((ClippedPathProvider) pathProvider).setClipPathCreator(clipPathCreator);
    invalidateMask();
  }

  /** Invalidates the cached clip mask and redraws the control */
  public void invalidateMask() {
    // Only marks the mask as stale; the rebuild happens in the next dispatchDraw.
    dirty = true;
    postInvalidate();
  }
}
