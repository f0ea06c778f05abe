/*
 * Parses a page JSON object into an immutable Page that, like Stage, extends LeapContext. fromJson
 * first checks that "id" and "name" are present. It then reads the optional previous-page fields
 * and the identifier lists, and rejects a page with neither identifier list. Each entry of the
 * "stages" array is parsed through Stage.fromJson. The copy constructor gives a copy its own stage
 * lists but shares the Stage objects inside them.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent a Page JSON Object
 */
public class Page extends LeapContext {

    private static final String[] REQUIRED_KEYS = { "id", "name" };

    /**
     * Boxed types, so these two fields can hold null when the JSON leaves them unset.
     */
    public final Integer prevId;
    public final Boolean mustHavePrevPage;
    public final List<Stage> nativeStages;
    public final List<Stage> webStages;

    // <editor-fold desc="Constructors">
    public Page(int id, String name, Integer prevId, Boolean mustHavePrevPage, List<String> webIdentifiers, List<String> nativeIdentifiers, List<Stage> nativeStages, List<Stage> webStages, int weight, boolean isWeb, TaggedEvents taggedEvents, boolean checkpoint){
        // Pages have no trigger, so null is passed. This constructor lists webIdentifiers before
        // nativeIdentifiers, while the super call takes native first; callers must follow this
        // constructor's order.
        super(id, name, nativeIdentifiers, webIdentifiers, weight, isWeb, taggedEvents, checkpoint, null);
        this.prevId = prevId;
        this.mustHavePrevPage = mustHavePrevPage;
        this.nativeStages = nativeStages;
        this.webStages = webStages;
    }

    /**
     * Copy constructor. Non-null stage lists are copied into new ArrayLists, so adding or removing
     * stages on the copy leaves the source lists untouched. The Stage objects inside are shared.
     */
    public Page(Page page) {
        super(page);
        prevId = page.prevId;
        mustHavePrevPage = page.mustHavePrevPage;
        nativeStages = page.nativeStages == null ? null : new ArrayList<>(page.nativeStages);
        webStages = page.webStages == null ? null : new ArrayList<>(page.webStages);
    }
    // </editor-fold>

    // <editor-fold desc="Parse JSON">
    public static Page fromJson(JSONObject response) {

        JsonUtils.validateRequiredKeys(response, REQUIRED_KEYS); // required keys validation

        int id = response.getInt("id");
        String name = response.getString("name");

        Integer prevId = JsonUtils.getInteger(response, "prevId");
        Boolean mustHavePrevPage = JsonUtils.getBoolean(response, "mustHavePrevPage");
        List<String> webIdentifiers = JsonUtils.getStringList(response, "webIdentifiers", true);
        List<String> nativeIdentifiers = JsonUtils.getStringList(response, "nativeIdentifiers", true);

        // At least one identifier list must be non-null; otherwise parsing fails with a
        // JSONException.
        if (nativeIdentifiers == null && webIdentifiers == null)
            throw new JSONException("Invalid Page Object. Must have a native_identifiers or web_identifiers");

        // optJSONArray gives null when "stages" is missing or not an array. In that case both
        // stage lists stay null rather than empty.
        JSONArray stageArray = response.optJSONArray("stages");
        List<Stage> nativeStages = null, webStages = null;
        boolean isWeb = response.optBoolean("isWeb", false);

        if (stageArray != null) {
            nativeStages = new ArrayList<>();
            webStages = new ArrayList<>();

            for (int j = 0; j < stageArray.length(); j++) {
                JSONObject stagesJson = stageArray.getJSONObject(j);

                // The page's isWeb flag is handed to every stage, so stages inherit the page's web
                // or native mode.
                Stage stage = Stage.fromJson(stagesJson, isWeb);

                // All stages land in one list. For example, with isWeb true and three stages,
                // webStages has three entries and nativeStages is empty but non-null.
                if (isWeb)
                    webStages.add(stage);
                else
                    nativeStages.add(stage);
            }
        }

        // Weight defaults to 1, and zero or negative values are raised to 1; a weight of -2
        // becomes 1.
        int weight = response.optInt("weight", 1);

        if (weight <= 0)
            weight = 1;

        boolean checkpoint = response.optBoolean("checkpoint", false);

        // Arguments follow the constructor's web-then-native order. Tagged events are not read
        // from page JSON, so null is passed.
        return new Page(id, name, prevId, mustHavePrevPage, webIdentifiers, nativeIdentifiers, nativeStages, webStages, weight, isWeb, null, checkpoint);
    }
    // </editor-fold>

    @Override
    public boolean hasNativeIdentifiers() {
        // An empty list counts as having no native identifiers, the same as null.
        return nativeIdentifiers != null && nativeIdentifiers.size() > 0;
    }

}
