/*
 * Parses the "andBlocks" array of a page config into Rule objects made by Rule.fromJson, keeping
 * their JSON order.
 */
package is.leap.android.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndBlocksContainer {
    public final List<Rule> andBlocks;
    public AndBlocksContainer(List<Rule> andBlocks) {
        this.andBlocks = andBlocks;
    }

    /**
     * A missing or empty array gives a container with an empty list, not null. An entry that is
     * not a JSONObject makes the cast throw ClassCastException.
     */
    public static AndBlocksContainer parse(JSONObject pageConfig) throws JSONException {
        JSONArray andBlocksJson = pageConfig.optJSONArray("andBlocks");
        List<Rule> andBlocks = new ArrayList<>();
        if (andBlocksJson == null || andBlocksJson.length() == 0) {
            return new AndBlocksContainer(andBlocks);
        }

        for (int index = 0; index < andBlocksJson.length(); index++) {
            JSONObject child = (JSONObject) andBlocksJson.get(index);
            andBlocks.add(Rule.fromJson(child));
        }
        return new AndBlocksContainer(andBlocks);
    }
}
