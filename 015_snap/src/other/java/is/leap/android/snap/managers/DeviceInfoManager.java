/*
 * Sends a description of the device and app into a socket room. sendDeviceInfo serializes the
 * device fields to a JSON string and wraps that string as the dataPacket of a DEVICE_INFO command,
 * so the receiver gets nested JSON as escaped text rather than as an object. The work runs on the
 * caller's thread.
 */
package is.leap.android.snap.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import is.leap.android.snap.Logger;
import is.leap.android.snap.networking.WebSocketService;
import is.leap.android.snap.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoManager {
    private static final String LOG_TAG = "acme_" + DeviceInfoManager.class.getCanonicalName();

    private final Context context;
    private final WebSocketService socketService;

    public DeviceInfoManager(Context context, WebSocketService socketService) {
        this.context = context;
        this.socketService = socketService;
    }

    /**
     * Same device fields as the beacon payload minus id, appApiKey and status; a JSONException is
     * logged and whatever was put so far is still returned.
     */
    private String buildDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("name", Build.PRODUCT);
            deviceInfo.put("type", "ANDROID");
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.put("height", SystemUtils.getCurrentScreenHeight());
            deviceInfo.put("width", SystemUtils.getCurrentScreenWidth());
            PackageInfo pinfo = SystemUtils.getPackageInfo(context);
            // Without package info the two app version fields are left out.
            if (null != pinfo) {
                deviceInfo.put("appVersionCode", SystemUtils.getVersionCode(pinfo));
                deviceInfo.put("appVersionName", pinfo.versionName);
            }
            deviceInfo.put("authToolVersionCode", 1);
            deviceInfo.put("authToolVersionName", "1.0.0-alpha1");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logMessage(LOG_TAG + e.getMessage());
        }
        return deviceInfo.toString();
    }

    public void sendDeviceInfo(String room) {
        String stringDeviceInfo = buildDeviceInfo();

        JSONObject message = new JSONObject();
        try {
            message.put("dataPacket", stringDeviceInfo);
            message.put("commandType", "DEVICE_INFO");
            // The room is passed through unchanged and the event name is always "message".
            socketService.send(room, "message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
