/*
 * Static helpers that describe a View by its resource id name, the package of that id's resource,
 * its Java package and its class name, and report the current activity's name and screen size.
 * Missing data yields an empty string, null or 0 rather than an exception. The screen and activity
 * helpers read the current activity from LeapCreatorInternal, so they return 0 or null when none
 * is set.
 */
package is.leap.android.creator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import is.leap.android.creator.LeapCreatorInternal;

public class SnapshotUtils {
  public static final String ANDROID_PKG_NAME = "android";
  private static final String NOT_AVAILABLE = "";
  private static final String REACT_PACKAGE  = "com.facebook.react";

  /**
   * The result is never null. It is the full resource name, in Android's "package:type/entry"
   * form, when the id resolves.
   */
  public static String fetchId(View view) {
    String id = NOT_AVAILABLE;
    if (view != null) {
      final Resources res = view.getContext().getResources();
      try {
        // NO_ID means the view has no id. A failed lookup also leaves the empty string.
        id = (View.NO_ID == view.getId() ? NOT_AVAILABLE : res.getResourceName(view.getId()));
      } catch (final Exception ex) {
        // ignore
      }
    }
    return String.valueOf(id);
  }

  /**
   * Returns the package of the view's id resource only when it is neither the app's package nor
   * the framework's. It returns null when there is no view, no id, a matching package or a failed
   * lookup.
   */
  public static String fetchResourcePkgName(final View view, String appPkgName) {
    if (view == null) {
      return null;
    }
    if (View.NO_ID == view.getId()) {
      return null;
    }
    final Resources res = view.getContext().getResources();
    try {
      String resourcePkgName = res.getResourcePackageName(view.getId());
      if (appPkgName.equals(resourcePkgName) || "android".equals(resourcePkgName)) {
        resourcePkgName = null;
      }
      return resourcePkgName;
    } catch (final Exception ex) {
      return null;
    }
  }

  /**
   * getPackage can be null for classes with no package info, which leaves the empty string.
   */
  public static String fetchPackageName(View view) {
    String packageName = NOT_AVAILABLE;
    if (view != null) {
      Package pkg = view.getClass().getPackage();
      if (pkg != null) {
        packageName = pkg.getName();
      }
    }
    return packageName;
  }

  /**
   * getCanonicalName returns null for anonymous and local classes, so callers must handle null.
   */
  public static String fetchClazzName(View view) {
    String clazzName = NOT_AVAILABLE;
    if (view != null) {
      clazzName = view.getClass().getCanonicalName();
    }
    return clazzName;
  }

  /**
   * The result is always portrait-shaped. For example, available 1920x1000 with real height 1080
   * gives dif 80, so x = 1080 and y = 1840.
   */
  private static Point fetchScreenSize(Context context) {
    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    final Point screenSize = new Point();
    if (wm == null) {
      return screenSize;
    }

    final Display display = wm.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    DisplayMetrics realMetrics  = new DisplayMetrics();
    display.getRealMetrics(realMetrics);
    screenSize.x = metrics.widthPixels;
    screenSize.y = metrics.heightPixels;

    boolean portrait = (screenSize.x < screenSize.y);

    if (!portrait) {
      // in landscape, report portrait dimensions, moving the real/available height difference to the other axis
      int realHeight = realMetrics.heightPixels;
      int dif = (realHeight - screenSize.y);
      //swap X and Y
      int tmp = screenSize.x;
      screenSize.x = screenSize.y + dif;
      screenSize.y = tmp - dif;
    }
    return screenSize;
  }

  /**
   * Returns 0 when no activity is current.
   */
  public static int getScreenWidth() {
    final Context context = LeapCreatorInternal.getCurrentActivity();
    if (context == null) {
      return 0;
    }
    return fetchScreenSize(context).x;
  }

  public static int getScreenHeight() {
    final Context context = LeapCreatorInternal.getCurrentActivity();
    if (context == null) {
      return 0;
    }
    return fetchScreenSize(context).y;
  }

  public static String getActivityName() {
    final Activity activity = LeapCreatorInternal.getCurrentActivity();
    if (activity == null) {
      return null;
    }
    return activity.getClass().getCanonicalName();
  }

  /**
   * This is a substring match on the canonical name, so any class under the React package counts.
   */
  public static boolean isViewOfTypeReactNative(View view) {
    if (view == null) {
      return false;
    }
    String clazzName = SnapshotUtils.fetchClazzName(view);
    if (clazzName == null) {
      return false;
    }
    return clazzName.contains(REACT_PACKAGE);
  }


}
