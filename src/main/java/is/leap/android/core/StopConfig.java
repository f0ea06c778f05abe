/*
 * Holds one stop flag; null JSON gives null, a missing stopEnabled gives false, and toJson maps
 * null back to null.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class StopConfig {

  public final boolean stopEnabled;

  public StopConfig(boolean stopEnabled) {
     this.stopEnabled = stopEnabled;
  }

  public static StopConfig fromJson(JSONObject stopConfigJson) {
    if(stopConfigJson == null) return null;

    boolean stopEnabled = stopConfigJson.optBoolean("stopEnabled", false);
    return new StopConfig(stopEnabled);
  }

  public static JSONObject toJson(StopConfig that) throws JSONException {
    if(that == null) return null;

    JSONObject stopConfigJson = new JSONObject();
    stopConfigJson.put("stopEnabled", that.stopEnabled);

    return stopConfigJson;
  }
}
