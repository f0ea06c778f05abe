/*
 * Foreground service whose job is to show the creator notification. The static showNotification
 * and hideNotification methods start and stop it with intents built from the Application held by
 * LeapCreatorInternal. Title, text and action travel as intent extras, and onStartCommand turns
 * them into a notification through NotificationUtils. Removing the app's task stops the service
 * and ends the process.
 */
package is.leap.android.creator.service;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.utils.NotificationUtils;

/**
 * LeapCreatorService class.
 * <n>
 * LeapCreatorService is a foreground service that shows the creator notification.
 */
public class LeapCreatorService extends Service {

    public static final String START_FOREGROUND_SERVICE = "START_FOREGROUND_SERVICE";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
    public static final String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
    /**
     * The same id is passed on every startForeground call, so a repeated showNotification replaces
     * the one visible notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 123210;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients interact only through start and stop intents.
        return null;
    }

    public static void showNotification(String notification_title,
                                        String notification_text,
                                        String notification_action) {
        Application app = LeapCreatorInternal.getInstance().getApp();
        Intent startIntent = new Intent(app, LeapCreatorService.class);
        startIntent.setAction(START_FOREGROUND_SERVICE);
        startIntent.putExtra(NOTIFICATION_TITLE, notification_title);
        startIntent.putExtra(NOTIFICATION_TEXT, notification_text);
        startIntent.putExtra(NOTIFICATION_ACTION, notification_action);
        // From Android O onward, a service started this way must call startForeground promptly.
        // The START_FOREGROUND_SERVICE action set above is what makes onStartCommand take that
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(startIntent);
        } else {
            app.startService(startIntent);
        }
    }

    public static void hideNotification() {
        Application app = LeapCreatorInternal.getInstance().getApp();
        Intent startIntent = new Intent(app, LeapCreatorService.class);
        // stopService ends the service no matter how many start intents were sent, and its
        // foreground notification goes away with it.
        app.stopService(startIntent);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Intents without this action leave the service running with no notification shown.
            if (START_FOREGROUND_SERVICE.equals(action)) {
                String notification_title = intent.getStringExtra(NOTIFICATION_TITLE);
                String notification_text = intent.getStringExtra(NOTIFICATION_TEXT);
                String notification_action = intent.getStringExtra(NOTIFICATION_ACTION);
                Notification notification = NotificationUtils.getNotification(getApplicationContext(), notification_title, notification_text, notification_action);
                startForeground(NOTIFICATION_ID, notification);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it. The
        // notification returns only if showNotification is called again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForegroundService();
        // Terminates the whole app process once the task is swiped away, after the foreground
        // notification has been removed.
        System.exit(0);
    }

    private void stopForegroundService() {
        stopForeground(true);
        stopSelf();
    }
}
