/*
 * Represents one flow parsed from project JSON: its id, name, type, text map, pages split into
 * native and web lists, first step, and every stage of its pages indexed by unique id. fromJson
 * builds pages through PageConfig.fromJson and gathers their stages. The copy constructor gives
 * callers a Flow whose page lists can change without touching the source.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.ProjectParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flow {

    public static final String[] requiredFields = {"id", "name"};
    public final String type;
    public final int flowId;
    public List<PageConfig> nativePages;
    public List<PageConfig> webPages;
    public final String firstStep;
    public final Map<String, Stage> stagesByUniqueId;
    public final String name;
    public final Map<String, String> flowText;

    /**
     * Page lists are copied page by page through PageConfig's copy constructor, skipping null
     * pages. flowText and the Stage objects are shared with the source, and the stage map is a new
     * HashMap over the same entries.
     */
    public Flow(Flow flow) {
        this.flowId = flow.flowId;
        this.name = flow.name;
        this.type = flow.type;
        this.flowText = flow.flowText;
        this.firstStep = flow.firstStep;

        if (flow.nativePages != null) {
            this.nativePages = new ArrayList<>();
            for (PageConfig page : flow.nativePages) {
                if (page == null) continue;
                this.nativePages.add(new PageConfig(page));
            }
        }

        if (flow.webPages != null) {
            this.webPages = new ArrayList<>();
            for (PageConfig page : flow.webPages) {
                if (page == null) continue;
                this.webPages.add(new PageConfig(page));
            }
        }

        this.stagesByUniqueId = new HashMap<>(flow.stagesByUniqueId);
    }

    public Flow(int flowId, String name, String flowType, Map<String, String> flowText,
            List<PageConfig> nativePages, List<PageConfig> webPages, String firstStep,
            Map<String, Stage> stagesMap) {
        this.flowId = flowId;
        this.name = name;
        this.type = flowType;
        this.flowText = flowText;
        this.nativePages = nativePages;
        this.webPages = webPages;
        this.firstStep = firstStep;
        this.stagesByUniqueId = stagesMap;
    }

    public static Flow fromJson(JSONObject json, String baseUrl, String projectDirectory, ProjectParam projectParam) throws JSONException {
        // id and name are then read with getInt and getString, which throw JSONException when a
        // key is absent.
        JsonUtils.checkMandatoryKeys(json, requiredFields);

        int flowId = json.getInt("id");
        String name = json.getString("name");
        // The type is optional; optString returns a non-null string when the key is missing.
        String flowType = json.optString("type");
        Map<String, String> flowText = new HashMap<>();
        JSONObject flowTextObject = json.optJSONObject("flowText");
        if (flowTextObject != null) {
            Iterator<String> keys = flowTextObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = flowTextObject.getString(key);
                flowText.put(key, value);
            }
        }
        JSONArray pages = json.optJSONArray("pages");


        // Without a pages array both lists stay null; with one, both are created even if no page
        // lands in them.
        List<PageConfig> nativePages = null;
        List<PageConfig> webPages = null;

        Map<String, Stage> stagesMap = new HashMap<>();

        if (pages != null) {
            nativePages = new ArrayList<>();
            webPages = new ArrayList<>();
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                PageConfig pageConfig = PageConfig.fromJson(page, baseUrl, projectDirectory, projectParam);
                if (pageConfig.stages != null) {
                    for (Stage stage : pageConfig.stages) {
                        // Stages from all pages share one map, so a later stage with the same
                        // uniqueID replaces the earlier one.
                        stagesMap.put(stage.uniqueID, stage);
                    }
                }
                // A page goes to webPages when it has web identifiers and otherwise to
                // nativePages, never to both.
                if (pageConfig.hasWebIdentifiers) {
                    webPages.add(pageConfig);
                } else {
                    nativePages.add(pageConfig);
                }
            }
        }
        String firstStep = json.optString("firstStep");
        return new Flow(flowId, name, flowType, flowText, nativePages, webPages, firstStep, stagesMap);
    }

    @Override
    public String toString() {
        return "Flow: " + this.flowId;
    }
}
