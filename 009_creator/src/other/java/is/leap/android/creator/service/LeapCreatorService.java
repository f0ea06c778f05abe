/*
 * Shows a persistent notification with a caller-supplied title, text and action label by running
 * as a foreground service. The two static helpers start or stop it through the Application that
 * ConnectionManager holds. A start call sends an intent with a fixed action and three extras, and
 * onStartCommand turns those extras into a notification and promotes the service to the
 * foreground. When the app's task is removed, the service stops itself and ends the process.
 */
package is.leap.android.creator.service;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import is.leap.android.creator.ConnectionManager;
import is.leap.android.creator.util.NotificationBuilder;

public class LeapCreatorService extends Service {
  public static void startNotificationService(String title, String text, String actionText) {
    Application appContext = ConnectionManager.getInstance().getApplication();
    Intent startIntent = new Intent(appContext, LeapCreatorService.class);
    startIntent.setAction("START_FOREGROUND_SERVICE");
    startIntent.putExtra("NOTIFICATION_TITLE", title);
    startIntent.putExtra("NOTIFICATION_TEXT", text);
    startIntent.putExtra("NOTIFICATION_ACTION", actionText);
    // From API 26, startForegroundService is required here, and the service must then call
    // startForeground soon after or the system stops it with an error; onStartCommand does that
    // for this action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      appContext.startForegroundService(startIntent);
    } else {
      appContext.startService(startIntent);
    }
  }

  public static void stopNotificationService() {
    Application appContext = ConnectionManager.getInstance().getApplication();
    Intent stopIntent = new Intent(appContext, LeapCreatorService.class);
    appContext.stopService(stopIntent);
  }

  private void stopForegroundAndSelf() {
    stopForeground(true);
    stopSelf();
  }

  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    // A null intent, or one without the start action, leaves the service as it is.
    if (intent != null && "START_FOREGROUND_SERVICE".equals(intent.getAction())) {
      String title = intent.getStringExtra("NOTIFICATION_TITLE");
      String text = intent.getStringExtra("NOTIFICATION_TEXT");
      String actionText = intent.getStringExtra("NOTIFICATION_ACTION");
      Notification notification = NotificationBuilder.build(getApplicationContext(), title, text, actionText);
      // The same fixed id is used on every start, so a later start replaces the shown notification
      // instead of adding a second one.
      startForeground(123210, notification);
    }
    // If the process is killed, the system does not recreate the service, so the notification only
    // returns after a new start call.
    return START_NOT_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // The service is start-only; clients cannot bind to it.
    return null;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    stopForegroundAndSelf();
    // Terminates the whole app process, not just this service.
    System.exit(0);
  }
}
