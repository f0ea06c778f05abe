package is.leap.android;

import java.util.Map;

/**
 * Receives each Leap analytics or survey event as a map of field names to values.
 */
public interface LeapEventCallbacks {
  void onEvent(Map<String, Object> event);
}
