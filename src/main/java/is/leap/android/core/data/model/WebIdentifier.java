/*
 * Describes how to find an element in a web page: a tag name, optional locale-keyed maps of
 * attributes, inner HTML, inner text and value, plus a URL, an index and an active-element flag.
 * build reads it from JSON and requires "tagName". The shouldMatch methods report which maps hold
 * entries, and the get...ByLocale methods look up a single locale's entry in them.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebIdentifier {

    /**
     * Checked by JsonUtils.checkMandatoryKeys before any field is read.
     */
    private static final String[] MANDATORY_FIELDS = new String[]{"tagName"};

    public final String tagName;
    public final Map<String, String> value;
    public final String url;
    public final int index;
    public final Map<String, Map<String, String>> attributes;
    public final boolean activeElement;
    public final Map<String, String> innerHtml;
    public final Map<String, String> innerText;

    public WebIdentifier(String tagName, Map<String, Map<String, String>> attributes, boolean activeElement, Map<String, String> innerHtml, Map<String, String> innerText, Map<String, String> value, String url, int index) {
        this.tagName = tagName;
        this.attributes = attributes;
        this.activeElement = activeElement;
        this.innerHtml = innerHtml;
        this.innerText = innerText;
        this.value = value;
        this.url = url;
        this.index = index;
    }

    public static WebIdentifier build(JSONObject webStageObj) throws JSONException {

        JsonUtils.checkMandatoryKeys(webStageObj, MANDATORY_FIELDS);

        String tagName = webStageObj.getString("tagName");
        // Expected shape is locale → object of attribute name/value pairs. For example, {"en":
        // {"id": "submit"}} becomes en → {id=submit}. A locale whose value is not an object makes
        // getJSONObject throw, which fails the whole build.
        JSONObject attrObjWithLocale = webStageObj.optJSONObject("attributes");
        // Always non-null; when the key is absent it stays empty, so shouldMatchAttributes returns
        // false.
        Map<String, Map<String, String>> attributes = new HashMap<>();
        if (attrObjWithLocale != null) {
            Iterator<String> attrItrKeys = attrObjWithLocale.keys();
            while (attrItrKeys.hasNext()) {
                String localeKey = attrItrKeys.next();
                JSONObject attrObj = attrObjWithLocale.getJSONObject(localeKey);
                Map<String, String> attrMap = JsonUtils.toStringMap(attrObj);
                attributes.put(localeKey, attrMap);
            }
        }
        boolean activeElement = webStageObj.optBoolean("activeElement", false);

        // optJSONObject yields null for an absent key; the shouldMatch checks accept either a null
        // or an empty map as nothing to match.
        Map<String, String> innerHtml = JsonUtils.toStringMap(webStageObj.optJSONObject("innerHtml"));
        Map<String, String> innerText = JsonUtils.toStringMap(webStageObj.optJSONObject("innerText"));
        Map<String, String> value = JsonUtils.toStringMap(webStageObj.optJSONObject("value"));
        // An absent "url" becomes an empty string.
        String url = webStageObj.optString("url");
        // -1 stands for no index when the key is absent or not numeric.
        int index = webStageObj.optInt("index", -1);

        return new WebIdentifier(tagName, attributes, activeElement, innerHtml, innerText, value, url, index);
    }

    public boolean shouldMatchAttributes() {
        return attributes != null && !attributes.isEmpty();
    }

    public boolean shouldMatchInnerHtml() {
        return innerHtml != null && !innerHtml.isEmpty();
    }

    public boolean shouldMatchInnerText() {
        return innerText != null && !innerText.isEmpty();
    }

    public boolean shouldMatchValue() {
        return value != null && !value.isEmpty();
    }

    // Only return attributes if it's present and a valid locale is provided
    public Map<String, String> getAttributesByLocale(String locale) {
        // Returns null when there are no attributes or the locale is null or empty. Otherwise it
        // is a plain lookup, which also gives null for an unknown locale.
        if (!shouldMatchAttributes() || locale == null || locale.isEmpty())
            return null;

        return attributes.get(locale);
    }

    // Only return innerHTML if it's present and a valid locale is provided
    public String getInnerHtmlByLocale(String locale) {
        if (!shouldMatchInnerHtml() || locale == null || locale.isEmpty())
            return null;

        return innerHtml.get(locale);
    }

    // Only return innerText if it's present and a valid locale is provided
    public String getInnerTextByLocale(String locale) {
        if (!shouldMatchInnerText() || locale == null || locale.isEmpty())
            return null;

        return innerText.get(locale);
    }

    // Only return value if it's present and a valid locale is provided
    public String getValueByLocale(String locale) {
        if (!shouldMatchValue() || locale == null || locale.isEmpty())
            return null;

        return value.get(locale);
    }
}
