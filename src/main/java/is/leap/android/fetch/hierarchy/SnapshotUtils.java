/*
 * Static helpers that describe a View by its identity: its resource id name, the package owning
 * that resource, its Java package and class names, and whether it belongs to React Native. Each
 * helper returns null or false on a null view or a view without an id instead of throwing. Lookup
 * failures inside Resources are swallowed.
 */
package is.leap.android.fetch.hierarchy;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Nullable;

class SnapshotUtils {
    public static final String ANDROID_PKG_NAME = "android";
    private static final String REACT_PACKAGE = "com.facebook.react";

    @Nullable
    public static String fetchId(View view) {
        if (view == null || isIdNotAvailable(view)) {
            return null;
        }
        String id = null;
        try {
            Resources resources = view.getContext().getResources();
            // getResourceName returns the full "package:type/entry" form. Ids with no resource
            // entry, such as ones generated at runtime, throw and are caught, leaving null.
            String resourceName = resources.getResourceName(view.getId());
            id = String.valueOf(resourceName);
        } catch (Exception e) {
        }
        return id;
    }

    private static boolean isIdNotAvailable(View view) {
        return View.NO_ID == view.getId();
    }

    @Nullable
    static String fetchResourcePkgName(View view, String clientPackageName) {
        if (view == null || isIdNotAvailable(view)) {
            return null;
        }
        Resources resources = view.getContext().getResources();
        String resourcePackageName = null;
        try {
            resourcePackageName = resources.getResourcePackageName(view.getId());
            // Only third-party library packages are reported. Ids from the client app or from the
            // "android" framework give null. A null clientPackageName throws inside the try and
            // also gives null.
            if (clientPackageName.equals(resourcePackageName) || ANDROID_PKG_NAME.equals(resourcePackageName)) {
                return null;
            }
        } catch (Exception ignored) {
            return null;
        }
        return resourcePackageName;
    }

    @Nullable
    static String fetchPackageName(View view) {
        if (view == null) {
            return null;
        }
        Package aPackage = view.getClass().getPackage();
        if (aPackage == null) {
            return null;
        }
        return aPackage.getName();
    }

    static String fetchClazzName(View view) {
        if (view == null) {
            return null;
        }
        return view.getClass().getCanonicalName();
    }

    static String getActivityName(Activity activity) {
        if (activity == null) {
            return null;
        }

        return activity.getClass().getCanonicalName();
    }

    static boolean isViewOfTypeReactNative(View view) {
        if (view == null) {
            return false;
        }

        String clazzName = SnapshotUtils.fetchClazzName(view);
        if (clazzName == null) {
            return false;
        }

        // This is a plain substring test on the canonical class name. Anonymous view classes have
        // no canonical name and give false.
        return clazzName.contains(REACT_PACKAGE);
    }
}
