/*
 * Callback interface that receives Leap events as string key-value maps.
 */
package is.leap.android;

import java.util.Map;

public interface LeapEventListener {
  void onEvent(Map<String, String> event);
}
