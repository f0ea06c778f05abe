package is.leap.android.fetch.hierarchy;

import is.leap.android.fetch.hierarchy.model.Layout;

import java.util.Map;

import org.json.JSONObject;

/**
 * onLayoutFinish and then onFinish are called together, at once when no web view is pending, or
 * later from the last JavaScript callback.
 */
public interface FinishListener {

  /**
   * This method is called when the processing of application hierarchy is finished. This hierarchy
   * data is a JSONObject.
   * @param jsonObject application hierarchy data in JSON format.
   */
  void onFinish(JSONObject jsonObject);

  /**
   * When application layout traversal is finished this method is called.
   * This method is called before onFinish. It is an intermediate call where you get all the traversed nodes.
   *
   * @param map map containing all the nodes in the application's hierarchy. Key of the map is the UUID of the
   *            corresponding node. Value is the node object itself.
   */
  void onLayoutFinish(Map<String, Layout> map);
}
