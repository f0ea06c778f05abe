/*
 * Builds JavaScript source strings from ElementState entries looked up by id in
 * LeapCoreCache.elementStates. Each state becomes a DOM selector made of its tag name, its
 * attributes for the current language code and an optional index. These selectors feed scripts
 * that read an element's bounds, click it, focus it, attach or remove a click listener calling
 * LEAP_JS_EVENTINTERFACE.onAnchorTouched with an id, and a getMatchedIds function listing which
 * map keys match. The remaining helpers check a result string from the WebView and read integer
 * lists from JSON.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ElementState;
import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMaker
{
    /**
     * Generates a unique, Javascript function that performs the requested ElementState operation.
     * @param elementStateId Valid ElementState ID
     * @param function Function to be invoked.
     * @return Javascript Function definition.
     */
    public static String getScript(
            String elementStateId,
            String function
    ) {
        // Returns null for a missing id, an id with no cached state, or a state without a tag
        // name, so callers must handle a null script.
        if (elementStateId == null || elementStateId.isEmpty()) {
            return null;
        }

        ElementState state = LeapCoreCache.elementStates.get(elementStateId);
        if (state == null) {
            return null;
        }

        String tag = state.tagName;

        if (tag == null || tag.isEmpty()) {
            return null;
        }

        final String varPosition = "position";
        // The whole script assigns a function to the given name. Example: function
        // "javascript:click", tag "button", no attributes, index -1 gives javascript:click =
        // function(){document.querySelector('button').click();return {"click_performed":true};}.
        StringBuilder jsBuilder = new StringBuilder(function).append(" = function()");

        jsBuilder.append("{");

        switch (function) {
        case "javascript:getAssistBounds":
            // Uses only the first client rect and returns its edges, along with the screen width
            // and height, as a JSON-like object.
            StringBuilder selectorBuilder = buildSelector(state)
                    .append(".")
                    .append("getClientRects()")
                    .append("[0];");

            jsBuilder.append("var ")
                    .append(varPosition).append("=")
                    .append(selectorBuilder);
            jsBuilder.append("return ")
                    .append("{")
                    .append("\"top\":").append(varPosition).append(".top,")
                    .append("\"left\":").append(varPosition).append(".left,")
                    .append("\"right\":").append(varPosition).append(".right,")
                    .append("\"bottom\":").append(varPosition).append(".bottom,")
                    .append("\"width\":").append("screen.width,")
                    .append("\"height\":").append("screen.height")
                    .append("};");

            break;
        case "javascript:click":
            selectorBuilder = buildSelector(state)
                    .append(".")
                    .append("click()")
                    .append(";");

            jsBuilder.append(selectorBuilder);

            jsBuilder.append("return ")
                    .append("{")
                    .append("\"click_performed\":true")
                    .append("};");

            break;
        case "javascript:focus":
            selectorBuilder = buildSelector(state)
                    .append(".")
                    .append("focus()")
                    .append(";");

            // Focus returns nothing, so its function yields undefined.
            jsBuilder.append(selectorBuilder);
            break;
        default:
            // Any other function name produces a function with an empty body.
            break;
        }

        jsBuilder.append("}");

        return jsBuilder.toString();
    }

    public static String buildClickListenerScript(
            String elementStateId,
            int id,
            boolean addListener
    ) {
        if (elementStateId == null || elementStateId.isEmpty()) {
            return null;
        }

        ElementState state = LeapCoreCache.elementStates.get(elementStateId);
        if (state == null) {
            return null;
        }

        String selector = buildSelector(state).toString();
        String functionName = getClickFunctionName(id);
        // The removal script is built in every case, so adding a listener first detaches the one
        // held under the same function name and repeated calls do not stack handlers. The
        // try/catch logs and continues when removal throws, for example when the selector finds no
        // element.
        String removeListener = getRemoveListenerScript(selector,
                functionName);

        if (addListener == false) {
            return removeListener;
        }

        String clickListener = getAnchorTouchedCallback(id);
        final String template = "%s; var %s = %s; %s.addEventListener('click', %s);";

        // Example for id 7: the removal script, then var jinyClickFunction_7 = function (){
        // LEAP_JS_EVENTINTERFACE.onAnchorTouched(7)};, then the selector's
        // addEventListener('click', jinyClickFunction_7).
        return String.format(template,
                removeListener,
                functionName,
                clickListener,
                selector,
                functionName);
    }

    @SuppressLint("DefaultLocale")
    private static String getClickFunctionName(int id)
    {
        return String.format("jinyClickFunction_%d", id);
    }

    @SuppressLint("DefaultLocale")
    private static String getAnchorTouchedCallback(int id)
    {
        final String template = "function (){ %s.onAnchorTouched(%d)}";

        return String.format(template, "LEAP_JS_EVENTINTERFACE", id);
    }

    private static String getRemoveListenerScript(String selector,
            String fnName)
    {
        final String templateRemove = "try { %s.removeEventListener('click',%s); }"
                + " catch(ignored){ console.log('%s not defined. Ignored') }";

        return String.format(templateRemove, selector, fnName, fnName);
    }

    /**
     * Matches element's from {@link LeapCoreCache#elementStates} , with the given set of ElementState
     * id's <tt>ids.</tt>
     *
     * @param map A nullable HashMap with the list of ids to be matched.
     *
     * @return A function that matches {@link LeapCoreCache#elementStates}
     * with the given ids.
     */
    public static String getMatchedIdsScript(Map<Integer, List<String>> map)
    {
        // Returns null for a null or empty map. Otherwise the script defines getMatchedIds, which
        // returns {ids:[...]} holding each key whose element states all match.
        if (map == null || map.isEmpty()) {
            return null;
        }

        Set<Map.Entry<Integer, List<String>>> entries = map.entrySet();

        final String templateObj = "javascript:%s = function(){var d={};"
                + "var %s=[];";
        final String returnObjFn = "d.%s=%s;return d;}";

        final String matchedIdsName = "ids";

        // Append the function name, and the id array...
        final StringBuilder jsBuilder = new StringBuilder(String.format(templateObj
                , "getMatchedIds"
                , matchedIdsName
        ));

        for (Map.Entry<Integer, List<String>> entry : entries) {

            List<String> ids = entry.getValue();
            // A key with a null or empty id list is pushed without any condition, so it always
            // counts as matched.
            if (ids == null || ids.isEmpty()) {
                jsBuilder.append("{")
                        .append(matchedIdsName)
                        .append(".push(")
                        .append(entry.getKey())
                        .append(")}")
                ;

                continue;
            }

            boolean appendedStart = false;

            for (String id : ids) {

                if (id == null || id.isEmpty()) {
                    continue;
                }

                ElementState state = LeapCoreCache.elementStates.get(id);

                if (state == null) {
                    continue;
                }

                // "if(" is opened only once a known state is found. If every id is empty or
                // unknown, the key's push block is emitted with no condition, so that key also
                // always matches.
                if (!appendedStart) {
                    appendedStart = true;

                    appendIfStart(jsBuilder);
                }

                appendCondition(jsBuilder, state);
                jsBuilder.append(" && ");
            }

            final String and = " && ";

            // Removes the " && " left after the last condition. Example: ids "a" and "b", both
            // cached, give if(condA && condB){ids.push(key)}.
            if (jsBuilder.toString().endsWith(and)) {
                // Remove the last " && "
                jsBuilder.replace(jsBuilder.length() - and.length(),
                        jsBuilder.length(), "");
            }

            if (appendedStart) {
                jsBuilder.append(")");
            }
            jsBuilder.append("{")
                    .append(matchedIdsName)
                    .append(".push(").append(entry.getKey())
                    .append(")}")
            ;
        }

        jsBuilder.append(String.format(returnObjFn, matchedIdsName, matchedIdsName));

        return jsBuilder.toString();
    }

    private static void appendIfStart(StringBuilder jsBuilder)
    {
        jsBuilder.append("if(");
    }

    private static void appendCondition(
            StringBuilder jsBuilder,
            ElementState state
    ) {
        StringBuilder selector = buildSelector(state);

        // The bare selector comes first as an existence test, so the property checks that follow
        // run only when the element is found. Example:
        // document.querySelector('p')&&document.querySelector('p').innerText==="Hi".
        jsBuilder.append(selector);

        if (state.hasInnerHtml()) {
            jsBuilder.append("&&").append(selector).append(innerHtmlCondition(state));
        }

        if (state.hasInnerText()) {
            jsBuilder.append("&&").append(selector).append(innerTextCondition(state));
        }

        if (state.hasValue()) {
            jsBuilder.append("&&").append(selector).append(valueCondition(state));
        }
    }

    private static StringBuilder buildSelector(ElementState state)
    {
        if (state == null) {
            return null;
        }

        StringBuilder builder;
        int index = state.index;

        // An index of -1 or below selects the first match with querySelector. A higher index
        // selects from querySelectorAll. Example: tag input, attribute name=q, index 2 gives
        // document.querySelectorAll('input[name="q"]')[2].
        if (index > -1) {
            builder = new StringBuilder("document.querySelectorAll").append("('")
                    .append(state.tagName)
            ;
        } else {
            builder = new StringBuilder("document.querySelector").append("('")
                    .append(state.tagName)
            ;
        }

        // Attributes are taken for the current language code and appended in the map's iteration
        // order as [key="value"] filters.
        Map<String, String> attributes = state.getAttribute(LeapCoreCache.languageCode);

        if (attributes != null && !attributes.isEmpty())
        {
            Set<Map.Entry<String, String>> entries = attributes.entrySet();

            for (Map.Entry<String, String> entry : entries)
            {
                builder.append(attributeSelector(entry));
            }
        }

        builder.append("')");

        if (index > -1) {
            builder.append("[").append(index).append("]");
        }

        return builder;
    }

    private static String innerHtmlCondition(ElementState state)
    {
        String innerHtml = state.getInnerHtml(LeapCoreCache.languageCode);

        // An empty value gives "", which leaves only the repeated selector, that is another
        // existence test.
        if (innerHtml == null || innerHtml.isEmpty()) {
            return "";
        }

        return ".innerHTML===\"" + innerHtml + "\"";
    }

    private static String innerTextCondition(ElementState state)
    {
        String innerText = state.getInnerText(LeapCoreCache.languageCode);

        if (innerText == null || innerText.isEmpty()) {
            return "";
        }

        return ".innerText===\"" + innerText + "\"";
    }

    private static String valueCondition(ElementState state)
    {
        String value = state.getValue(LeapCoreCache.languageCode);

        if (value == null || value.isEmpty()) {
            return "";
        }

        return ".value===\"" + value + "\"";
    }

    private static String attributeSelector(Map.Entry<String, String> entry)
    {
        return "[" + entry.getKey() + "=\"" + entry.getValue() + "\"]";
    }

    public static boolean isValidValue(String value)
    {
        // WebView.evaluateJavascript reports null or undefined results as the string "null", so
        // that string is treated as no value, just like null or empty.
        return value != null && !value.isEmpty()
                && !value.equals("null");
    }

    public static List<Integer> parseIntList(
            JSONObject object,
            String key
    ) {
        try {
            return JsonUtils.getIntegerList(object, key, false);
        } catch (JSONException e) {
            // A JSONException gives null rather than an empty list.
            return null;
        }
    }
}
