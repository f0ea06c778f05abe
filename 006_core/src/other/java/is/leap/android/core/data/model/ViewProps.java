/*
 * Parses an optional JSON object of view-state conditions into an immutable ViewProps. The
 * conditions are flags such as selected or enabled, text and hint maps, a text-match mode, a
 * minimum alpha, a background color and a class name. A null input gives null. The
 * supportedIdentifiers list filters the keys of the text map only; the hint map is kept as parsed.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A class to represent a ViewProps JSON Object
 * {
 * "isSelected": true,
 * "isEnabled": false,
 * "isFocused": false,
 * "isChecked": false,
 * "text": {
 * "textEquals": "{myText}",
 * "textContains": "{myText}",
 * "textIn": "{myText}"
 * },
 * "hint": {
 * "textEquals": "myHint",
 * "textContains": "myHint",
 * "textIn": "myHint"
 * },
 * "className": "myClassName"
 * }
 */
public class ViewProps {

    /**
     * The flags are boxed so that an unset condition can be held as null, distinct from false.
     */
    public final Boolean selected;
    public final Boolean enabled;
    public final Boolean focused;
    public final Boolean checked;
    public final Boolean checkError;
    public final Map<String, String> text;
    public final Map<String, String> hint;
    /**
     * This field always holds a non-empty string after fromJson, falling back to "textEquals".
     */
    public final String textRegex;
    public final Integer alphaGte;
    public final String className;
    public final ColorValue bgColor;

    // <editor-fold desc="Constructors">
    public ViewProps(Boolean selected, Boolean enabled, Boolean focused, Boolean checked, Boolean checkError, Map<String, String> text, Map<String, String> hint, String textRegex, Integer alphaGte, ColorValue bgColor, String className) {
        this.selected = selected;
        this.enabled = enabled;
        this.focused = focused;
        this.checked = checked;
        this.checkError = checkError;
        this.text = text;
        this.hint = hint;
        this.textRegex = textRegex;
        this.alphaGte = alphaGte;
        this.bgColor = bgColor;
        this.className = className;
    }
    // </editor-fold>

    // <editor-fold desc="Parse JSON">
    public static ViewProps fromJson(JSONObject response, List<String> supportedIdentifiers) {
        if (response == null)
            return null;

        Boolean selected = JsonUtils.getBoolean(response, "isSelected");
        Boolean enabled = JsonUtils.getBoolean(response, "isEnabled");
        Boolean focused = JsonUtils.getBoolean(response, "isFocused");
        Boolean checked = JsonUtils.getBoolean(response, "isChecked");
        Boolean checkError = JsonUtils.getBoolean(response, "checkError");
        String textRegex = JsonUtils.getString(response, "textRegex");
        // Both a missing and an empty "textRegex" fall back to "textEquals".
        if (textRegex == null || textRegex.isEmpty()) {
            textRegex = "textEquals";
        }
        // ColorValue.fromJson returns null when "bgColor" is absent. It throws if the object lacks
        // any of its four channels.
        ColorValue bgColor = ColorValue.fromJson(response.optJSONObject("bgColor"));
        String className = JsonUtils.getString(response, "className");
        Integer alphaGte = JsonUtils.getInteger(response, "alphaGte");

        Map<String, String> text = JsonUtils.getStringMap(response, "text");
        Map<String, String> hint = JsonUtils.getStringMap(response, "hint");

        // Filtering happens only when both are non-null. With a null supportedIdentifiers list
        // every text key is kept.
        if (text != null && supportedIdentifiers != null) {
            // drop text keys that are not supported identifiers
            Iterator<String> iterator = text.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!supportedIdentifiers.contains(key)) {
                    // Removal goes through the iterator, so keys can be dropped while iterating
                    // without a ConcurrentModificationException. For example, text
                    // {"textEquals":"a","textIn":"b"} with supported ["textEquals"] keeps only
                    // "textEquals".
                    iterator.remove();
                }
            }
        }

        return new ViewProps(selected, enabled, focused, checked, checkError, text, hint, textRegex, alphaGte, bgColor, className);
    }
    // </editor-fold>
}
