/*
 * Mutable width and height pair that is serialized to JSON under "width" and "height".
 */
package is.leap.android.fetch.hierarchy.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPort {
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public int width;
    public int height;

    public ViewPort(int width, int height) {
        this.height = height;
        this.width = width;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // putOpt always stores these, since boxed ints are never null.
        jsonObject.putOpt(WIDTH, width);
        jsonObject.putOpt(HEIGHT, height);
        return jsonObject;
    }
}
