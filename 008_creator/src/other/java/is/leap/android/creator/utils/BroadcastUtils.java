package is.leap.android.creator.utils;

import android.content.Intent;

import is.leap.android.creator.LeapCreatorInternal;

/**
 * Sends implicit broadcasts by action string. Receivers must match both the action and the
 * "ACTION"/"VALUE" extra keys exactly.
 */
public class BroadcastUtils {

    public static void stopAUIExperience() {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "STOP");
        // Needs LeapCreatorInternal to be initialised with an app, or the broadcast cannot be
        // sent.
        LeapCreatorInternal.getInstance().getApp().sendBroadcast(intent);
    }

    public static void startAUIPreview(String previewConfig) {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "START_PREVIEW");
        intent.putExtra("VALUE", previewConfig);
        LeapCreatorInternal.getInstance().getApp().sendBroadcast(intent);
    }

    /**
     * Passes the API key and web URL as the extras "API_KEY" and "WEB_URL".
     */
    public static void sendInitLeapSampleAppMessage(String apiKey, String webUrl) {
        Intent intent = new Intent("is.leap.android.sample.receiver.SampleAppReceiver");
        intent.putExtra("API_KEY", apiKey);
        intent.putExtra("WEB_URL", webUrl);
        LeapCreatorInternal.getInstance().getApp().sendBroadcast(intent);
    }
}
