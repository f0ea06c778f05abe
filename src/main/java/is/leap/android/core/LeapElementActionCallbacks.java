package is.leap.android.core;

/**
 * Receives an element action by its event name together with an untyped payload.
 */
public interface LeapElementActionCallbacks {
  void onEventAction(String eventName, Object eventObject);
}
