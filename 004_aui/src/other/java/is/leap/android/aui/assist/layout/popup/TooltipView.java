/*
 * Builds a small scaled-in popup: a colored container holding a web view, placed so the
 * container's center sits on a chosen point of an anchor rectangle. The constructor runs setUp,
 * which creates the views, tags them, attaches them inactive and sets a default background and
 * height. Later, setSize stores the dimensions that setBounds uses to compute margins, and
 * applyStyle draws stroke, corners and elevation. The width and height fields are shared by
 * setSize and setBounds, so sizing must happen before bounds are applied for the placement to be
 * correct.
 */
package is.leap.android.aui.assist.layout.popup;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.ui.assist.listener.AnimationEndListener;
import is.leap.android.aui.views.widget.AssistWebView;
import is.leap.android.aui.ui.widget.container.AssistContainer;
import is.leap.android.aui.ui.widget.container.StrokedContainer;
import is.leap.android.aui.util.AnimationUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

public class TooltipView extends SameWindowAssist {

  private AssistWebView webView;
  private AssistContainer frame;

  private int width;
  private int height;

  public TooltipView(Activity activity, View anchorView, String position) {
    super(activity, anchorView);
    setUp(activity, position);
  }

  private void showContent() {
    frame.setVisibility(View.VISIBLE);
    webView.setVisibility(View.VISIBLE);
  }

  private void applyDefaults() {
    frame.setAlpha(1.0f);
    frame.setBackgroundColor(Color.parseColor("#109A0D"));
    height = ViewUtils.dpToPx(getContext(), 16.0f);
  }

  public void setUp(Activity activity, String position) {
    // Views must exist before tagging, refreshing and attaching, since each of those steps works
    // on frame or webView.
    initViews(getContext());
    ViewUtils.setViewTag(frame, position);
    setViewTagHolder(webView);
    refreshContainer();
    setActive(false);
    attach();
    // Runs after attach, so the default color and height apply to the already-attached container
    // rather than being overwritten by setup.
    applyDefaults();
  }

  @Override
  public View getContentView() {
    return frame;
  }

  @Override
  public void applyStyle(Style style) {
    super.applyStyle(style);
    // Super's styling still runs for a null style; only this class's stroke, corner and elevation
    // work is skipped.
    if (style == null) return;

    ((StrokedContainer) frame).setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));
    // 4 and 0 are passed as the fallback corner radius and elevation.
    float radius = resolveCornerRadius(style, 4);
    frame.setCornerRadius(radius);
    float elevation = resolveElevation(style, 0);
    // View.setElevation exists only from API 21, so older devices get no shadow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      frame.setElevation(elevation);
    }
  }

  @Override
  public void applyDismissAction(DismissAction dismissAction) {

  }

  // Centers the view on the point of the anchor bounds named by position.
  @Override
  public void setBounds(Rect contentBounds, Rect anchorBounds, String position) {
    super.setBounds(contentBounds, anchorBounds, position);
    // While inactive, the layout params are left untouched.
    if (!active) return;
    FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) frame.getLayoutParams();
    // Width and height come from setSize or applyDefaults; both stay 0 until one has run.
    params.width = width;
    params.height = height;

    // A null position falls back to bottom_center, but an empty or unrecognised string matches no
    // case and keeps the previous margins.
    if (position == null) {
      position = "bottom_center";
    }
    if (StringUtils.isNotNullAndNotEmpty(position)) {
      switch (position) {
        case "center":
          // Halves use integer division, so an odd size rounds down: height 15 shifts up by 7.
          params.topMargin = anchorBounds.centerY() - (height / 2);
          params.leftMargin = anchorBounds.centerX() - (width / 2);
          break;
        case "right_center":
          params.topMargin = anchorBounds.centerY() - (height / 2);
          params.leftMargin = anchorBounds.right - (width / 2);
          break;
        case "left_center":
          params.topMargin = anchorBounds.centerY() - (height / 2);
          params.leftMargin = anchorBounds.left - (width / 2);
          break;
        case "bottom_right":
          params.topMargin = anchorBounds.bottom - (height / 2);
          params.leftMargin = anchorBounds.right - (width / 2);
          break;
        case "bottom_left":
          params.topMargin = anchorBounds.bottom - (height / 2);
          params.leftMargin = anchorBounds.left - (width / 2);
          break;
        case "bottom_center":
        case "bottom":
          // Example: anchor (100,200)-(300,260), width 40, height 16 gives topMargin 260-8=252 and
          // leftMargin 200-20=180.
          params.topMargin = anchorBounds.bottom - (height / 2);
          params.leftMargin = anchorBounds.centerX() - (width / 2);
          break;
        case "left":
        case "top_left":
          params.topMargin = anchorBounds.top - (height / 2);
          params.leftMargin = anchorBounds.left - (width / 2);
          break;
        case "right":
        case "top_right":
          params.topMargin = anchorBounds.top - (height / 2);
          params.leftMargin = anchorBounds.right - (width / 2);
          break;
        case "top_center":
        case "top":
          params.topMargin = anchorBounds.top - (height / 2);
          params.leftMargin = anchorBounds.centerX() - (width / 2);
          break;
      }
    }

    frame.setLayoutParams(params);
  }

  @Override
  public void animateIn(AnimationEndListener listener) {
    // Makes the views visible before scaling from zero, so the growth is seen.
    showContent();
    frame.setScaleX(0f);
    frame.setScaleY(0f);

    AnimationUtils.animate(frame, 0f, 1f, 0f, 1f, 40, null, 0,
        new AnimationEndListener() {
          @Override
          public void onAnimationEnd(Animator animator) {
            // Pins the final scale in case the animation ends short of it.
            frame.setScaleX(1f);
            frame.setScaleY(1f);
            if (listener != null) {
              listener.onAnimationEnd(animator);
            }
          }
        }).start();
  }

  @Override
  public void animateOut(AnimationEndListener listener) {
    // Also makes the views visible, so a hidden tooltip can still animate out.
    showContent();
    frame.setScaleX(1f);
    frame.setScaleY(1f);

    AnimationUtils.animate(frame, 1f, 0f, 1f, 0f, 40, null, 0, new AnimationEndListener() {
      @Override
      public void onAnimationEnd(Animator animator) {
        // Leaves the container collapsed at scale zero after exit, which animateIn expects as its
        // start.
        frame.setScaleX(0f);
        frame.setScaleY(0f);
        if (listener != null) {
          listener.onAnimationEnd(animator);
        }
      }
    }).start();
  }

  @Override
  void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    // Keeps the web view the same size as the container.
    webView.setSize(width, height);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
    // The frame may have no params yet if it has not been added to a parent, so new ones are built
    // from the stored size.
    if (params == null) {
      params = new FrameLayout.LayoutParams(this.width, this.height);
    } else {
      params.width = this.width;
      params.height = this.height;
    }

    frame.setLayoutParams(params);
  }

  public void initViews(Context context) {
    frame = new AssistContainer(context);
    webView = new AssistWebView(context);
    frame.addView(webView);
    FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) webView.getLayoutParams();
    params.gravity = Gravity.CENTER;
    webView.setLayoutParams(params);
  }
}
