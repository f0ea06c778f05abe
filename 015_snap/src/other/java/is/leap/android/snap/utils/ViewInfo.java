/*
 * Static helpers that describe a view: its resource entry name, the Java package and canonical
 * class of its type, and the class of the SDK's current activity. The view helpers return an empty
 * string for a null view.
 */
package is.leap.android.snap.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import is.leap.android.snap.LeapSnapSDKInternal;

public class ViewInfo {

    public static String getResourceName(View layoutView) {
        String resName = "";
        if (layoutView != null) {
            Resources res = layoutView.getContext().getResources();
            try {
                // -1 is View.NO_ID. getResourceName throws for ids that have no resource entry;
                // the catch leaves the result empty.
                if (-1 != layoutView.getId()) {
                    resName = res.getResourceName(layoutView.getId());
                }
            } catch (Exception e) {
                // Nothing to do
            }
        }

        return String.valueOf(resName);
    }

    public static String getPackageName(View layoutView) {
        String retVal = "";
        if (layoutView != null) {
            Package pkg = layoutView.getClass().getPackage();
            if (pkg != null) {
                retVal = pkg.getName();
            }
        }

        return retVal;
    }

    public static String getClassName(View layoutView) {
        String retVal = "";
        if (layoutView != null) {
            // getCanonicalName is null for anonymous and local classes, so the result can be null
            // for such views.
            retVal = layoutView.getClass().getCanonicalName();
        }
        return retVal;
    }

    public static String getCurrentActivityName() {
        Activity activity = LeapSnapSDKInternal.getCurrentActivity();
        // Null when no activity is tracked, including between a pause and the next resume; throws
        // if the SDK was never initialised.
        return (activity == null) ? null : activity.getClass().getCanonicalName();
    }


}
