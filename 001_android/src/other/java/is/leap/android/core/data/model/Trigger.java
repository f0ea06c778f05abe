/*
 * Describes when something fires: a type of instant, delay or event, with delay text for delayed
 * triggers or a string map for event triggers. The two static build overloads convert in both
 * directions, JSON to Trigger and Trigger to JSON. The predicates test the type and the event
 * map's "value" entry.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {

    public String type;
    /**
     * Kept as text; getDelay parses it on each call.
     */
    public String delay;
    public Map<String, String> event = null;
    public static final String TYPE = "type";
    public static final String DELAY = "delay";
    public static final String EVENT = "event";
    public static final String VALUE = "value";
    public static final String OPT_IN = "optIn";
    /**
     * Compared with the event map's "value" entry by isEventClickToShowAUI.
     */
    public static final String SHOW_ASSIST_AUI = "showAUI";

    public boolean isInstantOrDelay() {
        return TriggerType.DELAY.equals(type) || TriggerType.INSTANT.equals(type);
    }

    public boolean isDelay() {
        return TriggerType.DELAY.equals(type);
    }

    public Trigger(String type, String delay, Map<String, String> event) {
        this.type = type;
        this.delay = delay;
        this.event = event;
    }

    /**
     * putOpt skips null values, so a missing type or delay is left out of the output, and the
     * event map is written only when it is non-empty.
     */
    public static JSONObject build(Trigger trigger) throws JSONException {
        if (trigger == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt(TYPE, trigger.type);
        jsonObject.putOpt(DELAY, trigger.delay);
        Map<String, String> event = trigger.event;
        if (event != null && !event.isEmpty()) {
            jsonObject.putOpt(EVENT, JSONUtil.getJSONFromHashMap(event));
        }
        return jsonObject;
    }

    public static Trigger build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // optString never returns null, so a missing type becomes "" and matches neither branch
        // below.
        String type = jsonObject.optString(TYPE);
        String delay = null;
        Map<String, String> event = null;
        // The DELAY and EVENT key constants are compared here, and their text equals
        // TriggerType.DELAY and TriggerType.EVENT. An empty delay becomes null, which makes
        // getDelay return -1.
        if (type.equals(DELAY)) {
            delay = jsonObject.optString(DELAY);
            if (delay.isEmpty()) {
                delay = null;
            }
        }
        if (type.equals(EVENT)) {
            // For an event trigger the "event" key is required, since getJSONObject throws when it
            // is missing. An empty object gives a trigger with a null map.
            JSONObject eventObject = jsonObject.getJSONObject(EVENT);
            if (eventObject == null || eventObject.length() == 0) {
                return new Trigger(type, delay, event);
            }
            if (eventObject != null) {
                event = JSONUtil.getMapWithStringValue(eventObject);
            }
        }
        return new Trigger(type, delay, event);
    }

    /**
     * True only when the event map holds "value" equal to "optIn"; a null or empty map gives
     * false.
     */
    public boolean isEventClickToOptIn() {
        if (event != null && !event.isEmpty()) {
            String valueOfClickEvent = event.get(Trigger.VALUE);
            return OPT_IN.equals(valueOfClickEvent);
        } else return false;
    }

    public boolean isEventClickToShowAUI() {
        if (event != null && !event.isEmpty()) {
            String valueOfClickEvent = event.get(VALUE);
            return SHOW_ASSIST_AUI.equals(valueOfClickEvent);
        } else return false;
    }

    /**
     * Returns -1 when delay is null or not a whole number. For example, "1500" gives 1500, while
     * "1.5" and null both give -1.
     */
    public long getDelay() {
        long delay = -1;
        try {
            delay = Long.parseLong(this.delay);
        } catch (NumberFormatException ignored) {
            //exception not handled as default value needed is same. so, no flow diversion.
        }
        return delay;
    }

    /**
     * Source-retention constants, so they help only at compile time and nothing checks type
     * against them at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TriggerType {
        String INSTANT = "instant";
        String DELAY = "delay";
        String EVENT = "event";
    }
}
