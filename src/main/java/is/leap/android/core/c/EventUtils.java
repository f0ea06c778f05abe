/*
 * Static helpers that classify element types by name and flatten an event JSON into the string map
 * given to the client event callback, dropping the session, deployment and project ids.
 */
package is.leap.android.core.c;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUtils {

    /**
     * A TOOLTIP counts as passive only without a description; BEACON, LABEL and FINGER_RIPPLE
     * always count.
     */
    public static boolean isPassiveElement(String elementType, boolean hasDescription) {
        if ("TOOLTIP".equals(elementType) && !hasDescription) {
            return true;
        }
        return "BEACON".equals(elementType)
                || "LABEL".equals(elementType)
                || "FINGER_RIPPLE".equals(elementType);
    }

    /**
     * A TOOLTIP counts only when it is expanded and has a description; HIGHLIGHT_WITH_DESC counts
     * only with a description.
     */
    public static boolean isHighlightElement(String elementType, boolean isExpand, boolean hasDescription) {
        if ("TOOLTIP".equals(elementType) && isExpand && hasDescription) {
            return true;
        }
        return "HIGHLIGHT_WITH_DESC".equals(elementType) && hasDescription;
    }

    /**
     * Example: {"id":"a","sessionId":"s","eventName":"flow_start"} yields {id=a,
     * eventName=flow_start}. Null input returns null, and getString can throw JSONException.
     */
    public static Map<String, String> toParamMap(JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) {
            return null;
        }

        Map<String, String> params = new HashMap<>();

        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (isInternalKey(key)) {
                continue;
            }
            String value = jsonObject.getString(key);
            params.put(key, value);
        }

        return params;
    }

    private static boolean isInternalKey(String key) {
        return "sessionId".equals(key)
                || "deploymentId".equals(key)
                || "projectId".equals(key);
    }
}
