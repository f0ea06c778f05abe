/*
 * Forwards an event map unchanged to LeapObserver.sendEvent, always passing true as its second
 * argument.
 */
package is.leap.android.creator.analytics;

import is.leap.android.observer.LeapObserver;

import java.util.Map;

public class LeapCreatorObserverGateway {
    public static void sendEvent(Map<String, Object> eventMap) {
        LeapObserver.sendEvent(eventMap, true);
    }
}
