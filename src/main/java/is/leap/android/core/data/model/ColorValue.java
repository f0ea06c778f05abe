/*
 * Holds one RGBA color parsed from a JSON object with integer "r", "g", "b" and "a" keys. fromJson
 * returns null for a null object and throws when any of the four keys is missing. matches compares
 * two colors channel by channel.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent color value JSON Object
 * {
 * "r": 255,
 * "g": 255,
 * "b": 255,
 * "a": 0
 * }
 */
public class ColorValue {

    public final int red;
    public final int green;
    public final int blue;
    public final int alpha;

    // <editor-fold desc="Constructors">
    public ColorValue(int r, int g, int b, int a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
    }
    // </editor-fold>

    // <editor-fold desc="Parse JSON">
    public static ColorValue fromJson(JSONObject json) throws JSONException {
        if (json == null) return null;
        int r = json.getInt("r");
        int g = json.getInt("g");
        int b = json.getInt("b");
        int a = json.getInt("a");

        return new ColorValue(r, g, b, a);
    }

    public boolean matches(ColorValue color) {
        // All four channels must be exactly equal, with no tolerance. The argument must be
        // non-null, or the field access throws.
        return red == color.red &&
                green == color.green &&
                blue == color.blue &&
                alpha == color.alpha;
    }
    // </editor-fold>
}
