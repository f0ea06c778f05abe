/*
 * Describes the expected properties of a target view, parsed from JSON. These are optional state
 * flags, locale-keyed text and hint maps, a text match mode, an alpha threshold, a background
 * colour and a class name. build reads each value through JSONUtil and RGBA, then trims the text
 * map to the app's supported locales before constructing the immutable result.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewProps {
    /**
     * Boxed types let a flag or threshold hold null, which a primitive could not.
     */
    public final Boolean isSelected;
    public final Boolean isEnabled;
    public final Boolean isFocused;
    public final Boolean isChecked;
    public final Boolean checkError;
    public final Map<String, String> text;
    public final Map<String, String> hint;
    public final Integer alphaGte;
    public final RGBA bgColor;
    public final String textRegex;
    public final String className;

    public ViewProps(Boolean isSelected, Boolean isEnabled, Boolean isFocused, Boolean isChecked, Boolean checkError,
                     Map<String, String> text, Map<String, String> hint, String textRegex, Integer alphaGte,
                     RGBA bgColor, String className) {
        this.isSelected = isSelected;
        this.isEnabled = isEnabled;
        this.isFocused = isFocused;
        this.isChecked = isChecked;
        this.checkError = checkError;
        this.text = text;
        this.hint = hint;
        this.textRegex = textRegex;
        this.alphaGte = alphaGte;
        this.bgColor = bgColor;
        this.className = className;
    }

    public static ViewProps build(JSONObject jsonObject, List<String> supportedAppLocales) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        Boolean isSelected = JSONUtil.optBoolean(jsonObject, "isSelected");
        Boolean isEnabled = JSONUtil.optBoolean(jsonObject, "isEnabled");
        Boolean isFocused = JSONUtil.optBoolean(jsonObject, "isFocused");
        Boolean isChecked = JSONUtil.optBoolean(jsonObject, "isChecked");
        Boolean checkError = JSONUtil.optBoolean(jsonObject, "checkError");
        String textRegex = JSONUtil.optString(jsonObject, "textRegex");
        // A missing or empty textRegex defaults to "textEquals".
        if (textRegex == null || textRegex.isEmpty()) {
            textRegex = "textEquals";
        }

        JSONObject bgColorObj = jsonObject.optJSONObject("bgColor");
        RGBA bgColor = RGBA.build(bgColorObj);

        String className = JSONUtil.optString(jsonObject, "className");
        Integer alphaGTE = JSONUtil.optInteger(jsonObject, "alphaGte");
        Map<String, String> text = JSONUtil.getMapWithStringValue(jsonObject, "text");
        Map<String, String> hint = JSONUtil.getMapWithStringValue(jsonObject, "hint");

        // Only the text map is filtered; hint keeps every locale, and a null locale list skips
        // filtering. Removing through the key set iterator removes the entry from the map itself.
        // Example: text {"en": "Pay", "fr": "Payer"} with locales ["en"] leaves {"en": "Pay"}.
        if (text != null && supportedAppLocales != null) {
            Set<String> localeKeys = text.keySet();
            // Remove through the iterator so unsupported locales can be dropped while iterating
            Iterator<String> localeIterator = localeKeys.iterator();
            while (localeIterator.hasNext()) {
                String locale = localeIterator.next();
                if (supportedAppLocales.contains(locale)) {
                    continue;
                }
                localeIterator.remove();
            }
        }

        return new ViewProps(isSelected, isEnabled, isFocused, isChecked, checkError, text, hint,
                textRegex, alphaGTE, bgColor, className);
    }

}
