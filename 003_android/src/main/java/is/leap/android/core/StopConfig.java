package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class StopConfig {

  public final boolean stopEnabled;

  public StopConfig(boolean stopEnabled) {
     this.stopEnabled = stopEnabled;
  }

  /**
   * Null input gives null. stopEnabled defaults to false when the key is missing.
   */
  public static StopConfig fromJson(JSONObject loopConfigJson) {
    if(loopConfigJson == null) return null;

    boolean stopEnabled = loopConfigJson.optBoolean("stopEnabled", false);
    return new StopConfig(stopEnabled);
  }

  /**
   * Null input gives null, so callers can use putOpt to drop the key.
   */
  public static JSONObject toJson(StopConfig that) throws JSONException {
    if(that == null) return null;

    JSONObject pageObject = new JSONObject();
    pageObject.put("stopEnabled", that.stopEnabled);

    return pageObject;
  }
}
