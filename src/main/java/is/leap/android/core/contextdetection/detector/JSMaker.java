package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;

import is.leap.android.core.JsonUtils;
import is.leap.android.core.WebElementSpec;
import is.leap.android.core.data.LeapCoreCache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for creating Js scripts for the views currently in scope
 */
public class JSMaker {
    /**
     * Creates a jsFunction which can be used to identify detectedIds
     * in web page.
     *
     * @param webIds The web ids to be checked
     * @return null if args arn't valid.
     */
    public static String buildMatchedIdsScript(Set<String> webIds) {
        // Returns null instead of a function with no checks. Null, empty and uncached ids are
        // skipped below, so the function may still end up with no checks.
        if (webIds == null || webIds.isEmpty()) return null;
        StringBuilder script = new StringBuilder();

        // For id "a" whose spec tagName is "b", the text is "javascript:getMatchedIds =
        // function(){var d={};var
        // ids=[];if(document.querySelector('b')&&…){ids.push("a")}d.ids=ids;return d;}". It
        // returns an object of the form {"ids":[…]}.
        script.append("javascript:getMatchedIds")
                .append(" = function(){");

        script.append("var d={};");
        script.append("var ids").append("=[];");

        for (String webId : webIds) {
            if (webId == null || webId.isEmpty()) continue;
            WebElementSpec webElementSpec = LeapCoreCache.webIdentifierMap.get(webId);
            // Ids with no cached spec get no check, so they are never reported as matched.
            if (webElementSpec == null) continue;

            // These appends must stay in this order to produce "if(<checks>){ids.push("id")}" with
            // balanced parentheses.
            appendIfPrefix(script);

            appendVisibilityChecks(script, webElementSpec);

            script.append(")");
            script.append("{").append("ids").append(".push(").append("\"").append(webId).append("\"").append(")").append("}");
        }

        script.append("d.").append("ids").append("=").append("ids;");

        script.append("return d");
        script.append(";");
        script.append("}");

        return script.toString();
    }

    public static void appendIfPrefix(StringBuilder jsFunction) {
        jsFunction.append("if(");
    }

    /**
     * Builds an && chain: the element lookup, then first client rect width > 0 and height > 0,
     * then optional content equality checks. Short-circuiting means later terms run only once the
     * lookup yields an element.
     */
    public static void appendVisibilityChecks(StringBuilder jsFunction, WebElementSpec leapWebElementSpec) {
        // Append base selector.
        final StringBuilder selector = buildSelector(leapWebElementSpec);
        jsFunction.append(selector);

        final String width = "width";
        final String height = "height";

        // Rectangle Width.
        jsFunction.append("&&").append(selector)
                .append(".")
                .append("getClientRects()")
                .append("[0]")
                .append(".")
                .append(width)
                .append(" > 0");

        // Rectangle Height
        jsFunction.append("&&").append(selector)
                .append(".")
                .append("getClientRects()")
                .append("[0]")
                .append(".")
                .append(height)
                .append(" > 0");

        // If the localized inner HTML is empty, buildInnerHtmlCheck returns "" and this term
        // becomes the bare selector, which only tests that the element exists. The same holds for
        // inner text and value below.
        if (leapWebElementSpec.hasInnerHtml()) { // Checking for innerHtml.
            jsFunction.append("&&");
            jsFunction.append(selector).append(buildInnerHtmlCheck(leapWebElementSpec));
        }

        if (leapWebElementSpec.hasInnerText()) { // Checking for innerText.
            jsFunction.append("&&");
            jsFunction.append(selector).append(buildInnerTextCheck(leapWebElementSpec));
        }

        if (leapWebElementSpec.hasValue()) { // Checking for value.
            jsFunction.append("&&");
            jsFunction.append(selector).append(buildValueCheck(leapWebElementSpec));
        }
    }

    /**
     * Creates a JS function that clicks, focuses or reads the bounds of the web element
     * identified by the given web identifier.
     *
     * @param webIdentifier The identifier of the View currently on scope to build the script for.
     * @param jsFunction    The function in JS to execute.
     * @return null if args arn't valid.
     */
    public static String getScript(String webIdentifier, String jsFunction) {
        if (webIdentifier == null || webIdentifier.isEmpty()) return null;
        WebElementSpec webElementSpec = LeapCoreCache.webIdentifierMap.get(webIdentifier);
        if (webElementSpec == null) return null;
        // Null means no script can be built, so callers get no half-formed function.
        if (webElementSpec.tagName == null || webElementSpec.tagName.isEmpty()) return null;

        StringBuilder jsBuilder = new StringBuilder();

        // jsFunction both names the defined function and picks its body. An unknown name yields an
        // empty "name = function(){}".
        jsBuilder.append(jsFunction).append(" = function(){");

        switch (jsFunction) {
            case "javascript:click":
                final StringBuilder finalSelector = buildSelector(webElementSpec);
                jsBuilder.append(finalSelector)
                        .append(".")
                        .append("click()")
                        .append(";");

                // The click returns an object so the evaluation yields a usable value. Focus
                // returns nothing, so its evaluation is discarded by isValidValue.
                jsBuilder.append("return {")
                        .append("\"click_performed\":true")
                        .append("};");
                break;
            case "javascript:focus":
                final StringBuilder finalSelectorForFocus = buildSelector(webElementSpec);
                jsBuilder.append(finalSelectorForFocus)
                        .append(".")
                        .append("focus()")
                        .append(";");
                break;
            // Top, left, right and bottom come from the element's first client rect. Width and
            // height are the screen's size, not the element's.
            case "javascript:getAssistBounds":
                StringBuilder sb = buildSelector(webElementSpec);
                sb.append(".")
                        .append("getClientRects()")
                        .append("[0];");

                jsBuilder.append("var ")
                        .append("position")
                        .append("=")
                        .append(sb);

                jsBuilder.append("return {")
                        .append("\"top")
                        .append("\":")
                        .append("position.top")
                        .append(",")

                        .append("\"left")
                        .append("\":")
                        .append("position.left")
                        .append(",")

                        .append("\"right")
                        .append("\":")
                        .append("position.right")
                        .append(",")

                        .append("\"bottom")
                        .append("\":")
                        .append("position.bottom")
                        .append(",")

                        .append("\"width")
                        .append("\":")
                        .append("screen.width")
                        .append(",")

                        .append("\"height")
                        .append("\":")
                        .append("screen.height")

                        .append("};");
                break;
            default:
                // NO-OP
                break;
        }

        jsBuilder.append("}");

        return jsBuilder.toString();
    }

    /**
     * Creates a JS function string to start and stop listening for clicks on web element.
     *
     * @param webIdentifier The identifier of context element to attach listener to.
     * @param eventContextId The interface context id for which event is attached/removed.
     * @param attach true to attach the click listener, false to only remove it.
     * @return a formatted JS function text, or null if args arn't valid.
     */
    public static String buildAttachScript(String webIdentifier, int eventContextId, boolean attach) {
        if (webIdentifier == null || webIdentifier.isEmpty()) return null;
        WebElementSpec webElementSpec = LeapCoreCache.webIdentifierMap.get(webIdentifier);
        if (webElementSpec == null) return null;

        final String finalSelector = buildSelector(webElementSpec).toString();
        final String clickFunctionName = buildClickFunctionName(eventContextId);

        final String removeListener = buildRemoveListenerScript(finalSelector, clickFunctionName);
        // With attach false only the removal script is returned and no listener is attached.
        if (!attach) return removeListener;

        // Removal runs before the var is reassigned, so it detaches the function object from the
        // previous attach. Repeated attaches therefore leave at most one handler.
        final String anchorTouchMethod = buildAnchorTouchFunction(eventContextId);

        // add the function after removing an old one.
        return String.format("%s; var %s = %s; %s.addEventListener('click', %s);",
                removeListener,
                clickFunctionName,
                anchorTouchMethod,
                finalSelector,
                clickFunctionName);
    }

    @SuppressLint("DefaultLocale")
    public static String buildClickFunctionName(int eventContextId) {
        // One name per context id, so each context's handler can be detached on its own. For
        // example, 42 gives "jinyClickFunction_42".
        return String.format("jinyClickFunction_%d", eventContextId);
    }

    // calls back into the JS event interface.
    @SuppressLint("DefaultLocale")
    public static String buildAnchorTouchFunction(int eventContextId) {
        // For 42 this gives "function (){ LEAP_JS_EVENTINTERFACE.onAnchorTouched(42)}".
        return String.format("function (){ %s.onAnchorTouched(%d)}", "LEAP_JS_EVENTINTERFACE", eventContextId);
    }

    /**
     * Errors such as an undeclared function variable or a missing element are caught and logged,
     * so a script built around this still runs to the end.
     */
    public static String buildRemoveListenerScript(String selector, String clickFunctionName) {
        // remove any click function from the bound element.
        return String.format("try { %s.removeEventListener('click',%s); } catch(ignored){ console.log('%s not defined. Ignored') }",
                selector,
                clickFunctionName,
                clickFunctionName);
    }

    /**
     * For selector "button", attribute type=submit and nthIndex 2 the result is
     * document.querySelectorAll('button[type="submit"]')[2]. With nthIndex -1 it is
     * document.querySelector('button[type="submit"]').
     */
    public static StringBuilder buildSelector(WebElementSpec detectedInfo) {
        if (detectedInfo == null) return null;

        final int nth = detectedInfo.index;

        // 1. Base
        StringBuilder finalQuerySelector;
        if (nth > -1) {
            finalQuerySelector = new StringBuilder("document.querySelectorAll").append("('").append(detectedInfo.tagName);
        } else {
            finalQuerySelector = new StringBuilder("document.querySelector").append("('").append(detectedInfo.tagName);
        }

        // 2. Attribute Filters
        final Map<String, String> attributeMap = detectedInfo.getAttribute(LeapCoreCache.languageCode);
        if(attributeMap != null && !attributeMap.isEmpty()){
            for(Map.Entry<String,String> entry : attributeMap.entrySet()) {
                finalQuerySelector.append(buildAttributeSelector(entry));
            }
        }

        finalQuerySelector.append("')");

        // 3. Nth Child Selector Manipulation if element has nth position stored
        if (nth > -1) {
            finalQuerySelector.append("[").append(nth).append("]");
        }

        return finalQuerySelector;
    }

    /**
     * Returns "" when there is no localized text, so the caller's check reduces to an existence
     * test.
     */
    public static String buildInnerHtmlCheck(WebElementSpec detectedInfo) {
        String innerHtml = detectedInfo.getInnerHtml(LeapCoreCache.languageCode);
        if (innerHtml == null || innerHtml.isEmpty()) return "";
        return ".innerHTML===\"" + innerHtml + "\"";
    }

    public static String buildInnerTextCheck(WebElementSpec detectedInfo) {
        String innerText = detectedInfo.getInnerText(LeapCoreCache.languageCode);
        if (innerText == null || innerText.isEmpty()) return "";
        return ".innerText===\"" + innerText + "\"";
    }

    public static String buildValueCheck(WebElementSpec detectedInfo) {
        String value = detectedInfo.getValue(LeapCoreCache.languageCode);
        if (value == null || value.isEmpty()) return "";
        return ".value===\"" + value + "\"";
    }

    /**
     *
     * @param mapEntity the map entity to build attribute based selector.
     * @return a string representing query selector for the given map entry.
     */
    public static String buildAttributeSelector(Map.Entry<String,String> mapEntity){
        // For key "type" and value "submit" this gives [type="submit"].
        return "[" +
                mapEntity.getKey() +
                "=\"" +
                mapEntity.getValue() +
                "\"]";
    }

    /**
     * @return true if the evaluated value is neither null, empty nor "null".
     */
    public static boolean isValidValue(final String value) {
        // evaluateJavascript reports a null or undefined script result as the text "null", so that
        // text is rejected too.
        return value != null && !value.isEmpty() && !value.equals("null");
    }

    /**
     * @param value the JSONObject to parse a match id from.
     * @param key   the key of the list in the json object.
     * @return list of string values after parsing the value json object, or null on a parse error.
     */
    public static List<String> parseJsonList(final JSONObject value,
                                             String key) {
        try {
            return JsonUtils.getStringList(value, key, false);
        } catch (JSONException e) {
            // Null signals a parse failure, which callers can tell apart from a parsed list.
            return null;
        }
    }
}
