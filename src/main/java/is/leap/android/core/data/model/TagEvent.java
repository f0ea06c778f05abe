/*
 * Holds tagged-event rules: a list of groups of TagIdentifier conditions plus an action string.
 * build parses a JSON "events" array of arrays into these groups. isJinyEnabled reports whether
 * the action is exactly "enable". The no-arg constructor starts with an empty list and the enable
 * action, whereas build takes the action from JSON.
 */
package is.leap.android.core.data.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagEvent {

    public static final String EVENTS = "events";
    public static final String ACTION = "action";
    /**
     * Outer list holds one inner list per group of identifiers, in JSON order.
     */
    List<List<TagIdentifier>> events;
    String action;

    public TagEvent(List<List<TagIdentifier>> tagEvents, String action) {
        this.events = tagEvents;
        this.action = action;
    }

    public TagEvent() {
        this.events = new ArrayList<>();
        this.action = Action.ENABLE;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setEvents(List<List<TagIdentifier>> events) {
        this.events = events;
    }

    public List<List<TagIdentifier>> getEvents() {
        return events;
    }

    public String getAction() {
        return action;
    }

    /**
     * Null input, or a missing or empty events array, gives null rather than an empty TagEvent.
     */
    public static TagEvent build(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONArray eventArr = jsonObject.optJSONArray(EVENTS);
        if (eventArr == null || eventArr.length() == 0) {
            return null;
        }

        List<List<TagIdentifier>> listOfListOfTagIdentifier = getListOfListOfTagIdentifiers(eventArr);
        // A missing action becomes "", which makes isJinyEnabled false.
        String action = jsonObject.optString(ACTION);

        return new TagEvent(listOfListOfTagIdentifier, action);
    }

    /**
     * Outer elements that are not arrays are skipped, and so are inner elements that are not
     * objects. An inner array with no objects still adds an empty group. Example: [[{...}], "x",
     * []] yields two groups, the first with one identifier and the second empty.
     */
    private static List<List<TagIdentifier>> getListOfListOfTagIdentifiers(JSONArray eventArr) {
        List<List<TagIdentifier>> listOfListOfTagIdentifiers = new ArrayList<>();
        for (int i = 0; i < eventArr.length(); i++) {
            List<TagIdentifier> tagIdentifiersList = new ArrayList<>();
            JSONArray tagIdentifierArray = eventArr.optJSONArray(i);
            if(tagIdentifierArray != null){
                for (int j = 0; j < tagIdentifierArray.length(); j++) {
                    JSONObject jsonObject = tagIdentifierArray.optJSONObject(j);
                    if (jsonObject != null) {
                        tagIdentifiersList.add(TagIdentifier.build(jsonObject));
                    }
                }
                listOfListOfTagIdentifiers.add(tagIdentifiersList);
            }
        }
        return listOfListOfTagIdentifiers;
    }

    /**
     * A case-sensitive match on "enable"; a null or other action gives false.
     */
    public boolean isJinyEnabled() {
        return action != null && action.equals(Action.ENABLE);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
        String ENABLE = "enable";
        String DISABLE = "disable";
    }

}
