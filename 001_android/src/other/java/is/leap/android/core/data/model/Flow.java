/*
 * Turns a flow JSON object into a Flow whose pages are split into a native list and a web list,
 * and can also copy an existing Flow. build reads id and name as required values and type,
 * per-language text and firstStep as optional ones. It then passes each entry of "pages" to
 * Page.build and files the page by its hasWebIdentifiers flag. The copy constructor shares the
 * header values and the text map with the source but builds new page lists.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flow {

    public final int id;
    public final String name;
    public final String type;
    public final Map<String, String> flowText;
    public final String firstStep;
    /**
     * Null when the source JSON had no "pages" array. Empty when the array existed but held no
     * page of that kind.
     */
    public List<Page> nativePageList;
    public List<Page> webPageList;

    private static final String[] MANDATORY_FIELDS = {"id", "name"};

    /**
     * Header fields are copied by reference, so flowText is the same map object as in the source.
     * Each page list is rebuilt from Page(Page) results, skipping null entries, and a null source
     * list stays null.
     */
    public Flow(Flow flow) {

        id = flow.id;
        name = flow.name;
        type = flow.type;
        flowText = flow.flowText;
        firstStep = flow.firstStep;

        List<Page> nativePages = flow.nativePageList;
        if (nativePages != null) {
            nativePageList = new ArrayList<>();
            for (Page nativePage : nativePages) {
                if (nativePage != null) {
                    Page clonedNativePage = new Page(nativePage);
                    nativePageList.add(clonedNativePage);
                }
            }
        }

        List<Page> webPages = flow.webPageList;
        if (webPages != null) {
            webPageList = new ArrayList<>();
            for (Page webPage : webPages) {
                if (webPage != null) {
                    Page clonedWebPage = new Page(webPage);
                    webPageList.add(clonedWebPage);
                }
            }
        }
    }

    public Flow(int id, String name, String type, Map<String, String> flowText, List<Page> nativePageList, List<Page> webPageList, String firstStep) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.flowText = flowText;
        this.nativePageList = nativePageList;
        this.webPageList = webPageList;
        this.firstStep = firstStep;
    }

    public static Flow build(JSONObject jinyFlowObj)  throws JSONException {

        // Runs with MANDATORY_FIELDS ahead of the reads. getInt and getString below also throw
        // JSONException when id or name is absent.
        JSONUtil.containsKeys(jinyFlowObj, MANDATORY_FIELDS);

        int flowId = jinyFlowObj.getInt("id");
        String flowName = jinyFlowObj.getString("name");
        // optString yields an empty string, not null, when "type" is absent; the same holds for
        // firstStep.
        String flowType = jinyFlowObj.optString("type");

        Map<String, String> jinyFlowText = new HashMap<>();
        JSONObject jinyFlowTextObj = jinyFlowObj.optJSONObject("flowText");
        if (jinyFlowTextObj != null) {
            Iterator<String> keysIter = jinyFlowTextObj.keys();
            while (keysIter.hasNext()) {
                String langCode = keysIter.next();
                // Each key of flowText is a language code mapped to its text. The map is empty,
                // not null, when flowText is absent.
                jinyFlowText.put(langCode, jinyFlowTextObj.getString(langCode));
            }
        }

        List<Page> nativePageList = null, webPageList = null;
        JSONArray pageArray = jinyFlowObj.optJSONArray("pages");
        // Both lists are created together, so they are either both null or both non-null. Example:
        // three pages of which two have web identifiers give webPageList size 2 and nativePageList
        // size 1.
        if (pageArray != null) {
            nativePageList = new ArrayList<>();
            webPageList = new ArrayList<>();

            for (int i = 0; i < pageArray.length(); i++) {
                Page page = Page.build(pageArray.getJSONObject(i));
                if (page.hasWebIdentifiers) {
                    webPageList.add(page);
                } else {
                    nativePageList.add(page);
                }
            }
        }

        String firstStep = jinyFlowObj.optString("firstStep");

        return new Flow(flowId, flowName, flowType, jinyFlowText, nativePageList, webPageList, firstStep);

    }

}
