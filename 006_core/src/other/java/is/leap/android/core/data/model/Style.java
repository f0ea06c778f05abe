/*
 * Visual style for a displayed element: colours, alpha, elevation, corner radius, size limits,
 * content margin and stroke. fromJson reads each value with its own fallback, and the no-arg
 * constructor supplies a separate set of defaults.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class Style {
    public static final String EMPTY_STRING = "";
    public static final String COLOR_BLACK_HEX = "#000000";
    public static final String DEFAULT_BG_COLOR = "#B3000000";
    public String bgColor;
    public final float alpha;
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
     * These defaults differ from the fromJson fallbacks. The background is DEFAULT_BG_COLOR rather
     * than black, and contentMargin is 0 rather than -1.
     */
    public Style() {
        this.bgColor = DEFAULT_BG_COLOR;
        this.alpha = 1;
        this.elevation = -1;
        this.cornerRadius = -1;
        this.maxWidth = 1;
        this.maxHeight = 1;
        this.contentMargin = 0;
        this.strokeWidth = 0;
        this.strokeColor = COLOR_BLACK_HEX;
    }

    public static Style fromJson(JSONObject styleObject){
        if(styleObject == null)
            return null;
        // A missing bgColor or strokeColor falls back to black. An empty strokeColor is also
        // replaced with black below, but an empty bgColor is kept as it is.
        String bgColor = styleObject.optString("bgColor", COLOR_BLACK_HEX);
        String strokeColor = styleObject.optString("strokeColor", COLOR_BLACK_HEX);

        if(EMPTY_STRING.equals(strokeColor)){
            strokeColor = COLOR_BLACK_HEX;
        }

        // Alpha defaults to 1, fully opaque, when absent. The cast narrows the double to float.
        float alpha = (float) styleObject.optDouble("alpha", 1);
        // -1 is the fallback for elevation and cornerRadius when their keys are absent.
        float elevation = (float) styleObject.optDouble("elevation", -1);
        float cornerRadius = (float) styleObject.optDouble("cornerRadius", -1);

        // maxWidth and maxHeight fall back to 1 when absent.
        float maxWidth = (float) styleObject.optDouble("maxWidth", 1);
        float maxHeight = (float) styleObject.optDouble("maxHeight", 1);

        float strokeWidth = (float) styleObject.optDouble("strokeWidth", 0);
        int contentMargin = styleObject.optInt("contentMargin", -1);

        return new Style(bgColor,alpha,elevation,cornerRadius,maxWidth,maxHeight,contentMargin, strokeWidth, strokeColor);

    }
}
