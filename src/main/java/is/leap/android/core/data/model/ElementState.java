/*
 * Parses a web element's expected state into a tag name, a map of attribute names to value maps,
 * string maps for inner HTML, inner text and value, and an index. Only "tagName" is required. The
 * has* methods report whether a map holds entries. Each getter returns null unless its map is
 * non-empty and the key is non-null and non-empty; otherwise it looks the key up.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent a Web component state JSON Object
 * {
 * "tagName": "input",
 * "attributes": {
 * "class": {
 * "w-full": true,
 * "h-12": true,
 * "flex": true
 * },
 * "type": {
 * "text": true
 * }
 * },
 * "activeElement": true,
 * "innerHtml": {
 * "Roboto": true,
 * "ProductSans": false
 * },
 * "innerText": {
 * "Hello": true,
 * "hi": true
 * },
 * "value" : {
 * "This_field_is required&": false
 *  }
 * }
 */
@SuppressWarnings("FieldCanBeLocal")
public class ElementState {
    private static final String[] REQUIRED_KEYS = { "tagName" };

    public final String tagName;
    public final Map<String, Map<String, String>> attributes;
    public final Map<String, String> innerHtml;
    public final Map<String, String> innerText;
    public final Map<String, String> value;
    /**
     * Set to -1 when the JSON has no "index".
     */
    public final int index;

    public ElementState(String tagName, Map<String, Map<String, String>> attributes, boolean activeElement, Map<String, String> innerHtml, Map<String, String> innerText, Map<String, String> value, String url, int index) {
        this.tagName = tagName;
        this.attributes = attributes;
        this.innerHtml = innerHtml;
        this.innerText = innerText;
        this.value = value;
        this.index = index;
    }

    public static ElementState fromJson(JSONObject json) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);

        String tagName = json.getString("tagName");

        JSONObject attributesJson = json.optJSONObject("attributes");
        // The attribute map is created even when "attributes" is absent, so hasAttributes is false
        // for an empty map rather than a null one.
        Map<String, Map<String, String>> attributes = new HashMap<>();
        if (attributesJson != null) {
            Iterator<String> iterator = attributesJson.keys();
            while (iterator.hasNext()) {
                String attributeName = iterator.next();
                // getJSONObject throws when an attribute's value is not an object. A single
                // malformed attribute therefore fails the whole parse.
                JSONObject attributeNameObject = attributesJson.getJSONObject(attributeName);
                Map<String, String> attributesValue = JsonUtils.toStringMap(attributeNameObject);
                attributes.put(attributeName, attributesValue);
            }
        }

        boolean activeElement = json.optBoolean("activeElement", false);
        // The same conversion is applied to all three optional objects. Their values reach the
        // getters as strings.
        Map<String, String> innerHtml = JsonUtils.toStringMap(json.optJSONObject("innerHtml"));
        Map<String, String> innerText = JsonUtils.toStringMap(json.optJSONObject("innerText"));
        Map<String, String> value = JsonUtils.toStringMap(json.optJSONObject("value"));
        String url = json.optString("url");
        // A missing "index" yields -1.
        int index = json.optInt("index", -1);

        return new ElementState(tagName, attributes, activeElement, innerHtml, innerText, value, url, index);
    }

    public boolean hasAttributes() {
        return this.attributes != null && !this.attributes.isEmpty();
    }

    public boolean hasInnerHtml() {
        return this.innerHtml != null && !this.innerHtml.isEmpty();
    }

    public boolean hasInnerText() {
        return this.innerText != null && !this.innerText.isEmpty();
    }

    public boolean hasValue() {
        return this.value != null && !this.value.isEmpty();
    }

    public Map<String, String> getAttribute(String attribute) {
        // A null or empty attribute name returns null without touching the map. A name that is not
        // present also returns null.
        if (hasAttributes() && attribute != null && !attribute.isEmpty()) {
            return this.attributes.get(attribute);
        }
        return null;
    }

    public String getInnerHtml(String key) {
        // The same guard is used in all four getters. A null result can mean an empty map, a bad
        // key or an absent key.
        if (hasInnerHtml() && key != null && !key.isEmpty()) {
            return this.innerHtml.get(key);
        }
        return null;
    }

    public String getInnerText(String key) {
        if (hasInnerText() && key != null && !key.isEmpty()) {
            return this.innerText.get(key);
        }
        return null;
    }

    public String getValue(String key) {
        if (hasValue() && key != null && !key.isEmpty()) {
            return this.value.get(key);
        }
        return null;
    }
}
