/*
 * Parses a trigger's type along with either its delay string or its event parameters, and offers
 * predicates and a delay conversion used to decide how and when to fire. An absent type becomes
 * the empty string, which matches none of the predicates.
 */
package is.leap.android.core;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {
    public String type;
    public String delay;
    public Map<String, String> eventParams;

    public Trigger(String type, String delay, Map<String, String> eventParams) {
        this.type = type;
        this.delay = delay;
        this.eventParams = eventParams;
    }

    public static Trigger parse(JSONObject triggerJson) throws JSONException {
        if (triggerJson == null) return null;
        String type = triggerJson.optString("type");
        String delay = null;
        if (type.equals("delay")) {
            delay = triggerJson.optString("delay");
            // An empty delay is stored as null, so getDelayMillis returns -1.
            if (delay.isEmpty()) {
                delay = null;
            }
        }
        Map<String, String> eventParams = null;
        if (type.equals("event")) {
            // For "event" triggers a missing "event" object makes getJSONObject throw
            // JSONException.
            JSONObject eventJson = triggerJson.getJSONObject("event");
            // An empty event object leaves eventParams null, so isOptIn and isShowAui both return
            // false.
            if (eventJson != null && eventJson.length() != 0) {
                eventParams = JsonUtils.toStringMap(eventJson);
            } else {
                return new Trigger(type, delay, null);
            }
        }
        return new Trigger(type, delay, eventParams);
    }

    public boolean isDelayOrInstant() {
        return "delay".equals(type) || "instant".equals(type);
    }

    public boolean isDelay() {
        return "delay".equals(type);
    }

    public boolean isOptIn() {
        if (eventParams != null && !eventParams.isEmpty()) {
            return "optIn".equals(eventParams.get("value"));
        }
        return false;
    }

    public boolean isShowAui() {
        if (eventParams != null && !eventParams.isEmpty()) {
            return "showAUI".equals(eventParams.get("value"));
        }
        return false;
    }

    public long getDelayMillis() {
        // Returns -1 when the delay is null or not a whole number, since parseLong throws
        // NumberFormatException in both cases. For example, "1500" gives 1500 and "1.5s" gives -1.
        long delayMillis = -1;
        try {
            delayMillis = Long.parseLong(delay);
        } catch (NumberFormatException e) {
        }
        return delayMillis;
    }

}
