/*
 * Mutable width and height pair, written to JSON under "width" and "height".
 */
package is.leap.android.snap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPort {

    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public int height;
    public int width;


    /**
     * Takes width before height, the reverse of the field order.
     */
    public ViewPort(int width, int height) {
        this.height = height;
        this.width = width;
    }

    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt(ViewPort.WIDTH, width);
        jsonObject.putOpt(ViewPort.HEIGHT, height);
        return jsonObject;
    }
}
