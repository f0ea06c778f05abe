package is.leap.android.creator.utils;

import android.content.Intent;

import is.leap.android.creator.LeapCreatorInternal;

/**
 * Sends broadcasts by action string, limited to the host app's package. Receivers must match
 * both the action and the "ACTION"/"VALUE" extra keys exactly.
 */
public class BroadcastUtils {

    public static void stopAUIExperience() {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "STOP");
        // Needs LeapCreatorInternal to be initialised with an app, or the broadcast cannot be
        // sent.
        // Limited to the host app's own package, so receivers in other apps never get it.
        intent.setPackage(LeapCreatorInternal.getInstance().getApp().getPackageName());
        LeapCreatorInternal.getInstance().getApp().sendBroadcast(intent);
    }

    public static void startAUIPreview(String previewConfig) {
        Intent intent = new Intent("is.leap.android.aui.AUIControlReceiver");
        intent.putExtra("ACTION", "START_PREVIEW");
        intent.putExtra("VALUE", previewConfig);
        // Limited to the host app's own package, so receivers in other apps never get it.
        intent.setPackage(LeapCreatorInternal.getInstance().getApp().getPackageName());
        LeapCreatorInternal.getInstance().getApp().sendBroadcast(intent);
    }

    /**
     * Passes the API key and web URL as the extras "API_KEY" and "WEB_URL".
     */
    public static void sendInitLeapSampleAppMessage(String apiKey, String webUrl) {
        Intent intent = new Intent("is.leap.android.sample.receiver.SampleAppReceiver");
        intent.putExtra("API_KEY", apiKey);
        intent.putExtra("WEB_URL", webUrl);
        // Limited to the host app's own package, so receivers in other apps never get it.
        intent.setPackage(LeapCreatorInternal.getInstance().getApp().getPackageName());
        LeapCreatorInternal.getInstance().getApp().sendBroadcast(intent);
    }
}
