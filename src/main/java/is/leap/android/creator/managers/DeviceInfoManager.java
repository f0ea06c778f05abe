/*
 * Sends this device's details to a room over the websocket as a DEVICE_INFO command. getDeviceInfo
 * builds the same hardware, screen and app-version fields as the beacon payload but without id,
 * appApiKey and status, and sendDeviceInfo wraps its serialized form in the message.
 */
package is.leap.android.creator.managers;

import android.content.Context;
import android.os.Build;

import is.leap.android.creator.data.LeapCreatorCache;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.networking.WebSocketService;
import is.leap.android.creator.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoManager {
    private final static String TAG = "jiny_" + DeviceInfoManager.class.getCanonicalName();

    private final Context mContext;
    private final WebSocketService webSocketService;

    public DeviceInfoManager(Context context, WebSocketService webSocketService) {
        this.mContext = context;
        this.webSocketService = webSocketService;
    }

    public void sendDeviceInfo(String room) {
        String deviceInfo = getDeviceInfo();
        JSONObject message = new JSONObject();
        try {
            // dataPacket holds the device JSON as a string, so the receiver must parse it a second
            // time rather than read a nested object.
            message.put("dataPacket", deviceInfo);
            message.put("commandType", "DEVICE_INFO");
            // Sent under the event name "message"; a JSONException here skips the send after
            // printing the trace.
            webSocketService.send(room, "message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getDeviceInfo() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", Build.PRODUCT);
            jsonObject.put("type", "ANDROID");
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            jsonObject.put("height", AppUtils.getScreenHeight());
            jsonObject.put("width", AppUtils.getScreenWidth());
            jsonObject.put("appVersionCode", LeapCreatorCache.INSTANCE.getAppVersionCode());
            jsonObject.put("appVersionName", LeapCreatorCache.appVersionName);
            jsonObject.put("authToolVersionCode", 1);
            jsonObject.put("authToolVersionName", "1.3.3");
        } catch (JSONException je) {
            je.printStackTrace();
            LeapCreatorLogger.INSTANCE.d(TAG, String.valueOf(je.getMessage()));
        }

        return jsonObject.toString();
    }

}
