/*
 * Parses a tagged-events JSON object into a two-level list of ElementCondition values plus an
 * action string, which it hands to the constructor. fromJson returns null when the object is null
 * or when "events" is missing or empty. Each inner JSON array becomes one inner list, and each
 * object inside it is parsed through ElementCondition.fromJson.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.ElementCondition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class to represent Tagged Events JSON Object
 */
public class TaggedEvents {

    // <editor-fold desc="Constructors">
    public TaggedEvents(List<List<ElementCondition>> events, String action) {
    }
    // </editor-fold>

    // <editor-fold desc="Parse JSON">
    public static TaggedEvents fromJson(JSONObject json) {
        if (json == null)
            return null;

        JSONArray eventsArray = json.optJSONArray("events");
        // An empty events array is treated the same as a missing one and yields null.
        if (eventsArray == null || eventsArray.length() == 0)
            return null;

        List<List<ElementCondition>> events = parseEvents(eventsArray);
        // optString gives "" when "action" is absent.
        String action = json.optString("action");

        return new TaggedEvents(events, action);
    }

    private static List<List<ElementCondition>> parseEvents(JSONArray eventsArray) {
        List<List<ElementCondition>> events = new ArrayList<>();
        List<ElementCondition> taggedEvents;
        JSONArray dimensionArray;
        JSONObject taggedEventJson;
        ElementCondition taggedEvent;

        for (int i = 0; i < eventsArray.length(); i++) {
            taggedEvents = new ArrayList<>();
            // optJSONArray returns null for elements that are not arrays, and those elements are
            // skipped entirely.
            dimensionArray = eventsArray.optJSONArray(i);

            if (dimensionArray != null) {
                for (int j = 0; j < dimensionArray.length(); j++) {
                    taggedEventJson = dimensionArray.optJSONObject(j);
                    // Non-object entries inside an inner array are skipped. An inner array with no
                    // objects still adds an empty list. For example, [[{...}, 5], "x", []] gives
                    // two lists: one condition and empty.
                    if (taggedEventJson != null) {
                        taggedEvent = ElementCondition.fromJson(taggedEventJson);
                        taggedEvents.add(taggedEvent);
                    }
                }

                events.add(taggedEvents);
            }
        }

        return events;
    }
    // </editor-fold>
}
