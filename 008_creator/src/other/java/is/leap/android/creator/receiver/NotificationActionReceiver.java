package is.leap.android.creator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorSharedPref;
import is.leap.android.creator.service.LeapCreatorService;
import is.leap.android.creator.utils.BroadcastUtils;

/**
 * NotificationActionReceiver Broadcast receiver triggered by tapping notification.
 * <n>
 * NotificationActionReceiver Broadcast receiver triggered by clicking on notification either handles
 * how it has to reconnect or simply ends up resetting everything.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (intent == null) {
            return;
        }

        // The extra is matched exactly against "End Preview" and "Disconnect". Any other value, or
        // none, skips both branches.
        final String action = intent.getStringExtra("action");
        String apiKey;
        if ("End Preview".equals(action)) {
            BroadcastUtils.stopAUIExperience();
            LeapCreatorService.hideNotification();
        }

        if ("Disconnect".equals(action)) {
            LeapCreatorService.hideNotification();
            LeapCreatorInternal.disconnect();
        }

        // Runs for every non-null intent, after either branch, including Disconnect. It restarts
        // the creator with the stored API key.
        apiKey = LeapCreatorSharedPref.getInstance().getLeapApiKey();
        LeapCreator.start(apiKey);

    }
}
