package is.leap.android.core;

import android.content.Context;
import android.content.Intent;

public class ApiKeyMatchBroadcaster {
    /**
     * LeapCoreInternal.getApp() must return a Context, or the cast fails before anything is sent.
     */
    public static void sendMatchingApiKey(String sessionId) {
        Intent intent = new Intent("is.leap.android.creator.receiver.NotificationActionReceiver");
        intent.putExtra("action", "matchingApiKey");
        intent.putExtra("sessionId", sessionId);

        Context context = (Context) LeapCoreInternal.getApp();
        context.sendBroadcast(intent);
    }
}
