/*
 * Describes a web element to match: a required tag name, attribute maps keyed by lang, inner HTML,
 * inner text and value maps, an active-element flag, a URL and an index, all read from JSON by
 * fromJson. The lang-keyed accessors return null whenever their map is null or empty, or the lang
 * is null or empty.
 */
package is.leap.android.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebElementSpec {
    /**
     * Keys that fromJson checks for before parsing.
     */
    public static final String[] REQUIRED_KEYS = new String[] {"tagName"};

    public final String tagName;
    public final Map<String, Map<String, String>> attributes;
    public final Map<String, String> innerHtml, innerText, value;
    public final boolean activeElement;
    public final String url;
    /**
     * -1 when the JSON has no index.
     */
    public final int index;

    public WebElementSpec(String tagName, Map<String, Map<String, String>> attributes, boolean activeElement,
                   Map<String, String> innerHtml, Map<String, String> innerText, Map<String, String> value,
                   String url, int index) {
        this.tagName = tagName;
        this.attributes = attributes;
        this.activeElement = activeElement;
        this.innerHtml = innerHtml;
        this.innerText = innerText;
        this.value = value;
        this.url = url;
        this.index = index;
    }

    public static WebElementSpec fromJson(JSONObject elementConfigJSON) throws JSONException {
        JsonUtils.checkMandatoryKeys(elementConfigJSON, REQUIRED_KEYS);

        String tagName = elementConfigJSON.getString("tagName");
        JSONObject attributesJSON = elementConfigJSON.optJSONObject("attributes");
        // Never null: without "attributes" the map simply stays empty.
        Map<String, Map<String, String>> attributes = new HashMap<>();
        if (attributesJSON != null) {
            for (Iterator<String> keys = attributesJSON.keys(); keys.hasNext();) {
                String lang = keys.next();
                // Each attribute entry must itself be a JSON object; any other value makes
                // getJSONObject throw JSONException.
                Map<String, String> valuePairs = JsonUtils.toStringMap(attributesJSON.getJSONObject(lang));
                attributes.put(lang, valuePairs);
            }
        }

        boolean activeElement = elementConfigJSON.optBoolean("activeElement", false);

        // optJSONObject gives null for a missing or non-object field, which is passed on to
        // toStringMap; the has... methods check for null as well as empty.
        Map<String, String> innerHtml = JsonUtils.toStringMap(elementConfigJSON.optJSONObject("innerHtml"));
        Map<String, String> innerText = JsonUtils.toStringMap(elementConfigJSON.optJSONObject("innerText"));

        Map<String, String> value = JsonUtils.toStringMap(elementConfigJSON.optJSONObject("value"));

        // optString yields an empty string when url is missing.
        String url = elementConfigJSON.optString("url");

        int index = elementConfigJSON.optInt("index", -1);

        return new WebElementSpec(tagName, attributes, activeElement, innerHtml, innerText, value, url, index);
    }

    public boolean hasAttributes() {
        return attributes != null && !attributes.isEmpty();
    }

    public boolean hasInnerHtml() {
        return innerHtml != null && !innerHtml.isEmpty();
    }

    public boolean hasInnerText() {
        return innerText != null && !innerText.isEmpty();
    }

    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    /**
     * getAttribute(null) and getAttribute("") both return null, as does a lang that is absent from
     * the map.
     */
    public Map<String, String> getAttribute(String lang) {
        return hasAttributes() && lang != null && !lang.isEmpty() ?
                this.attributes.get(lang) : null;
    }

    public String getInnerHtml(String lang) {
        return hasInnerHtml() && lang != null && !lang.isEmpty() ?
                this.innerHtml.get(lang) : null;
    }

    public String getInnerText(String lang) {
        return hasInnerText() && lang != null && !lang.isEmpty() ?
                this.innerText.get(lang) : null;
    }

    public String getValue(String lang) {
        return hasValue() && lang != null && !lang.isEmpty() ?
                this.value.get(lang) : null;
    }
}
