/*
 * Describes one app page as a LeapContext, with an optional link to a previous page and an ordered
 * list of stages. build checks the id and name keys and requires at least one identifier list. It
 * parses every stage in order, clamps the weight to at least 1 and reads the checkpoint flag; no
 * tag event or trigger reaches the superclass. The copy constructor gives the copy its own stage
 * list while sharing the Stage objects.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page extends LeapContext {

    /**
     * Boxed types, so an absent value can be held as null.
     */
    public final Integer prevId;
    public final Boolean mustHavePrevPage;
    public final List<Stage> stages;

    private static final String[] MANDATORY_FIELDS = {"id", "name"};

    public Page(int id, String name, Integer prevId, Boolean mustHavePrevPage, List<String> webIdentifiers, List<String> nativeIdentifiers,
                List<Stage> stages, int weight, TagEvent tagEvent, boolean checkPoint, String uniqueID) {
        super(id, name, nativeIdentifiers, webIdentifiers, weight, tagEvent, checkPoint, null, uniqueID);

        this.prevId = prevId;
        this.mustHavePrevPage = mustHavePrevPage;
        this.stages = stages;
    }

    public Page(Page page) {
        super(page);

        this.prevId = page.prevId;
        this.mustHavePrevPage = page.mustHavePrevPage;
        // A shallow copy: adding or removing stages on the copy leaves the source list alone, but
        // the Stage objects are shared.
        this.stages = page.stages == null ? null : new ArrayList<>(page.stages);
    }

    public static Page build(JSONObject jsonObject) throws JSONException {

        JSONUtil.containsKeys(jsonObject, MANDATORY_FIELDS);
        int id = jsonObject.getInt("id");
        String name = jsonObject.getString("name");
        Integer prevId = JSONUtil.optInteger(jsonObject, "prevId");
        Boolean mustHavePrevPage = JSONUtil.optBoolean(jsonObject, "mustHavePrevPage");
        List<String> webIdentifiers = JSONUtil.getStringList(jsonObject, "webIdentifiers", true);
        List<String> nativeIdentifiers = JSONUtil.getStringList(jsonObject, "nativeIdentifiers", true);
        // Either list may be missing, but not both.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid Page Object. Must have a native_identifiers or web_identifiers");
        }

        String uniqueID = jsonObject.optString("uniqueID");

        JSONArray stagesArray = jsonObject.optJSONArray("stages");
        // Stays null when "stages" is absent; an empty array gives an empty list.
        List<Stage> stages = null;
        if (stagesArray != null) {
            stages = new ArrayList<>();
            for (int i = 0; i < stagesArray.length(); i++) {
                JSONObject stageObj = stagesArray.getJSONObject(i);
                Stage stage = Stage.build(stageObj);
                stages.add(stage);
            }
        }

        // Weights of 0 or below become 1, the same rule LeapFlowDiscovery.build applies.
        int weight = jsonObject.optInt("weight", 1);
        if (weight <= 0) {
            weight = 1;
        }
        boolean checkPoint = jsonObject.optBoolean("checkpoint", false);

        // Pages built from JSON always carry a null tag event and, through the superclass call, a
        // null trigger.
        return new Page(id, name, prevId, mustHavePrevPage, webIdentifiers, nativeIdentifiers, stages, weight, null, checkPoint, uniqueID);
    }
}
