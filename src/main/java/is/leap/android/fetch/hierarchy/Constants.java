/*
 * Holds a JavaScript snippet that serialises a web page's element tree into a JSON string. The
 * caller replaces the three ${...} placeholders with the WebView scale and its screen position
 * before evaluating it.
 */
package is.leap.android.fetch.hierarchy;

class Constants {
    /**
     * The snippet walks down recursively from the html element. Each node gets a random hex uuid,
     * a lowercase tag, every attribute, and its first client rect. That rect is multiplied by the
     * scale and shifted by the margins: with scale 2 and topMargin 100, a top of 50 becomes 200.
     * script, style and head nodes keep only their uuid and tag and are not walked further. Every
     * node except html also records innerText. Every node records its value and its children.
     */
    public static final String JS_HIERARCHY = "(function (webViewScale, topMargin=0, leftMargin=0) {\n" +
            "    var jinyFetchClientHierarchy = function(root){\n" +
            "        var node = {};\n" +
            "        if(root!==undefined){\n" +
            "            node.uuid = 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function(c) {\n" +
            "                var dt = new Date().getTime();\n" +
            "                var r = (dt + Math.random()*16)%16 | 0;\n" +
            "                dt = Math.floor(dt/16);\n" +
            "                return (c=='x' ? r :(r&0x3|0x8)).toString(16);\n" +
            "            });\n" +
            "            node.tag = root.tagName.toLowerCase();\n" +
            "            if(node.tag === 'script' || node.tag === 'style' || node.tag === 'head')\n" +
            "            return node;\n" +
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
            "            if(node.tag !== 'html')\n" +
            "            node.innerText = root.innerText;\n" +
            "            node.value = root.value;\n" +
            "            node.children = [];\n" +
            "            var childs = root.children.length;\n" +
            "            for(var child=0;child<childs;child++){\n" +
            "                 node.children.push(jinyFetchClientHierarchy(root.children[child]));\n" +
            "            }\n" +
            "        }\n" +
            "        return node\n" +
            "    }\n" +
            "    var layout = jinyFetchClientHierarchy(document.getElementsByTagName('html')[0])\n" +
            "    return JSON.stringify(layout)\n" +
            "}(${webViewScale},${topMargin},${leftMargin}));";
}
