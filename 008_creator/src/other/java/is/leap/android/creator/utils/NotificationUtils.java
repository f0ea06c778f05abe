/*
 * Builds the creator's ongoing, high-priority notification with one colored action button, and
 * maps the action label to what a tap does. The label is used twice: wrapped in bold colored HTML
 * for display, and matched exactly against "Scan QR", "End Preview" and "Disconnect" to pick a
 * PendingIntent. That PendingIntent either opens the scanner activity or broadcasts to the action
 * receiver with the label as an extra. On Android O and later the channel is created before the
 * notification is built.
 */
package is.leap.android.creator.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import is.leap.android.creator.R;
import is.leap.android.creator.receiver.NotificationActionReceiver;
import is.leap.android.creator.ui.activity.LeapScannerActivity;

public class NotificationUtils {

    public static final String LEAP_CREATOR_NOTIFICATION_CHANNEL = "leap_creator_notification";
    public static final String LEAP_CREATOR = "LeapCreator";
    private static final String NOTIFICATION_BG_COLOR = "#0A0B12";
    public static final String NOTIFICATION_ACTION_TEXT_COLOR = "#5B6CFF";

    /**
     * action must not be null, because a switch on a null String throws NullPointerException; an
     * unrecognised label leaves the button with a null PendingIntent.
     */
    public static Notification getNotification(Context context, String title, String message, String action) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder leapNotifyBuilder = new NotificationCompat.Builder(context, LEAP_CREATOR_NOTIFICATION_CHANNEL);
        leapNotifyBuilder.setContentTitle(title);
        leapNotifyBuilder.setContentText(message);
        leapNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        leapNotifyBuilder.setSmallIcon(R.drawable.ic_leap_logo);
        leapNotifyBuilder.setColor(Color.parseColor(NOTIFICATION_BG_COLOR));
        leapNotifyBuilder.setColorized(true);

        String notificationActionText = getNotificationActionText(action);

        Spanned actionText = HtmlCompat.fromHtml(notificationActionText, HtmlCompat.FROM_HTML_MODE_LEGACY);

        leapNotifyBuilder.addAction(0, actionText, getPendingIntent(context, action));

        leapNotifyBuilder.setAutoCancel(false);
        // Ongoing with auto-cancel off keeps the notification until code cancels it; alerting only
        // once keeps updates to the same notification silent.
        leapNotifyBuilder.setOngoing(true);
        leapNotifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        leapNotifyBuilder.setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = LEAP_CREATOR_NOTIFICATION_CHANNEL;
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    LEAP_CREATOR,
                    NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists only updates its name, so doing this on
            // every build is allowed.
            notificationManager.createNotificationChannel(channel);
            leapNotifyBuilder.setChannelId(channelId);
        }

        return leapNotifyBuilder.build();
    }

    private static String getNotificationActionText(String stringActionText) {
        // For example "Scan QR" becomes <font color="#5B6CFF"><b>Scan QR</b></font>.
        String actionText = "<font color=\""+NOTIFICATION_ACTION_TEXT_COLOR+"\">" +
                "<b>" + stringActionText + "</b>"
                +"</font>";

        return actionText;
    }

    private static PendingIntent getPendingIntent(Context context, String action) {

        // Each case uses its own request code, so under FLAG_UPDATE_CURRENT the three
        // PendingIntents stay distinct instead of one overwriting another's extras.
        switch (action) {
            case "Scan QR": {
                Intent scannerIntent = new Intent(context, LeapScannerActivity.class);
                return PendingIntent.getActivity(context, 10101, scannerIntent, getPendingIntentFlag());
            }

            case "End Preview": {
                Intent endPreviewIntent = new Intent(context, NotificationActionReceiver.class);
                // Both broadcast cases target the same receiver class, so this "action" extra is
                // what tells them apart.
                endPreviewIntent.putExtra("action", "End Preview");
                return PendingIntent.getBroadcast(context, 10102, endPreviewIntent, getPendingIntentFlag());
            }

            case "Disconnect": {
                Intent disconnectIntent = new Intent(context, NotificationActionReceiver.class);
                disconnectIntent.putExtra("action", "Disconnect");
                return PendingIntent.getBroadcast(context, 10103, disconnectIntent, getPendingIntentFlag());
            }

            default:
                return null;
        }
    }

    public static int getPendingIntentFlag() {
        // FLAG_IMMUTABLE exists from API 23 and is required from Android 12, where every
        // PendingIntent must declare its mutability; older versions get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
