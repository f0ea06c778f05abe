/*
 * Locates a WebView in an activity's view tree using configured identifiers, each tied to an
 * activity class name.
 */
package is.leap.android.core;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

public class WebViewFinder {

    public static WebView findWebView(String packageName, Activity activity, View decorView, Resources resources, List<ActivityIdParams> webViewIdList) {
        if (decorView == null || webViewIdList == null || webViewIdList.isEmpty()) return null;

        // Only entries for this activity's canonical class name are tried, in list order; a match
        // that is not a WebView is skipped and the next entry is tried.
        for (ActivityIdParams idParamsItem : webViewIdList) {
            if (!idParamsItem.activityName.equals(activity.getClass().getCanonicalName())) {
                continue;
            }
            View webView = findViewByIdentifier(decorView, resources, packageName,idParamsItem);
            if (webView instanceof WebView) {
                return (WebView) webView;
            }
        }
        return null;
    }

    public static View findViewByIdentifier(View decorView, Resources resources, String packageName, ActivityIdParams idParams) {
        if (idParams == null) return null;

        String key = idParams.key;

        // The "className" search runs even with a null decorView, while the other keys need one.
        // "AR_ID" looks the id up in the "android" package instead of the app's, so framework ids
        // resolve. Unknown keys return null.
        if ("className".equals(key)) {
            return ViewFinder.findViewByClassName(decorView, idParams.className);
        }

        if (decorView == null) return null;
        String id = idParams.rId;
        if ("AR_ID".equals(key)) {
            id = idParams.arId;
            packageName = "android";
        }

        switch (key) {
            case "TAG":
                return decorView.findViewWithTag(idParams.tag);
            case "R_ID":
            case "AR_ID":
                return decorView.findViewById(resources.getIdentifier(id, "id", packageName));
            default:
                return null;
        }
    }
}
