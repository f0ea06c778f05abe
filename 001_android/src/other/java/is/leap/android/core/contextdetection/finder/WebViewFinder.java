/*
 * Finds a WebView in the current activity's view tree using configured WebViewInfo entries.
 * findWebViewInRoot keeps only entries whose activityName equals the activity's canonical class
 * name, and getView looks each one up by class name, tag or resource id. The first match that is a
 * WebView is returned, otherwise null.
 */
package is.leap.android.core.contextdetection.finder;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.WebViewInfo;

import java.util.List;

public class WebViewFinder {
    public static WebView findWebViewInRoot(String packageName, Activity currentActivity, View rootView,
        Resources res, List<WebViewInfo> webViewInfoList) {
        if (rootView == null || webViewInfoList == null ||
            webViewInfoList.isEmpty()) {
            return null;
        }

        for (WebViewInfo webviewInfo : webViewInfoList) {
            // currentActivity and each activityName must be non-null once the list is non-empty.
            if (!webviewInfo.activityName.equals(currentActivity.getClass().getCanonicalName())) {
                continue;
            }

            View matchingView = getView(rootView, res, packageName, webviewInfo);
            // A match that is not a WebView is skipped and later entries are still tried.
            if (matchingView instanceof WebView) {
                return (WebView) matchingView;
            }
        }

        return null;
    }

    private static View getView(View view, Resources res, String packageName,
        WebViewInfo webviewInfo) {
        if (webviewInfo == null) {
            return null;
        }

        final String searchType = webviewInfo.searchType;

        if ("className".equals(searchType)) {
            // The class-name search runs before the null check on view, so view is passed as
            // given.
            return NativeViewFinder.findViewWithClassName(view, webviewInfo.className);
        }

        if (view == null) {
            return null;
        }

        String rID = webviewInfo.rID;
        // Android framework ids are resolved against the "android" package
        if ("AR_ID".equals(searchType)) {
            rID = webviewInfo.arID;
            packageName = "android";
        }

        // searchType must be non-null here, because switching on a null string throws
        // NullPointerException.
        switch (searchType) {
            case "TAG":
                return view.findViewWithTag(webviewInfo.tag);
            case "R_ID":
            case "AR_ID":
                // getIdentifier returns 0 when no id with this name exists in the package.
                int viewID = res.getIdentifier(rID, "id", packageName);
                return view.findViewById(viewID);
            default:
                return null;
        }
    }
}
