/*
 * Callback receiving an event name with an untyped event object.
 */
package is.leap.android.core;

public interface LeapEventActionListener {
 void onEventAction(String eventName, Object eventObject);
}
