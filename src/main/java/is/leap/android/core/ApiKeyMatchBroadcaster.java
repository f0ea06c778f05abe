/*
 * Sends a broadcast carrying the "matchingApiKey" action and the given session id, using the app
 * from LeapCoreInternal as the sender.
 */
package is.leap.android.core;

import android.content.Intent;

public class ApiKeyMatchBroadcaster {
    public static void sendMatchingApiKey(String sessionId) {
        Intent intent = new Intent("is.leap.android.creator.receiver.NotificationActionReceiver");
        intent.putExtra("action", "matchingApiKey");
        intent.putExtra("sessionId", sessionId);

        LeapCoreInternal.getApp().sendBroadcast(intent);
    }
}
