/*
 * Runs a started, unbound service whose only job is to hold a foreground notification. The static
 * helpers build intents against the application held by CreatorSdk. The start helper packs the
 * title, text and action string as extras under a fixed action, and onStartCommand reads them back
 * to build the notification with NotificationHelper. The service ends through stopService from
 * outside, or through stopForegroundAndSelf when the app's task is removed.
 */
package is.leap.android.creator.service;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.utils.NotificationHelper;

public class LeapCreatorService extends Service {
    public LeapCreatorService(){

    }

    /**
     * The three arguments travel as intent extras and are read back in onStartCommand under the
     * same key strings, so the keys must match in both places.
     */
    public static void startForegroundNotification(String notificationTitle, String notificationText, String intentAction) {
        Application application = CreatorSdk.getInstance().getApplication();
        Intent startIntent = new Intent(application, LeapCreatorService.class);
        startIntent.setAction("START_FOREGROUND_SERVICE");

        startIntent.putExtra("NOTIFICATION_TITLE", notificationTitle);
        startIntent.putExtra("NOTIFICATION_TEXT", notificationText);
        startIntent.putExtra("NOTIFICATION_ACTION", intentAction);

        application.startService(startIntent);
    }

    public static void stopForegroundNotification() {
        Application application = CreatorSdk.getInstance().getApplication();
        Intent stopIntent = new Intent(application, LeapCreatorService.class);
        application.stopService(stopIntent);
    }

    /**
     * Passing true removes the notification before the service stops itself.
     */
    private void stopForegroundAndSelf() {
        stopForeground(true);
        stopSelf();
    }
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Intents with any other action, or a null intent, leave the service running without
            // calling startForeground.
            if ("START_FOREGROUND_SERVICE".equals(action)) {
                String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
                String notificationText = intent.getStringExtra("NOTIFICATION_TEXT");
                String notificationAction = intent.getStringExtra("NOTIFICATION_ACTION");

                Notification notification = NotificationHelper.createNotification(getApplicationContext(),notificationTitle,notificationText,notificationAction);
                startForeground(123210, notification);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForegroundAndSelf();
    }
}
