/*
 * Holds the visual settings of a panel: background and stroke colours, alpha, elevation, corner
 * radius, size limits, content margin and stroke width. There are two sets of defaults, and they
 * differ. The no-argument constructor uses DEFAULT_BG_COLOR and a content margin of 0, while
 * fromJSON falls back to black and -1 for missing keys.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class Style {

    public String bgColor;
    /**
     * The only final field; every other field can be changed after construction.
     */
    public final float alpha;
    public float elevation;
    public float cornerRadius;
    public float maxWidth;
    public float maxHeight;
    public int contentMargin;
    public float strokeWidth;
    public String strokeColor;

    public static final String DEFAULT_BG_COLOR = "#B3000000";
    public static final String COLOR_BLACK_HEX = "#000000";
    public static final String EMPTY_STRING = "";

    public Style(String bgColor, float alpha, float elevation, float cornerRadius, float maxWidth, float maxHeight,
                 int contentMargin, float strokeWidth, String strokeColor) {
        this.bgColor = bgColor;
        this.alpha = alpha;
        this.elevation = elevation;
        this.cornerRadius = cornerRadius;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.contentMargin = contentMargin;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    public Style() {
        this.bgColor = DEFAULT_BG_COLOR;
        this.alpha = 1;
        this.elevation = -1;
        this.cornerRadius = -1;
        // maxWidth and maxHeight default to 1 both here and in fromJSON.
        this.maxWidth = 1;
        this.maxHeight = 1;
        this.contentMargin = 0;
        this.strokeWidth = 0;
        this.strokeColor = COLOR_BLACK_HEX;
    }

    public static Style fromJSON(JSONObject jsonObject) {
        // A null object gives a null Style rather than one with default values.
        if(jsonObject == null) return null;
        // Unlike strokeColor, an empty bgColor is kept as it is.
        String bgColor = jsonObject.optString("bgColor", COLOR_BLACK_HEX);

        String strokeColor = jsonObject.optString("strokeColor", COLOR_BLACK_HEX);
        if (EMPTY_STRING.equals(strokeColor)) {
            strokeColor = COLOR_BLACK_HEX;
        }
        float alpha = (float) jsonObject.optDouble("alpha", 1);
        float elevation = (float) jsonObject.optDouble("elevation", -1);
        float cornerRadius = (float) jsonObject.optDouble("cornerRadius", -1);
        float maxWidth = (float) jsonObject.optDouble("maxWidth", 1);
        float maxHeight = (float) jsonObject.optDouble("maxHeight", 1);
        float strokeWidth = (float) jsonObject.optDouble("strokeWidth", 0);
        // A missing contentMargin becomes -1 here but 0 in the no-argument constructor.
        int contentMargin = jsonObject.optInt("contentMargin", -1);
        return new Style(bgColor, alpha, elevation, cornerRadius, maxWidth, maxHeight, contentMargin, strokeWidth, strokeColor);
    }
}
