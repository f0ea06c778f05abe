/*
 * Parses a page definition into a LeapContext that also carries a previous-page link, its stages
 * and the owning project param. fromJson requires id and name, and at least one native or web
 * identifier list. Every stage is parsed with the same base URL, directory and project param, and
 * an invalid stage fails the whole page. The copy constructor gives the copy its own stage list.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageConfig extends LeapContext {

  public final Integer prevId;
  public final Boolean mustHavePrevPage;
  public final List<Stage> stages;
  public final ProjectParam projectParam;
  public static final String[] requiredKeys = new String[] {"id", "name"};

  public PageConfig(
      int id,
      String name,
      Integer prevId,
      Boolean mustHavePrevPage,
      List<String> webIdentifiers,
      List<String> identifiers,
      List<Stage> stages,
      int weight,
      ActionEvents actionEvents,
      boolean isSuccess,
      String uniqueId,
      ProjectParam projectParam) {

    super(
        id,
        name,
        identifiers,
        webIdentifiers,
        weight,
        actionEvents,
        isSuccess,
        null,
        uniqueId,
        null);
    this.prevId = prevId;
    this.mustHavePrevPage = mustHavePrevPage;
    this.stages = stages;
    this.projectParam = projectParam;
  }

  public PageConfig(PageConfig copy) {
    super(copy);
    this.prevId = copy.prevId;
    this.mustHavePrevPage = copy.mustHavePrevPage;
    // The list is new but the Stage objects are shared. copy.stages must be non-null, which
    // fromJson does not ensure when stages are absent.
    this.stages = new ArrayList<>(copy.stages);
    this.projectParam = copy.projectParam;
  }

  public static PageConfig fromJson(
      JSONObject pageObj, String baseUrl, String projectDirectory, ProjectParam projectParam)
      throws JSONException {

    JsonUtils.checkMandatoryKeys(pageObj, requiredKeys);

    int pageId = pageObj.getInt("id");
    String pageName = pageObj.getString("name");
    Integer prevId = JsonUtils.getInteger(pageObj, "prevId");
    Boolean mustHavePrevPage = JsonUtils.getBoolean(pageObj, "mustHavePrevPage");
    List<String> webIdentifier = JsonUtils.getStringList(pageObj, "webIdentifiers", true);
    List<String> identifier = JsonUtils.getStringList(pageObj, "nativeIdentifiers", true);
    // Either identifier list alone is enough; only both missing is rejected.
    if (identifier == null && webIdentifier == null)
      throw new JSONException(
          "Invalid Page Object. Must have a native_identifiers" + " or web_identifiers");

    String uniqueID = pageObj.optString("uniqueID");

    List<Stage> stages = null;
    // A missing stages array leaves stages null, while an empty array gives an empty list.
    JSONArray stagesArr = pageObj.optJSONArray("stages");
    if (stagesArr != null) {
      stages = new ArrayList<>();
      for (int i = 0; i < stagesArr.length(); i++) {
        JSONObject stageObj = stagesArr.getJSONObject(i);
        Stage stage = Stage.fromJson(stageObj, baseUrl, projectDirectory, projectParam);
        stages.add(stage);
      }
    }

    // Missing, zero or negative weights become 1. For example, -3 gives 1 and 5 stays 5.
    int weight = pageObj.optInt("weight", 1);
    weight = weight <= 0 ? 1 : weight; // default value is 1

    // The JSON key is checkpoint; it becomes the context's success flag.
    boolean isSuccess = pageObj.optBoolean("checkpoint", false);
    return new PageConfig(
        pageId,
        pageName,
        prevId,
        mustHavePrevPage,
        webIdentifier,
        identifier,
        stages,
        weight,
        null,
        isSuccess,
        uniqueID,
        projectParam);
  }

  @Override
  public String toString() {
    return "Page: " + this.id;
  }
}
