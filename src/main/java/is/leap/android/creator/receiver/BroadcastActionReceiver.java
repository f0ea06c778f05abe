package is.leap.android.creator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.creator.LeapCreatorInternal;

/**
 * Registered by LeapCreatorInternal for the action
 * "is.leap.android.creator.receiver.NotificationActionReceiver". The core sends it with action
 * "matchingApiKey" and its session id once it has verified the creator's API key; that starts the
 * creator experience.
 */
public class BroadcastActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Any other action value, or none, is ignored.
        if (!"matchingApiKey".equals(intent.getStringExtra("action"))) {
            return;
        }

        LeapCreatorInternal leapCreatorInternal = LeapCreatorInternal.getInstance();
        if (leapCreatorInternal == null) {
            return;
        }
        leapCreatorInternal.startSDK(intent.getStringExtra("sessionId"));
    }
}
