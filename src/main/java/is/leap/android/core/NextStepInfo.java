/*
 * Immutable holder for a step's next and prev identifiers and an optional list of following steps,
 * built from JSON by fromJson.
 */
package is.leap.android.core;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NextStepInfo {

    public final String next;
    public final String prev;
    public final List<String> nextSteps;

    public NextStepInfo(String next, String prev, List<String> nextSteps) {
        this.next = next;
        this.prev = prev;
        this.nextSteps = nextSteps;
    }

    public static NextStepInfo fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;

        // A missing next or prev key makes getString throw, while an absent nextSteps array leaves
        // nextSteps null.
        String next = jsonObject.getString("next");
        String prev = jsonObject.getString("prev");

        List<String> nextSteps = JsonUtils.getStringList(jsonObject, "nextSteps", true);

        return new NextStepInfo(next, prev, nextSteps);
    }

}
