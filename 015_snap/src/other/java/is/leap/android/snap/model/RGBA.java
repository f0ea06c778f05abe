/*
 * Colour value with four immutable integer channels, read from a JSON object with keys r, g, b and
 * a.
 */
package is.leap.android.snap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RGBA {

    public static final String COLOR_BLUE = "b";
    public static final String COLOR_GREEN = "g";
    public static final String COLOR_RED = "r";
    public static final String COLOR_ALPHA = "a";

    public final int r;
    public final int b;
    public final int g;
    public final int a;


    public RGBA(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public static RGBA build(JSONObject jsonObject) throws JSONException {
        // Null input gives null, and any missing or non-integer key makes getInt throw
        // JSONException.
        if (jsonObject == null) return null;
        int r = jsonObject.getInt(COLOR_RED);
        int g = jsonObject.getInt(COLOR_GREEN);
        int b = jsonObject.getInt(COLOR_BLUE);
        int a = jsonObject.getInt(COLOR_ALPHA);
        return new RGBA(r, g, b, a);
    }

    /**
     * Compares all four channels; the argument must be non-null.
     */
    public boolean equals(RGBA rgba) {
        return this.r == rgba.r && this.g == rgba.g && this.b == rgba.b && this.a == rgba.a;
    }
}
