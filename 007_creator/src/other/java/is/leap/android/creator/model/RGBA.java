/*
 * Parses colours given as four integer channels r, g, b and a from a JSON object, and compares
 * them.
 */
package is.leap.android.creator.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable RGBA representation
 */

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

    /**
     * Returns null for a null object. Otherwise all four keys must be present and readable as ints
     * or getInt throws, and values are kept with no range check, so an r of 300 stays 300.
     */
    public static RGBA build(JSONObject object) throws JSONException {

        if (null == object) {
            return null;
        }

        int r = object.getInt(COLOR_RED);
        int g = object.getInt(COLOR_GREEN);
        int b = object.getInt(COLOR_BLUE);
        int a = object.getInt(COLOR_ALPHA);

        return new RGBA(r, g, b, a);
    }

    public boolean equals(RGBA rgba) {

        return r == rgba.r && g == rgba.g && b == rgba.b && a == rgba.a;
    }
}
