/*
 * Models a flow parsed from JSON: an id, a name, an optional type, per-language text and two page
 * lists. fromJson sorts each entry of the "pages" array into pages or webPages by that page's
 * isWeb flag, and the copy constructor rebuilds both lists from Page copies.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import is.leap.android.core.util.JsonUtils;

public class Flow {

    public final int flowId;
    public final String name;
    public final String type;
    public final Map<String, String> flowText;
    public List<Page> pages;
    public List<Page> webPages;
    /**
     * Checked by JsonUtils.requireKeys before any field is read; these are the only two values
     * fromJson reads with the throwing getters.
     */
    private static final String [] REQUIRED_KEYS = { "id", "name" };

    /**
     * Each non-null page is copied through the Page copy constructor and null entries are dropped,
     * while flowText is the same map object as in the source flow, so edits to it show in both
     * flows; a null list in the source stays null here.
     */
    public Flow(Flow flow) {
        flowId = flow.flowId;
        name = flow.name;
        type = flow.type;
        flowText = flow.flowText;
        if (flow.pages != null) {
            pages = new ArrayList<>();
            for (Page flowPage : flow.pages) {
                if (flowPage == null) continue;
                pages.add(new Page(flowPage));
            }
        }
        if (flow.webPages != null) {
            webPages = new ArrayList<>();
            for (Page flowPage : flow.webPages) {
                if (flowPage == null) continue;
                webPages.add(new Page(flowPage));
            }
        }
    }

    public Flow(int flowId, String name, String type, Map<String, String> flowText, List<Page> pages, List<Page> webPages) {
        this.flowId = flowId;
        this.name = name;
        this.type = type;
        this.flowText = flowText;
        this.pages = pages;
        this.webPages = webPages;
    }

    public static Flow fromJson(JSONObject json) {
        JsonUtils.requireKeys(json, REQUIRED_KEYS);
        int flowId = json.getInt("id");
        String name = json.getString("name");
        // optString yields an empty string, not null, when "type" is missing.
        String type = json.optString("type");
        Map<String, String> flowText = new HashMap<>();
        // Each key of "flowText" is taken as a language code mapped to its text, and an absent
        // object leaves an empty map.
        JSONObject flowTextJson = json.optJSONObject("flowText");
        if (flowTextJson != null) {
            for (Iterator<String> it = flowTextJson.keys(); it.hasNext(); ) {
                String languageCode = it.next();
                String languageText = flowTextJson.getString(languageCode);
                flowText.put(languageCode, languageText);
            }
        }
        JSONArray pagesJson = json.optJSONArray("pages");
        List<Page> pages = null;
        List<Page> webPages = null;
        // Both lists are null when "pages" is missing and both non-null when it is present, even
        // if every page lands in one of them.
        if (pagesJson != null) {
            pages = new ArrayList<>();
            webPages = new ArrayList<>();
            for (int pagesIndex = 0; pagesIndex < pagesJson.length(); pagesIndex++) {
                JSONObject pageJson = pagesJson.getJSONObject(pagesIndex);
                Page page = Page.fromJson(pageJson);
                if (page.isWeb) {
                    webPages.add(page);
                } else {
                    pages.add(page);
                }
            }
        }
        return new Flow(flowId, name, type, flowText, pages, webPages);
    }
}
