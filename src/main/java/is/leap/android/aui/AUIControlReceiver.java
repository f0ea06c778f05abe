/*
 * Turns broadcast commands into calls on the core's controller and on the UI singleton. onReceive
 * reads the ACTION extra, drops the broadcast when that extra is missing or the core has no
 * instance yet, and dispatches on the command name. startPreview parses the preview JSON before
 * handing it to the listener. A command name matching no case falls through the switch and does
 * nothing.
 */
package is.leap.android.aui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.core.ContextManager;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.networking.QueueExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands from the creator (action is.leap.android.aui.AUIControlReceiver). The extra ACTION
 * names the command and VALUE carries its argument.
 */
public class AUIControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("ACTION");
        // Returning here keeps every case below, including the embed case that calls getInstance,
        // from running before the core exists.
        if (action == null || LeapCoreInternal.peekInstance() == null) return;
        // The controller can be null, so each case that uses it checks first; startPreview takes
        // it as a UIListener and checks again.
        ContextManager uiListener = LeapCoreInternal.getController();
        // Null until AuiCore.init has succeeded, in which case STOP skips the UI reset.
        AuiCore auiCore = AuiCore.getInstance();
        AuiLogger.d("AUIControlReceiver: " + action);
        switch (action) {
            case "API_KEY":
                if (uiListener != null) uiListener.verifyApiKeyFromCreator(intent.getStringExtra("VALUE"));
                break;
            case "START_PREVIEW":
                startPreview(uiListener, intent.getStringExtra("VALUE"));
                break;
            case "STOP":
                // Stops detection and removes whatever the UI shows.
                if (uiListener != null) uiListener.onLeapStop();
                if (auiCore != null) auiCore.resetUiComponents();
                break;
            case "devModeFlushProperties":
                if (uiListener != null) uiListener.onDevModeFlushProp();
                break;
            case "devModeEmbedProject": {
                String projectId = intent.getStringExtra("VALUE");
                // A missing or empty project id ends the case without starting anything.
                if (projectId == null || projectId.isEmpty()) break;
                // The project is marked as embedded and started with the developer-mode reason
                // string and the executor's current priority.
                ProjectProps projectProps = new ProjectProps(projectId);
                projectProps.setEmbed(true);
                LeapCoreInternal.getInstance().startSdk(null, projectProps,
                        "EMBED_CALLED_FROM_DEVELOPER_MODE", QueueExecutor.getPriority());
                break;
            }
            case "devModeSetAppLocale":
                LeapCore.setAppLocale(intent.getStringExtra("VALUE"));
                break;
            case "enableLogs":
                // A missing VALUE extra reads as false, so logs are not enabled.
                if (uiListener != null) uiListener.enableLogsFromCreator(intent.getBooleanExtra("VALUE", false));
                break;
        }
    }

    /**
     * The preview is the body of the creator's preview call: {"data": [project configs],
     * "feature": {...}, "loggerConfig": {...}}, or only the array of project configs.
     */
    private static void startPreview(UIContextContract.UIListener uiListener, String value) {
        // Without a listener or a payload there is nothing to show.
        if (uiListener == null || value == null) return;
        try {
            // Trimming lets a payload with leading whitespace, such as "  [...]", still be
            // recognised as a bare array by the "[" test.
            String trimmed = value.trim();
            if (trimmed.startsWith("[")) {
                // A bare array carries only project configs, so the feature and logger config go
                // as null.
                uiListener.onPreviewConfigReceived(new JSONArray(trimmed), null, null);
                return;
            }
            JSONObject preview = new JSONObject(trimmed);
            JSONArray data = preview.optJSONArray("data");
            // An object with no "data" array, e.g. {"feature":{}}, is dropped without calling the
            // listener.
            if (data == null) return;
            // optJSONObject yields null when a key is absent or not an object, so either extra
            // part may reach the listener as null.
            uiListener.onPreviewConfigReceived(data, preview.optJSONObject("feature"), preview.optJSONObject("loggerConfig"));
        } catch (JSONException e) {
            AuiLogger.e("AUIControlReceiver: unreadable preview config: " + e.getMessage());
        }
    }
}
