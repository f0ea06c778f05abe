/*
 * Runs on the main thread to pull a WebView's DOM into the hierarchy. It builds a JavaScript
 * snippet that walks the page from the html element, fills in the WebView's scale and screen
 * offset, and evaluates it. The JSON string the page returns goes, together with this task, to a
 * JsResultCallback. That callback stores it on the task's LayoutNode and may complete the whole
 * capture through the task's listener and hierarchy. JavaScript is switched on only for the
 * evaluation and put back afterwards.
 */
package is.leap.android.creator.utils;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.managers.MasterManager;
import is.leap.android.creator.model.hierarchy.Hierarchy;
import is.leap.android.creator.model.hierarchy.LayoutNode;

/**
 * Holds everything the asynchronous result handler needs: the node to fill, the listener to notify
 * and the hierarchy to deliver.
 */
final class EvaluateTask implements Runnable {
    final WebView webView;
    final LayoutNode layoutInfo;
    final MasterManager.ResultListener finishListener;
    final Hierarchy hierarchy;


    EvaluateTask(WebView currentWebView, LayoutNode layoutInfo, MasterManager.ResultListener finishListener, Hierarchy hierarchy) {
        this.webView = currentWebView;
        this.layoutInfo = layoutInfo;
        this.finishListener = finishListener;
        this.hierarchy = hierarchy;
    }

    @Override
    public void run() {
        // Turns on JavaScript for the WebView; evaluateJavascript needs it to run the script. Its
        // previous setting is restored once the result arrives.
        final boolean jsWasEnabled = webView.getSettings().getJavaScriptEnabled();
        webView.getSettings().setJavaScriptEnabled(true);
        // The WebView's top-left corner on screen becomes the script's margins, so page
        // coordinates are shifted into the same screen space as the native views' bounds.
        int[] location = new int[2];
        webView.getLocationOnScreen(location);

        int webViewLocationX = location[0];
        int webViewLocationY = location[1];

        // For each element the script records a random id, the tag, every attribute, the first
        // client rect, innerText and value, then recurses into the children. normalised_bounds
        // scale the rect by webViewScale and add the margins: with scale 2.75, a WebView top of
        // 210 and an element top of 10 it gives 10 * 2.75 + 210 = 237.5.
        String script = "(function (webViewScale, topMargin=0, leftMargin=0) {\n" +
                "    var acmeFetchClientHierarchy = function(root){\n" +
                "        var node = {};\n" +
                "        if(root!==undefined){\n" +
                "            node.uuid = 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function(c) {\n" +
                "                var dt = new Date().getTime();\n" +
                "                var r = (dt + Math.random()*16)%16 | 0;\n" +
                "                dt = Math.floor(dt/16);\n" +
                "                return (c=='x' ? r :(r&0x3|0x8)).toString(16);\n" +
                "            });\n" +
                "            node.tag = root.tagName.toLowerCase();\n" +
                "            var attributeNames = root.getAttributeNames();\n" +
                "            for(var i=0; i<attributeNames.length; i++){\n" +
                "                node[attributeNames[i]] = root.getAttribute(attributeNames[i]);\n" +
                "            }\n" +
                "            node.bounds = root.getClientRects()[0];\n" +
                "            if(node.bounds!==undefined){\n" +
                "               node.normalised_bounds = {};\n" +
                "               node.normalised_bounds.top = (node.bounds.top*webViewScale) + topMargin;\n" +
                "               node.normalised_bounds.bottom = (node.bounds.bottom*webViewScale) + topMargin;\n" +
                "               node.normalised_bounds.left = (node.bounds.left*webViewScale) + leftMargin;\n" +
                "               node.normalised_bounds.right = (node.bounds.right*webViewScale) + leftMargin;\n" +
                "            }\n" +
                "            node.innerText = root.innerText;\n" +
                "            node.value = root.value;\n" +
                "            node.children = [];\n" +
                "            var childs = root.children.length;\n" +
                "            for(var child=0;child<childs;child++){\n" +
                "                 node.children.push(acmeFetchClientHierarchy(root.children[child]));\n" +
                "            }\n" +
                "        }\n" +
                "        return node\n" +
                "    }\n" +
                "    var layout = acmeFetchClientHierarchy(document.getElementsByTagName('html')[0])\n" +
                "    return JSON.stringify(layout)\n" +
                "}(${webViewScale},${topMargin},${leftMargin}));";

        // The three placeholders are replaced by plain number text, so the values reach the
        // immediately invoked function as JavaScript numeric arguments.
        script = script.replace("${webViewScale}", AppConfig.webViewScale + "")
                .replace("${topMargin}", webViewLocationY + "")
                .replace("${leftMargin}", webViewLocationX + "");

        final JsResultCallback resultCallback = new JsResultCallback(this);
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Restores the JavaScript setting first, then passes the raw value on for parsing
                // and possible completion of the capture.
                if (!jsWasEnabled) webView.getSettings().setJavaScriptEnabled(false);
                resultCallback.onReceiveValue(value);
            }
        });
    }
}
