/*
 * Wraps the finder loop settings. fromJson returns null for null JSON and hands an absent
 * finderLoop to LoopConfig as null; toJson returns null for null input and omits finderLoop when
 * it serializes to null.
 */
package is.leap.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaConfig {
  public final LoopConfig finderLoop;

  public MetaConfig(LoopConfig finderLoop) {
    this.finderLoop = finderLoop;
  }

  public static MetaConfig fromJson(JSONObject metaConfigJson) {
    if (metaConfigJson == null) return null;

    LoopConfig loopConfig = LoopConfig.fromJson(metaConfigJson.optJSONObject("finderLoop"));
    return new MetaConfig(loopConfig);
  }

  public static JSONObject toJson(MetaConfig that) throws JSONException {
    if (that == null) return null;

    JSONObject metaConfigJson = new JSONObject();
    metaConfigJson.putOpt("finderLoop", LoopConfig.toJson(that.finderLoop));

    return metaConfigJson;
  }
}
