/*
 * Builds JavaScript source of the form "name = function(){...}" over DOM elements described by the
 * ElementMatcher entries in LeapCoreCache.webIdentifiers, so that JSLoader can load it and then
 * call it. Both getScript methods turn a matcher into a querySelector expression through
 * buildElementSelector. Text conditions are localized by LeapCoreCache.currentLanguage. All
 * matcher text passes through escapeJsString before it is placed inside a JavaScript string
 * literal. The generated functions return object literals, which evaluateJavascript serializes to
 * JSON, and isJsValueValid and getStringListFromValue help read that result back.
 */
package is.leap.android.core.bridge.js;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.ElementMatcher;
import is.leap.android.core.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMaker {

    /**
     * Appended to a function name so that evaluating it calls the function; for example, f becomes
     * f();.
     */
    public static final String DELIMITER_FUNC = "();";

    //region: Public helper functions
    //=========================================================================
    public static String getScript(String elemId, String functionName) {
        // Returns null, meaning there is nothing to run, when the id is empty, unknown in
        // webIdentifiers, or its matcher has no selector.
        if (elemId == null || elemId.isEmpty()) {
            return null;
        }
        final ElementMatcher matcher = LeapCoreCache.webIdentifiers.get(elemId);
        if (matcher == null) {
            return null;
        }
        if (matcher.selector == null || matcher.selector.isEmpty()) {
            return null;
        }

        final StringBuilder combinedBuilder = new StringBuilder();

        combinedBuilder.append(functionName);
        combinedBuilder.append(" = function(){");
        final StringBuilder scriptBuilder;
        // Only these three names get a body, and any other name yields an empty function body. For
        // "javascript:click" with selector #ok, index -1 and no attributes, the result is
        // javascript:click = function(){document.querySelector('#ok').click();return
        // {"click_performed":true};}.
        switch (functionName) {
            case "javascript:focus":
                scriptBuilder = buildElementSelector(matcher);
                scriptBuilder.append(".");
                scriptBuilder.append("focus()");
                scriptBuilder.append(";");
                combinedBuilder.append(scriptBuilder);
                break;
            case "javascript:getAssistBounds":
                scriptBuilder = buildElementSelector(matcher);
                scriptBuilder.append(".");
                scriptBuilder.append("getClientRects()");
                scriptBuilder.append("[0];");
                // Reads the element's first client rectangle and returns its edges along with the
                // screen width and height.
                combinedBuilder.append("var position=");
                combinedBuilder.append(scriptBuilder);
                combinedBuilder.append("return {");
                combinedBuilder.append("\"top\":position.top,");
                combinedBuilder.append("\"left\":position.left,");
                combinedBuilder.append("\"right\":position.right,");
                combinedBuilder.append("\"bottom\":position.bottom,");
                combinedBuilder.append("\"width\":screen.width,");
                combinedBuilder.append("\"height\":screen.height");
                combinedBuilder.append("};");
                break;
            case "javascript:click":
                scriptBuilder = buildElementSelector(matcher);
                scriptBuilder.append(".");
                scriptBuilder.append("click()");
                scriptBuilder.append(";");
                combinedBuilder.append(scriptBuilder);
                combinedBuilder.append("return {");
                combinedBuilder.append("\"click_performed\":true");
                combinedBuilder.append("};");
                break;
            default:
                break;
        }
        combinedBuilder.append("}");

        return combinedBuilder.toString();
    }

    public static String getScript(Set<String> bindables) {
        /*
        Script to get the ids of matched elements as a string array
         */
        if (bindables == null || bindables.isEmpty()) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        //START: set the bindables in JS
        builder.append("javascript:getMatchedIds");
        builder.append(" = function(){");
        builder.append("var d={};");
        builder.append("var ids").append("=[];");
        ElementMatcher matcher;
        // Each id becomes its own if-block, so the array lists every id whose element passes its
        // checks, in set iteration order. Ids with no matcher are left out, and when none qualify
        // the function returns an empty ids array.
        for (String elemId : bindables) {
            if (elemId == null || elemId.isEmpty()) {
                continue;
            }
            matcher = LeapCoreCache.webIdentifiers.get(elemId);
            if (matcher == null) {
                continue;
            }
            /*
           e.g. if(<element>&&<conditions>){ids.push("<elemId>")}
             */
            appendIfStart(builder);
            appendElementConditions(builder, matcher);
            builder.append(")");
            builder.append("{");
            // The id is escaped because it sits inside a double-quoted JavaScript string.
            builder.append("ids").append(".push(").append("\"").append(escapeJsString(elemId)).append("\"").append(")");
            builder.append("}");
        }
        builder.append("d.").append("ids").append("=").append("ids;");
        builder.append("return d;");
        builder.append("}");
        //END: set the bindables in JS

        return builder.toString();
    }

    public static boolean isJsValueValid(String value) {
        // evaluateJavascript reports a null or undefined result as the text "null", so that string
        // counts as no value, just like null and empty.
        return !(value == null || value.isEmpty() || value.equals("null"));
    }
    //=========================================================================

    //region: Supporting JS builder functions
    //=========================================================================
    public static void appendIfStart(StringBuilder javascript) {
        javascript.append("if(");
    }

    /**
     * Appends a chain joined by && so that evaluation stops at the first false part. The element
     * must exist before its first client rectangle is read, and that rectangle must have positive
     * width and height. The optional innerHTML, innerText and value comparisons follow. The
     * selector expression is repeated in each part, so the DOM is queried again for every check.
     */
    public static void appendElementConditions(StringBuilder builder, ElementMatcher matcher) {

        //START-init common variable
        final StringBuilder elementStartBuilder = buildElementSelector(matcher);
        //END-init common variable

        //START-stateless conditions
        builder.append(elementStartBuilder);
        builder.append("&&").append(elementStartBuilder).append(".").append("getClientRects()").append("[0]").append(".").append("width").append(" > 0");//check that width is positive
        builder.append("&&").append(elementStartBuilder).append(".").append("getClientRects()").append("[0]").append(".").append("height").append(" > 0");//check that height is positive
        //END-stateless conditions

        //START-stateful conditions
        if (matcher.hasInnerHtml()) {
            builder.append("&&");
            builder.append(elementStartBuilder);
            builder.append(innerHtmlCondition(matcher));
        }
        if (matcher.hasInnerText()) {
            builder.append("&&");
            builder.append(elementStartBuilder);
            builder.append(innerTextCondition(matcher));
        }
        if (matcher.hasValue()) {
            builder.append("&&");
            builder.append(elementStartBuilder);
            builder.append(valueCondition(matcher));
        }
        //END-stateful conditions

    }

    /*
        e.g.
        document.querySelectorAll('selector')[index] or document.querySelector('selector')

        'selector' can contain attribute selectors
     */
    public static StringBuilder buildElementSelector(final ElementMatcher matcher) {
        if (matcher == null) {
            return null;
        }
        final int index = matcher.index;
        final StringBuilder builder;
        // With index 2, selector input and attribute name=q, this gives
        // document.querySelectorAll('input[name=\"q\"]')[2]. With index -1, the first match from
        // querySelector is used instead.
        if (index > -1) {//an index is given, so pick it from all matching nodes
            builder = new StringBuilder("document.querySelectorAll");
            builder.append("('").append(escapeJsString(matcher.selector));
        }else{
            builder = new StringBuilder("document.querySelector");
            builder.append("('").append(escapeJsString(matcher.selector));
        }
        // Attribute selectors are appended inside the same quoted selector string, so they narrow
        // the base selector rather than add a descendant step.
        final Map<String, String> attributeMap = matcher.getAttributes(LeapCoreCache.currentLanguage);
        if (attributeMap != null && !attributeMap.isEmpty()) {
            for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
                // Escaping turns the double quotes of [key="value"] into \" so that they stay
                // inside the single-quoted literal.
                builder.append(escapeJsString(attributeSelector(entry)));
            }
        }
        builder.append("')");
        if(index > -1){
            builder.append("[").append(index).append("]");
        }
        return builder;
    }

    public static String innerHtmlCondition(ElementMatcher matcher) {
        final String innerHtml = matcher.getInnerHtml(LeapCoreCache.currentLanguage);
        return innerHtml != null && !innerHtml.isEmpty() ? //add comparator
                ".innerHTML===\""+ escapeJsString(innerHtml) +"\"" : "";
    }

    public static String innerTextCondition(ElementMatcher matcher) {
        final String innerText = matcher.getInnerText(LeapCoreCache.currentLanguage);
        return innerText != null && !innerText.isEmpty() ? //add comparator
                ".innerText===\""+ escapeJsString(innerText) +"\"" : "";
    }

    public static String valueCondition(ElementMatcher matcher) {
        final String value = matcher.getValue(LeapCoreCache.currentLanguage);
        return value != null && !value.isEmpty() ? //add comparator
                ".value===\""+ escapeJsString(value) +"\"" : "";
    }

    private static String escapeJsString(String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\') {
                escaped.append("\\\\");
            } else if (c == '\'') {
                escaped.append("\\'");
            } else if (c == '"') {
                escaped.append("\\\"");
            } else if (c < 0x20 || c == '%' || c == 0x2028 || c == 0x2029) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /*
        Builds an attribute selector like [key="value"]
     */
    public static String attributeSelector(Map.Entry<String, String> entry) {
        // Key and value are not escaped here, because buildElementSelector escapes the whole
        // result.
        final StringBuilder builder = new StringBuilder("[");
        builder.append(entry.getKey());
        builder.append("=\"").append(entry.getValue()).append("\"]");
        return builder.toString();
    }
    //endregion

    public static List<String> getStringListFromValue(JSONObject response, String key) {
        // Any JSONException from JsonUtils.getStringList becomes a null return, so callers test
        // for null instead of catching.
        try {
            return JsonUtils.getStringList(response, key, false);
        } catch (JSONException exception) {
            return null;
        }
    }
    //=========================================================================
}
