/*
 * Builds JavaScript source strings that find web elements described by cached WebIdentifier
 * entries and then query, focus, click or watch them. Every script is built around a DOM selector
 * from createDomSelector, which combines the identifier's tag, its attributes for the current
 * locale and an optional index. Identifiers are read from LeapCoreCache.webIdentifierMap and the
 * locale from LeapCoreCache.appLocale. The two getScript overloads return named function
 * assignments, getEventScript returns attach or detach statements, and the last two helpers read
 * values that scripts return.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.WebIdentifier;
import is.leap.android.core.util.JSONUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("StringBufferReplaceableByString")
public class JSMaker {
    public static final String DELIMITER_FUNC = "();";
    /**
     * Name of the JavaScript array that collects matched experience ids, and also the key of the
     * object that getMatchedIds returns.
     */
    static final String IDS = "ids";

    /**
     * The spaces matter: the trailing-separator check in getScript matches this exact text. The
     * "&&" that createQueryStatement appends has no spaces, so it is never stripped by mistake.
     */
    private static final String OPERAND_AND = " && ";

    private static final String DOM_QUERY_SELECTOR_ALL = "document.querySelectorAll";
    private static final String DOM_QUERY_SELECTOR = "document.querySelector";
    private static final String INNER_HTML = "innerHTML";
    private static final String INNER_TEXT = "innerText";
    private static final String VALUE = "value";

    private static final String JS_CLIENT_RECT = "getClientRects()";
    private static final String JS_FOCUS_FUNCTION = "focus()";
    private static final String JS_CLICK_FUNCTION = "click()";
    private static final String JS_INPUT_TAG = "input";

    /**
     * Returns a JavaScript assignment named functionName whose body depends on which action
     * functionName names. It returns null when the id is empty, is not in the cache, or its
     * identifier has no tag name. For example, "javascript:click" yields javascript:click =
     * function(){<selector>.click();return {"click_performed":true};}. A functionName that matches
     * no case still yields a function, with an empty body.
     */
    public static String getScript(String webIdentifierId, String functionName) {
        if (webIdentifierId != null && !webIdentifierId.isEmpty()) {
            WebIdentifier webIdentifier = LeapCoreCache.webIdentifierMap.get(webIdentifierId);

            if (webIdentifier == null) return null;

            String tagName = webIdentifier.tagName;

            if (tagName == null || tagName.isEmpty()) return null;

            StringBuilder javascript = new StringBuilder(functionName).append(" = function(){");

            StringBuilder pointerJS;
            switch (functionName) {
                // Reads the element's first client rect and returns its four edges together with
                // the screen width and height.
                case "javascript:getAssistBounds":
                    pointerJS = createDomSelector(webIdentifier)
                            .append(".")
                            .append(JS_CLIENT_RECT)
                            .append("[0];");

                    javascript.append("var position=").append(pointerJS);
                    javascript.append("return {")
                            .append("\"top\":position.top,")
                            .append("\"left\":position.left,")
                            .append("\"right\":position.right,")
                            .append("\"bottom\":position.bottom,")
                            .append("\"width\":screen.width,")
                            .append("\"height\":screen.height")
                            .append("};");
                    break;
                // Focuses the element and returns nothing.
                case "javascript:focus":
                    StringBuilder domSelectionScript = createDomSelector(webIdentifier);
                    StringBuilder focusJS = null;

                    focusJS = domSelectionScript
                            .append(".")
                            .append(JS_FOCUS_FUNCTION)
                            .append(";");

                    javascript.append(focusJS);
                    break;
                case "javascript:click":
                    StringBuilder clickJS = createDomSelector(webIdentifier)
                            .append(".")
                            .append(JS_CLICK_FUNCTION)
                            .append(";");

                    javascript.append(clickJS);

                    javascript.append("return {")
                            .append("\"click_performed\":true")
                            .append("};");
                    break;
            }

            javascript.append("}");

            return javascript.toString();
        } else {
            return null;
        }
    }

    private static boolean isInputScript(StringBuilder domSelectionScript) {
        return domSelectionScript.toString().isEmpty() || domSelectionScript.toString().contains(JS_INPUT_TAG);
    }

    /**
     * The detach script is always emitted first. It runs before the var is reassigned, so it
     * removes the handler added by the previous attach for the same expId instead of stacking a
     * second one. With expId 4 the result is <detach>; var jinyClickFunction_4 = function (){
     * LEAP_JS_EVENTINTERFACE.onAnchorTouched(4)}; <selector>.addEventListener('click',
     * jinyClickFunction_4);. Returns null for an empty or uncached id.
     */
    public static String getEventScript(String webIdentifierId, int expId, boolean shouldAttach) {
        if (webIdentifierId != null && !webIdentifierId.isEmpty()) {
            WebIdentifier webIdentifier = LeapCoreCache.webIdentifierMap.get(webIdentifierId);

            if (webIdentifier == null) return null;

            String domSelectorVariable = createDomSelector(webIdentifier).toString();
            String onClickFunctionName = getClickFunctionName(expId);
            String detachJS = getDetachScript(domSelectorVariable, onClickFunctionName);

            if (!shouldAttach) return detachJS;

            String attachJS = "%s; var %s = %s; %s.addEventListener('click', %s);";
            String onClickFunctionBody = createClickFunction(expId);

            return String.format(
                    attachJS,
                    detachJS,
                    onClickFunctionName,
                    onClickFunctionBody,
                    domSelectorVariable,
                    onClickFunctionName
            );
        } else {
            return null;
        }
    }

    @SuppressLint("DefaultLocale")
    private static String getClickFunctionName(int expId) {
        // The handler variable name comes from expId, for example 12 gives jinyClickFunction_12.
        // Each experience therefore has its own global handler, and a detach touches only its own
        // handler.
        String clickFunctionNameFormat = "jinyClickFunction_%d";
        return String.format(clickFunctionNameFormat, expId);
    }

    @SuppressLint("DefaultLocale")
    private static String createClickFunction(int expId) {
        // The handler calls onAnchorTouched on the page object named LEAP_JS_EVENTINTERFACE and
        // passes the experience id.
        String clickFunctionFormat = "function (){ %s.onAnchorTouched(%d)}";
        return String.format(clickFunctionFormat, "LEAP_JS_EVENTINTERFACE", expId);
    }

    private static String getDetachScript(String domSelectorVariable, String onClickFunction) {
        // On the first attach the handler variable does not exist yet. The try/catch logs that
        // case instead of throwing, so the attach statements after it still run.
        String detachJS = "try { %s.removeEventListener('click',%s); } catch(ignored){ console.log('%s not defined. Ignored') }";
        return String.format(
                detachJS,
                domSelectorVariable,
                onClickFunction,
                onClickFunction
        );
    }

    /**
     * Builds javascript:getMatchedIds, a function that returns {ids:[...]} listing each experience
     * id whose identifiers all match the page. For each entry it emits an if that joins the cached
     * identifiers' checks with &&, followed by a push block. An entry whose list is null or empty,
     * or whose ids are all missing from the cache, gets no if and is always pushed. Example: {5:
     * [], 7: ["a","b"]} gives {ids.push(5)}if(<a> && <b>){ids.push(7)}. Returns null for a null or
     * empty map.
     */
    public static String getScript(Map<Integer, List<String>> expIdWebIdMap) {
        if (expIdWebIdMap == null || expIdWebIdMap.isEmpty()) return null;

        StringBuilder javascript = new StringBuilder("javascript:getMatchedIds")
                .append(" = function(){var d={};var ").append(IDS).append("=[];");

        for (Map.Entry<Integer, List<String>> entry : expIdWebIdMap.entrySet()) {
            List<String> webIdentifierIds = entry.getValue();

            if (webIdentifierIds == null || webIdentifierIds.isEmpty()) {
                javascript.append("{").append(IDS).append(".push(")
                        .append(entry.getKey()).append(")}");
                continue;
            }

            boolean conditionAdded = false;

            for (String webIdentifierId : webIdentifierIds) {
                if (webIdentifierId == null || webIdentifierId.isEmpty()) continue;

                WebIdentifier webIdentifier = LeapCoreCache.webIdentifierMap.get(webIdentifierId);

                if (webIdentifier == null) continue;

                if (!conditionAdded) {
                    createIfStatement(javascript);
                    conditionAdded = true;
                }

                createQueryStatement(javascript, webIdentifier);
                javascript.append(OPERAND_AND);
            }

            // Each identifier leaves a trailing " && ", and this removes the last one so the
            // condition closes correctly. The builder is replaced rather than edited, and the
            // outer loop continues with the new instance.
            if (javascript.toString().endsWith(OPERAND_AND)) {
                javascript = new StringBuilder(
                        javascript.substring(0, javascript.length() - OPERAND_AND.length())
                );
            }

            if (conditionAdded) {
                javascript.append(")");
            }
            javascript.append("{").append(IDS).append(".push(")
                    .append(entry.getKey()).append(")}");
        }

        //sample output == {ids:[2, 3]}
        return javascript.append("d.").append(IDS).append("=")
                .append(IDS).append(";return d;}")
                .toString();
    }

    private static void createIfStatement(StringBuilder javascript) {
        javascript.append("if(");
    }

    /**
     * Appends the element's selector as a presence check, then one clause for each enabled match
     * on inner HTML, inner text or value, each clause querying the element again. Example:
     * selector S with inner-text matching on "Login" gives S&&S.innerText==="Login". If the
     * localized text is empty, the helper returns "" and that clause reduces to a bare S.
     */
    private static void createQueryStatement(StringBuilder javascript, WebIdentifier webIdentifier) {
        StringBuilder domSelector = createDomSelector(webIdentifier);
        javascript.append(domSelector);

        if (webIdentifier.shouldMatchInnerHtml()) {
            javascript.append("&&");
            javascript.append(domSelector);
            javascript.append(createInnerHtml(webIdentifier));
        }

        if (webIdentifier.shouldMatchInnerText()) {
            javascript.append("&&");
            javascript.append(domSelector);
            javascript.append(createInnerText(webIdentifier));
        }

        if (webIdentifier.shouldMatchValue()) {
            javascript.append("&&");
            javascript.append(domSelector);
            javascript.append(createValueCheck(webIdentifier));
        }
    }

    /**
     * A non-negative index picks the index-th match through querySelectorAll, and any negative
     * index picks the first match through querySelector. Example: tag button, class=arrow-button,
     * index 2 gives document.querySelectorAll('button[class="arrow-button"]')[2]. Attribute
     * filters follow the map's iteration order. Each call returns a fresh builder, so callers can
     * append to it.
     */
    private static StringBuilder createDomSelector(WebIdentifier webIdentifier) {
        if (webIdentifier == null) return null;

        int index = webIdentifier.index;
        StringBuilder identifierJs;

        if (index > -1) {
            identifierJs = new StringBuilder(DOM_QUERY_SELECTOR_ALL)
                    .append("('")
                    .append(webIdentifier.tagName);
        } else {
            identifierJs = new StringBuilder(DOM_QUERY_SELECTOR)
                    .append("('")
                    .append(webIdentifier.tagName);
        }

        // Attribute filters are chosen for the app's current locale.
        Map<String, String> attributesMap = webIdentifier.getAttributesByLocale(LeapCoreCache.appLocale);

        if (attributesMap != null && !attributesMap.isEmpty()) {
            for (Map.Entry<String, String> attribute : attributesMap.entrySet()) {
                String filterJs = createAttrJS(attribute);
                identifierJs.append(filterJs);
            }
        }

        identifierJs.append("')");

        if (index > -1) {
            identifierJs.append("[").append(index).append("]");
        }

        return identifierJs;
    }

    /**
     * Builds a strict-equality check against the innerHTML for the app locale, or "" when that
     * text is null or empty.
     */
    private static String createInnerHtml(WebIdentifier webIdentifier) {
        String innerHtml = webIdentifier.getInnerHtmlByLocale(LeapCoreCache.appLocale);

        if (innerHtml != null && !innerHtml.isEmpty()) {
            return "." + INNER_HTML + "===\"" + innerHtml + "\"";
        }

        return "";
    }

    private static String createInnerText(WebIdentifier webIdentifier) {
        String innerText = webIdentifier.getInnerTextByLocale(LeapCoreCache.appLocale);

        if (innerText != null && !innerText.isEmpty()) {
            return "." + INNER_TEXT + "===\"" + innerText + "\"";
        }

        return "";
    }

    /**
     * Same pattern as the inner text check, applied to the element's value property.
     */
    private static String createValueCheck(WebIdentifier webIdentifier) {
        String value = webIdentifier.getValueByLocale(LeapCoreCache.appLocale);

        if (value != null && !value.isEmpty()) {
            return "." + VALUE + "===\"" + value + "\"";
        }

        return "";
    }

    private static String createAttrJS(Map.Entry<String, String> attribute) {
        //sample output like: "[class="arrow-button"][onclick="loginAction()"]"
        return "[" + attribute.getKey() + "=\"" + attribute.getValue() + "\"]";
    }

    /**
     * The literal text "null" is also rejected, because a JavaScript null result arrives in Java
     * as that string.
     */
    public static boolean isJsValueValid(String value) {
        return value != null && !value.isEmpty() && !value.equals("null");
    }

    /**
     * Returns null instead of throwing when the key cannot be read as an integer list.
     */
    public static List<Integer> getIntegerListFromValue(JSONObject value, String keyName) {
        try {
            return JSONUtil.getIntegerList(value, keyName, false);
        } catch (JSONException e) {
            return null;
        }
    }
}
