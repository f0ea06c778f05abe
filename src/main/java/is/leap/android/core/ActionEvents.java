/*
 * Builds an ActionEvents from JSON. parse rejects a null object or a missing or empty "events"
 * array. parseEvents then turns each inner array into one group of ElementCondition objects made
 * by ElementCondition.fromJson, and the "action" string is read alongside. The result keeps the
 * JSON nesting: a list of groups of conditions.
 */
package is.leap.android.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionEvents {
    public List<List<ElementCondition>> events;
    public String action;

    public ActionEvents(List<List<ElementCondition>> events, String action) {
        this.events = events;
        this.action = action;
    }

    /**
     * Returns null instead of an object with no groups. A missing "action" key gets optString's
     * default value and does not cause a rejection.
     */
    public static ActionEvents parse(JSONObject eventsObject) {
        if (eventsObject == null) {
            return null;
        }
        JSONArray acceptedEventsConditionArray = eventsObject.optJSONArray("events");
        if (acceptedEventsConditionArray == null || acceptedEventsConditionArray.length() == 0) {
            return null;
        }

        List<List<ElementCondition>> events = parseEvents(acceptedEventsConditionArray);
        String action = eventsObject.optString("action");
        return new ActionEvents(events, action);
    }

    /**
     * Outer entries that are not arrays are skipped, so the result can be shorter than the input.
     * Inner entries that are not objects are also skipped, yet their group is still added. For
     * example, [[{...},5],"x",[]] gives two groups: one with a single condition and one empty.
     */
    public static List<List<ElementCondition>> parseEvents(JSONArray acceptedEventsConditionArray) {
        List<List<ElementCondition>> acceptedEvents = new ArrayList<>();
        for (int index = 0; index < acceptedEventsConditionArray.length(); index++) {
            List<ElementCondition> andBlock = new ArrayList<>();
            JSONArray eventAndBlockConditionObject = acceptedEventsConditionArray.optJSONArray(index);
            if (eventAndBlockConditionObject == null) {
                continue;
            }

            for (int acceptedEventsConditionIndex = 0; acceptedEventsConditionIndex < eventAndBlockConditionObject.length(); acceptedEventsConditionIndex++) {
                JSONObject eventConditionObject = eventAndBlockConditionObject.optJSONObject(acceptedEventsConditionIndex);
                if (eventConditionObject == null) {
                    continue;
                }

                ElementCondition elementCondition = ElementCondition.fromJson(eventConditionObject);
                andBlock.add(elementCondition);
            }

            acceptedEvents.add(andBlock);
        }

        return acceptedEvents;
    }
}
