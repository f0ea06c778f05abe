/*
 * Visual settings for a displayed element: background and stroke colours, alpha, elevation, corner
 * radius, maximum size fractions, content margin and stroke width. The no-arg constructor and
 * build supply different defaults, so a Style from one can differ from the other even when no
 * values were given. build returns null for null input.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class Style {

    /**
     * Used only by the no-arg constructor; build falls back to black for a missing bgColor
     * instead.
     */
    public static final String DEFAULT_BG_COLOR = "#B3000000";
    public static final String COLOR_BLACK_HEX = "#000000";
    public static final String EMPTY_STRING = "";
    public final float alpha;
    public String bgColor;
    public float elevation;
    public float cornerRadius;
    public float maxWidth;
    public float maxHeight;
    public int contentMargin;
    public float strokeWidth;
    public String strokeColor;

    public Style(String bgColor, float alpha, float elevation, float cornerRadius, float maxWidth, float maxHeight, int contentMargin, float strokeWidth, String strokeColor) {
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

    /**
     * Content margin defaults to 0 here, while build uses -1 when the key is missing.
     */
    public Style() {
        this.bgColor = DEFAULT_BG_COLOR;
        this.alpha = 1.0f;
        this.elevation = -1;
        this.cornerRadius = -1;
        this.maxWidth = 1.0f;
        this.maxHeight = 1.0f;
        this.contentMargin = 0;
        this.strokeWidth = 0.0f;
        this.strokeColor = COLOR_BLACK_HEX;
    }

    public static Style build(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        String bgColor = jsonObject.optString("bgColor", COLOR_BLACK_HEX);
        String strokeColor = jsonObject.optString("strokeColor", COLOR_BLACK_HEX);

        // An empty strokeColor falls back to black, but an empty bgColor is kept as sent.
        if(EMPTY_STRING.equals(strokeColor)) {
            strokeColor = COLOR_BLACK_HEX;
        }

        // JSON numbers are read as doubles and narrowed to float.
        float alpha = (float) jsonObject.optDouble("alpha", 1.0);
        float elevation = (float) jsonObject.optDouble("elevation", -1.0);
        float cornerRadius = (float) jsonObject.optDouble("cornerRadius", -1.0);
        float maxWidth = (float) jsonObject.optDouble("maxWidth", 1.0);
        float maxHeight = (float) jsonObject.optDouble("maxHeight", 1.0);
        float strokeWidth = (float) jsonObject.optDouble("strokeWidth", 0.0);
        int contentMargin = jsonObject.optInt("contentMargin", -1);

        return new Style(bgColor, alpha, elevation, cornerRadius, maxWidth, maxHeight, contentMargin, strokeWidth, strokeColor);
    }
}
