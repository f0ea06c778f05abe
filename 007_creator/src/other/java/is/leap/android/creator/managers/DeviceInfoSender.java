/*
 * Sends a description of this device to a viewer through the WebSocket service. The constructor
 * reads the package version code once. Each sendDeviceInfo call then builds the device fields as a
 * JSON string and wraps it in an event tagged DEVICE_INFO for the given room.
 */
package is.leap.android.creator.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.networking.WebSocketService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends device information packets to the connected viewer over the WebSocket.
 */
public class DeviceInfoSender {

    private final WebSocketService socket;
    private final String appVersionCode;

    public DeviceInfoSender(Context context , WebSocketService socket) {
        this.socket = socket;
        this.appVersionCode = getAppVersionCode(context);
    }

    /**
     * Returns null if the package lookup fails, and then every packet leaves out the
     * appVersionCode key, because JSONObject.put removes a key whose value is null.
     */
    private static String getAppVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static final String TAG = "jiny_" + DeviceInfoSender.class.getCanonicalName();
    private String buildDeviceInfo() {

        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("name", Build.PRODUCT);
            deviceInfo.put("type", "ANDROID");
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.put("height", AppUtils.getScreenHeight());
            deviceInfo.put("width", AppUtils.getScreenWidth());
            deviceInfo.put("appVersionCode", appVersionCode);
            deviceInfo.put("appVersionName", AppConfig.appVersion);
            deviceInfo.put("authToolVersionCode", 1);
            deviceInfo.put("authToolVersionName", "1.0.0-beta1");
        } catch (JSONException e) {
            e.printStackTrace();
            LeapLogger.log(TAG+e.getMessage());
        }

        // Returned as text, so the viewer receives the device fields as a string inside the event
        // rather than as a nested object.
        return deviceInfo.toString();

    }

    /**
     * Sends a {@code DEVICE_INFO} packet to the viewer identified by the given room id.
     */
    public void sendDeviceInfo(String roomId) {

        String deviceInfo = buildDeviceInfo();
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("dataPacket", deviceInfo);
            eventJson.put("commandType", "DEVICE_INFO" );
            // The send is inside the try, so a failure while building the event means nothing is
            // sent.
            socket.send(roomId, "message", eventJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
