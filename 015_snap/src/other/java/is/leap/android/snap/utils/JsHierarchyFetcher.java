/*
 * Pulls a DOM snapshot out of one WebView during a hierarchy capture. It runs on the main looper.
 * run reads the WebView's position on screen, puts the device screen size and that offset into an
 * in-page script, and evaluates it. The script returns the document tree as JSON text. When the
 * result arrives, the callback restores the JavaScript setting and passes the value to
 * JsResultHandler, which stores it on the ViewLayout node held here and may fire the capture's
 * completion callback.
 */
package is.leap.android.snap.utils;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.snap.managers.MasterManager;
import is.leap.android.snap.model.capture.ViewHierarchy;
import is.leap.android.snap.model.capture.ViewLayout;

/**
 * JsResultHandler reads all four fields later: layoutInfo receives the JSON, and finishListener
 * and hierarchy are used once no WebView result is pending.
 */
final class JsHierarchyFetcher implements Runnable {
    final WebView webView;
    final ViewLayout layoutInfo;
    final MasterManager.HierarchyCallback finishListener;
    final ViewHierarchy hierarchy;

    JsHierarchyFetcher(WebView view, ViewLayout viewInfo, MasterManager.HierarchyCallback finishListener, ViewHierarchy hierarchy) {
        this.webView = view;
        this.layoutInfo = viewInfo;
        this.finishListener = finishListener;
        this.hierarchy = hierarchy;
    }

    @Override
    public void run() {
        // This turns on JavaScript for the host page's WebView as well, and its previous setting
        // is restored once the result arrives.
        final boolean jsWasEnabled = webView.getSettings().getJavaScriptEnabled();
        webView.getSettings().setJavaScriptEnabled(true);
        int coordinates[] = new int[2];
        // The WebView's top-left corner in screen pixels becomes the script's left and top margin,
        // so page coordinates land in the same screen space as native view bounds.
        webView.getLocationOnScreen(coordinates);
        int leftWebViewMargin = coordinates[0];
        int topWebViewMargin = coordinates[1];
        // The script walks the DOM depth-first from the html element. Each node gets a random id
        // in UUID form, its lower-cased tag, every attribute as a property, its first client rect,
        // innerText and value. Rect edges are scaled by device pixels over screen.height or
        // screen.width and then shifted by the margins; for example, top 100 with
        // totalScreenHeight 2340 and screen.height 780 gives 300 plus topMargin. Children are
        // visited only when a rect exists, so an element without one is kept but without its
        // subtree.
        String script = "" +
                "(function (totalScreenHeight, totalScreenWidth, topMargin=0, leftMargin=0) {\n" +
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
                "            var viewportWidth = screen.width;\n" +
                "            var viewportHeight = screen.height;\n" +
                "            node.bounds = root.getClientRects()[0];\n" +
                "            if(node.bounds!==undefined){\n" +
                "               node.normalised_bounds = {};\n" +
                "               node.normalised_bounds.top = (node.bounds.top*totalScreenHeight)/viewportHeight + topMargin;\n" +
                "               node.normalised_bounds.bottom = (node.bounds.bottom*totalScreenHeight)/viewportHeight + topMargin;\n" +
                "               node.normalised_bounds.left = (node.bounds.left*totalScreenWidth)/viewportWidth + leftMargin;\n" +
                "               node.normalised_bounds.right = (node.bounds.right*totalScreenWidth)/viewportWidth + leftMargin;\n" +
                "            }\n" +
                "            node.innerText = root.innerText;\n" +
                "            node.value = root.value;\n" +
                "            node.children = [];\n" +
                "            var childs = root.children.length;\n" +
                "            if(node.bounds!==undefined){\n" +
                "               for(var child=0;child<childs;child++){\n" +
                "                    node.children.push(acmeFetchClientHierarchy(root.children[child]));\n" +
                "               }\n" +
                "           }\n" +
                "        }\n" +
                "        return node\n" +
                "    }\n" +
                "    var layout = acmeFetchClientHierarchy(document.getElementsByTagName('html')[0])\n" +
                "    return JSON.stringify(layout)\n" +
                "}(${totalScreenHeight},${totalScreenWidth},${topMargin},${leftMargin}));";

        // Each placeholder is replaced with a plain decimal integer, so the call at the end of the
        // script receives numeric arguments.
        script = script.replace("${totalScreenHeight}",SystemUtils.getCurrentScreenHeight()+"").replace("${totalScreenWidth}",SystemUtils.getCurrentScreenWidth()+"").replace("${topMargin}", topWebViewMargin +"").replace("${leftMargin}", leftWebViewMargin +"");

        // The handler is built before evaluation so the callback, which fires later on the main
        // thread, can reach this fetcher's fields.
        final JsResultHandler resultHandler = new JsResultHandler(this);
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The setting is turned back off before parsing, and only when JavaScript was off
                // before run enabled it.
                if (!jsWasEnabled) webView.getSettings().setJavaScriptEnabled(false);
                resultHandler.onReceiveValue(value);
            }
        });
    }
}
