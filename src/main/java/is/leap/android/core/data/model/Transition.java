/*
 * Parses a next/prev pair; null JSON gives null, but a present object must hold both keys or
 * getString throws JSONException.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Transition {

    public final String next;
    public final String prev;

    private Transition(String next, String prev) {
        this.next = next;
        this.prev = prev;
    }

    public static Transition build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        String next = jsonObject.getString("next");
        String prev = jsonObject.getString("prev");
        return new Transition(next, prev);
    }
}
