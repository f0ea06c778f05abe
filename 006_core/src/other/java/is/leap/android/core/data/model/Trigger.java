/*
 * Parses a stage trigger object, keeping its type string plus either a delay string or a map of
 * event parameters. Only the branch matching the type fills its field, so a "delay" trigger has
 * null eventParams and an "event" trigger has null delay. The query methods then compare the type
 * or the event's "value" entry against fixed strings.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * {
 * "type": "delay",
 * "delay": "1000",
 * "event": {
 * "key": "value"
 * }
 * }
 */
public class Trigger {
    public String type;
    public String delay;
    public Map<String, String> eventParams;

    public Trigger(String type, String delay, Map<String, String> eventParams) {
        this.type = type;
        this.delay = delay;
        this.eventParams = eventParams;
    }

    public static Trigger fromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        // optString returns "" for a missing key, so type is never null and the equals calls below
        // cannot throw on it.
        String type = jsonObject.optString("type");
        String delay = null;
        Map<String, String> eventParams = null;
        if (type.equals("delay")) {
            delay = jsonObject.optString("delay");
            // An empty delay string is stored as null, which getDelayMillis then reports as -1.
            if (delay.isEmpty()) {
                delay = null;
            }
        }
        if (type.equals("event")) {
            // getJSONObject throws when "event" is missing or not an object. An empty object
            // leaves eventParams null.
            JSONObject eventJson = jsonObject.getJSONObject("event");
            if (eventJson != null && eventJson.length() > 0) {
                if (eventJson != null) {
                    eventParams = JsonUtils.toStringMap(eventJson);
                }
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

    /**
     * This matches the map's "value" entry. For example, {"key":"value","value":"optIn"} returns
     * true.
     */
    public boolean isOptIn() {
        if (eventParams == null || eventParams.isEmpty())
            return false;

        return "optIn".equals(eventParams.get("value"));
    }

    public boolean isShowAui() {
        if (eventParams == null || eventParams.isEmpty())
            return false;

        return "showAUI".equals(eventParams.get("value"));
    }

    public long getDelayMillis() {
        long delayMillis = -1;
        try {
            // parseLong throws NumberFormatException for null or non-numeric text; the catch keeps
            // -1. "1000" gives 1000, while "1s" gives -1.
            delayMillis = Long.parseLong(delay);
        } catch (NumberFormatException e) {
            // ignored
        }
        return delayMillis;
    }
}
