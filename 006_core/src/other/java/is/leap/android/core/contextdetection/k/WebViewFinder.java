/*
 * Finds a WebView on the current screen from configured criteria. It uses the first criterion
 * whose activity name equals the current activity's canonical class name and whose lookup, by
 * class name, resource id or tag, returns a WebView.
 */
package is.leap.android.core.contextdetection.k;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.WebViewCriteria;

import java.util.List;

/**
 * Pure static utility class.
 */
public class WebViewFinder {

    public static WebView findWebView(
                    String appPackage,
                    Activity currActivity, View root,
                    Resources resources,
                    List<WebViewCriteria> webViewCriteriaList){
        if(root == null || webViewCriteriaList == null || webViewCriteriaList.isEmpty()) return null;

        for(WebViewCriteria eachWebViewCriteria : webViewCriteriaList){

            String criteriaActivityName = eachWebViewCriteria.activityName;
            String activityName = currActivity.getClass().getCanonicalName();

            // Criteria for other activities are skipped, and a lookup that finds a non-WebView
            // moves on to the next criterion.
            if(criteriaActivityName.equals(activityName)){
                View webView = findViewFor(root, resources, appPackage, eachWebViewCriteria);
                if(webView instanceof WebView) {
                    return (WebView) webView;
                }
            }
        }

        return null;
    }


    /**
     * "className" searches visible descendants through ViewFinder.findByClassName. R_ID and AR_ID
     * resolve the id name, AR_ID in the "android" package, and TAG uses findViewWithTag. Other
     * types give null.
     */
    private static View findViewFor(View root, Resources resources, String appPackage, WebViewCriteria webViewCriteria) {
        String matchType = webViewCriteria.matchType;

        if("className".equals(matchType)) {
            return ViewFinder.findByClassName(root, webViewCriteria.className);
        }

        String rId = webViewCriteria.rId;
        if("AR_ID".equals(matchType)) {
            rId = webViewCriteria.arId;
            appPackage = "android";
        }

        switch (matchType){
            case "R_ID":
            case "AR_ID":{
                int resId = resources.getIdentifier(rId, "id", appPackage);
                return root.findViewById(resId);
            }
            case "TAG":{
                return root.findViewWithTag(webViewCriteria.tag);
            }
        }
        return null;
    }
}
