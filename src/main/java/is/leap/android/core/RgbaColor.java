/*
 * Immutable RGBA colour parsed from a JSON object with integer keys r, g, b and a, compared field
 * by field.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RgbaColor {
    public final int red, green, blue, alpha;

    public RgbaColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public static RgbaColor fromJson(JSONObject json) throws JSONException {
        if (json == null) return null;

        // getInt throws JSONException when any of the four keys is missing or not numeric, so a
        // partial colour object fails instead of defaulting.
        int red = json.getInt("r");
        int green = json.getInt("g");
        int blue = json.getInt("b");
        int alpha = json.getInt("a");

        return new RgbaColor(red, green, blue, alpha);
    }

    public boolean matches(RgbaColor other) {
        // All four channels must be equal. A null other throws NullPointerException.
        return red == other.red && green == other.green && blue == other.blue && alpha == other.alpha;
    }

}
