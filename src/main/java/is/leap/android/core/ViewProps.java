/*
 * Parses and holds the state and appearance properties used to check a view: selection, enabled,
 * focus, checked and error flags, text and hint maps, minimum alpha, background colour and class
 * name. fromJson reads each one from a JSON object and trims the text map to the allowed keywords.
 */
package is.leap.android.core;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewProps {
    /**
     * Flags are boxed so that each one can hold null rather than a forced true or false.
     */
    public final Boolean isSelected, isEnabled, isFocused, isChecked, checkError;
    public final Map<String, String> text, hint;
    public final Integer alphaGte;
    public final RgbaColor bgColor;
    public final String className;

    public ViewProps(Boolean isSelected, Boolean isEnabled, Boolean isFocused, Boolean isChecked, Boolean checkError, Map<String, String> text, Map<String, String> hint, Integer alphaGte, RgbaColor bgColor, String className) {
        this.isSelected = isSelected;
        this.isEnabled = isEnabled;
        this.isFocused = isFocused;
        this.isChecked = isChecked;
        this.checkError = checkError;
        this.text = text;
        this.hint = hint;
        this.alphaGte = alphaGte;
        this.bgColor = bgColor;
        this.className = className;
    }

    public static ViewProps fromJson(JSONObject json, List<String> keywords) throws JSONException {
        if (json == null) return null;
        Boolean isSelected = JsonUtils.getBoolean(json, "isSelected");
        Boolean isEnabled = JsonUtils.getBoolean(json, "isEnabled");
        Boolean isFocused = JsonUtils.getBoolean(json, "isFocused");
        Boolean isChecked = JsonUtils.getBoolean(json, "isChecked");
        Boolean checkError = JsonUtils.getBoolean(json, "checkError");
        // optJSONObject yields null when "bgColor" is absent or not an object, and
        // RgbaColor.fromJson returns null for that, so the colour is optional. A present object
        // missing a channel still throws.
        RgbaColor bgColor = RgbaColor.fromJson(json.optJSONObject("bgColor"));
        String className = JsonUtils.getString(json, "className");
        Integer alphaGte = JsonUtils.getInteger(json, "alphaGte");
        Map<String, String> textMap = JsonUtils.toNestedStringMap(json, "text");
        Map<String, String> hintMap = JsonUtils.toNestedStringMap(json, "hint");

        // Same keyword filter as MatchProps: text keys outside keywords are removed in place, and
        // a null keywords list keeps all entries.
        if (textMap != null && keywords != null) {
            for (Iterator<String> iterator = textMap.keySet().iterator(); iterator.hasNext(); ) {
                if (!keywords.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }

        // Unlike MatchProps.fromJson, no property is required here, so an object with none of
        // these keys still yields an instance.
        return new ViewProps(isSelected, isEnabled, isFocused, isChecked, checkError, textMap, hintMap, alphaGte, bgColor, className);
    }

}
