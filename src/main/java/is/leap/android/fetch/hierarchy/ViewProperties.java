/*
 * Static helpers read single properties from Android views for Layout nodes: hint, text, tag,
 * label, content description, background colour or tint, checked state, accessibility importance
 * and on-screen position. The RecyclerView and WebView checks compare canonical class names and
 * walk up the superclass chain, so subclasses match as well. The Flutter check matches exact class
 * names only. canViewHorizontallyScroll answers a question and also writes scrollParentId or
 * isRecyclerView into the Layout passed to it, so its caller must read those fields afterwards.
 */
package is.leap.android.fetch.hierarchy;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import is.leap.android.fetch.hierarchy.model.Layout;
import is.leap.android.fetch.hierarchy.model.RGBA;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ViewProperties {

  /**
   * Matched with contains against canonical names in isViewGroupRecyclerView, for both the support
   * and androidx packages.
   */
  public static final String ANDROID_SUPPORT_RECYCLERVIEW = "android.support.v7.widget.RecyclerView";
  public static final String ANDROIDX_RECYCLERVIEW = "androidx.recyclerview.widget.RecyclerView";
  public static final String ANDROIDX_RECYCLERVIEW_LAYOUT_MANAGER = "androidx.recyclerview.widget.RecyclerView.LayoutManager";
  public static final String ANDROID_SUPPORT_RECYCLERVIEW_LAYOUT_MANAGER = "android.support.v7.widget.RecyclerView.LayoutManager";
  private static final String WEBVIEW_CLASS_NAME = "android.webkit.WebView";

  /**
   * Exact name match, so a subclass of either FlutterView is not recognised, unlike the superclass
   * walk in isWebView.
   */
  private static final List<String> FLUTTER_VIEW_CLASS_NAMES = Arrays.asList(
      "io.flutter.embedding.android.FlutterView",
      "io.flutter.view.FlutterView"
  );

  static String getHint(View view) {
    if (view instanceof TextView) {
      if (((TextView) view).getHint() == null) {
        return null;
      } else {
        return ((TextView) view).getHint().toString();
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the colour filter's toString text, not a colour value; it is null with no view, no
   * background or no filter.
   */
  static String getTint(View view) {
    if (view != null) {
      if (view.getBackground() == null) {
        return null;
      } else if (view.getBackground().getColorFilter() == null) {
        return null;
      } else {
        return view.getBackground().getColorFilter().toString();
      }
    } else {
      return null;
    }
  }

  static boolean isChecked(View view) {
    if (view instanceof CompoundButton) {
      return ((CompoundButton) view).isChecked();
    } else {
      return false;
    }
  }

  /**
   * Only a ColorDrawable yields a colour, and any other drawable gives null. Example: 0x80FF0000
   * becomes RGBA(255, 0, 0, 128).
   */
  static RGBA fetchBGColor(View view) {
    RGBA bgColor = null;
    final Drawable drawable = view.getBackground();
    if (drawable == null) {
      return null;
    }
    if (drawable instanceof ColorDrawable) {
      final int color = ((ColorDrawable) drawable).getColor();
      bgColor = new RGBA(
          Color.red(color),
          Color.green(color),
          Color.blue(color),
          Color.alpha(color)
      );
    }
    return bgColor;
  }

  /**
   * Returns the id of the view this one labels, as decimal text, or null when none is set.
   */
  static String fetchLabel(View view) {
    if (view.getLabelFor() != View.NO_ID) {
      return String.valueOf(view.getLabelFor());
    } else {
      return null;
    }
  }

  static String fetchText(View view) {
    if (view instanceof TextView) {
      // String.valueOf turns a null text into the string "null" rather than null.
      return String.valueOf(((TextView) view).getText());
    } else {
      return null;
    }
  }

  /**
   * Only String tags are returned; a tag of any other type gives null.
   */
  static String fetchTag(View view) {
    Object tag = view.getTag();
    String tagText = null;

    if (tag == null) {
      return null;
    }
    try {
      if (!(tag instanceof String)) {
        return null;
      }
      tagText = tag.toString();
    } catch (Exception ex) {
      return null;
    }
    return tagText;
  }

  static String getContentDescription(View view) {
    if (view == null)
      return null;

    CharSequence contentDescription = view.getContentDescription();

    return contentDescription == null ? null : String.valueOf(contentDescription).trim();
  }

  /**
   * Checked in this order: with nested scrolling enabled, the group's own id is used; inside a
   * ScrollView whose first child is itself a ScrollView, that child's id is used; otherwise the
   * group's own id.
   */
  static String getScrollParentId(final ViewGroup v) {
    if (v.isNestedScrollingEnabled()) {
      return SnapshotUtils.fetchId(v);
    }

    if (v.getParent() instanceof ScrollView) {
      if (v.getChildAt(0) instanceof ScrollView)
        return SnapshotUtils.fetchId(v.getChildAt(0));
      return SnapshotUtils.fetchId(v);
    }

    return SnapshotUtils.fetchId(v);
  }

  static boolean getIsEditText(View view) {
    return view instanceof EditText;
  }

  static boolean isTextView(final View view) {
    return view instanceof TextView;
  }

  public static boolean isFlutterView(Class<?> viewClass) {
    String className = viewClass.getName();
    return FLUTTER_VIEW_CLASS_NAMES.contains(className);
  }

  static boolean isImageView(final View view) {
    return view instanceof ImageView;
  }

  /**
   * Recurses up superclasses until a name matches or the chain ends at null. A class without a
   * canonical name, such as an anonymous subclass, returns false without its superclasses being
   * checked.
   */
  static boolean isViewGroupRecyclerView(final Class viewGroupClass) {
    if (viewGroupClass == null)
      return false;

    String canonicalName = viewGroupClass.getCanonicalName();
    if (canonicalName == null)
      return false;

    if (canonicalName.contains(ANDROID_SUPPORT_RECYCLERVIEW) || canonicalName.contains(ANDROIDX_RECYCLERVIEW)) {
      return true;
    } else {
      return isViewGroupRecyclerView(viewGroupClass.getSuperclass());
    }
  }

  static boolean isWebView(final Class viewGroupClass) {
    if (viewGroupClass == null)
      return false;

    String canonicalName = viewGroupClass.getCanonicalName();
    if (canonicalName == null)
      return false;

    if (canonicalName.contains(WEBVIEW_CLASS_NAME)) {
      return true;
    } else {
      return isWebView(viewGroupClass.getSuperclass());
    }
  }

  /**
   * A HorizontalScrollView always counts. A GridView counts if it can scroll left (-1) or right
   * (1) right now. A RecyclerView asks its layout manager through reflection, and a null manager
   * gives false. A reflection failure returns false and marks the layout as a RecyclerView.
   */
  static boolean canViewHorizontallyScroll(ViewGroup viewGroup, String viewClass, Layout layout) {
    boolean isHorizontalScrollView = false;
    if (viewGroup instanceof HorizontalScrollView) {

      if (viewGroup.getParent() instanceof ScrollView) {
        layout.scrollParentId = SnapshotUtils.fetchId(viewGroup);
      }

      isHorizontalScrollView = true;
    } else if (viewGroup instanceof GridView) {
      isHorizontalScrollView = (((GridView) viewGroup).canScrollHorizontally(-1) ||
          ((GridView) viewGroup).canScrollHorizontally(1));
    } else if (isViewGroupRecyclerView(viewGroup.getClass())) {
      try {
        Object layoutManager = viewGroup.getClass().getMethod("getLayoutManager").invoke(viewGroup);
        if (layoutManager == null) return false;
        Method canScrollMethod = layoutManager.getClass().getMethod("canScrollHorizontally");
        canScrollMethod.setAccessible(true);
        Object canScroll = canScrollMethod.invoke(layoutManager);
        // The reflected result goes through String.valueOf, so only a value whose text is "true"
        // yields true.
        isHorizontalScrollView = Boolean.parseBoolean(String.valueOf(canScroll));
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
        layout.isRecyclerView = true;
      }
    }
    return isHorizontalScrollView;
  }

  /**
   * Any value outside the three named constants falls through to "auto".
   */
  static String getImportantForAccessibilityStr(View view) {
    int importantForAccessibility = ViewCompat.getImportantForAccessibility(view);
    switch (importantForAccessibility) {
      case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES:
        return "yes";
      case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS:
        return "noHideDescendants";
      case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO:
        return "no";
      case ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO:
      default:
        return "auto";
    }
  }

  /**
   * Returns [x, y] in window coordinates for the immersive root case and in screen coordinates
   * otherwise.
   */
  public static int[] getViewLocation(View view, boolean isImmersiveAndRequestedRoot) {
    int[] points = new int[2];
    if (isImmersiveAndRequestedRoot) {
      view.getLocationInWindow(points);
    } else {
      view.getLocationOnScreen(points);
    }
    return points;
  }
}
