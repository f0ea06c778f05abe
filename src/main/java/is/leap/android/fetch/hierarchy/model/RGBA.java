/*
 * Immutable four-channel color value that is read from a JSON object with keys "r", "g", "b" and
 * "a", and compared by field.
 */
package is.leap.android.fetch.hierarchy.model;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class RGBA {
    public static final String COLOR_RED = "r";
    public static final String COLOR_GREEN = "g";
    public static final String COLOR_BLUE = "b";
    public static final String COLOR_ALPHA = "a";
    public final int r;
    public final int g;
    public final int b;
    public final int a;

    public RGBA(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public static RGBA build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // A missing or non-integer key throws JSONException to the caller, while a null object
        // yields null.
        int r = jsonObject.getInt(COLOR_RED);
        int g = jsonObject.getInt(COLOR_GREEN);
        int b = jsonObject.getInt(COLOR_BLUE);
        int a = jsonObject.getInt(COLOR_ALPHA);

        return new RGBA(r, g, b, a);
    }

    /**
     * Because this takes an RGBA parameter, it overloads rather than overrides Object.equals. A
     * null argument throws.
     */
    public boolean equals(RGBA rgba) {
        return r == rgba.r && g == rgba.g && b == rgba.b && a == rgba.a;
    }

    public Rect toRect() {
        // The channels map to left, top, right and bottom in that order.
        return new Rect(r, g, b, a);
    }
}
