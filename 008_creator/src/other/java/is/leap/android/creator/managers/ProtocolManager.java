/*
 * Coordinates a creator session with the server over one web socket: it builds the socket service
 * and hands it to the streaming, screenshot, health-check and device-info managers, then routes
 * each incoming command type to them. setRESTClient passes one OkHttp client to the socket service
 * and the screenshot manager. The room id stored by start is reused by later screenshots, device
 * info and outgoing commands. Closing the session stops every manager and then tells the listener.
 */
package is.leap.android.creator.managers;

import android.app.Activity;

import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.listeners.ActivityCallback;
import is.leap.android.creator.listeners.RestClientInterface;
import is.leap.android.creator.networking.WebSocketService;
import is.leap.android.creator.networking.WebSocketServiceImpl;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolManager implements HealthCheckManager.HealthCheckListener,
        ActivityCallback, WebSocketService.MessageListener, RestClientInterface {


    private static final String TAG = "jiny_" + ProtocolManager.class.getCanonicalName() + ":";

    /**
     * Told of a closed session only after all local managers have been stopped by reset.
     */
    private final ProtocolListener listener;
    private OkHttpClient okHttpClient;
    /**
     * Set by start and cleared only by resetRoomId; reset leaves it alone, so commands sent after
     * reset still target the last room.
     */
    private String roomId;
    /**
     * All the messaging to the server will go through this socketService
     */
    private final WebSocketService webSocketService;
    private final ScreenStreamingManager streamingManager;
    private final ScreenCaptureManager captureManager;
    private final HealthCheckManager healthCheckManager;
    private final DeviceInfoManager deviceInfoManager;

    /**
     * All managers share the one socket service created here, so every send from them goes through
     * the same connection. The device-info manager reads the application from LeapCreatorInternal
     * at construction time.
     */
    public ProtocolManager(ProtocolListener protocolListener) {
        listener = protocolListener;
        webSocketService = new WebSocketServiceImpl(this);
        streamingManager = new ScreenStreamingManager(webSocketService);
        captureManager = new ScreenCaptureManager(this, webSocketService);
        healthCheckManager = new HealthCheckManager(this, webSocketService);
        deviceInfoManager = new DeviceInfoManager(LeapCreatorInternal.getInstance().getApp(),
                webSocketService);
    }

    @Override
    public void setRESTClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        webSocketService.setRESTClient(okHttpClient);
        captureManager.setRESTClient(okHttpClient);
    }

    /**
     * The order is connect, join the room, then begin streaming and health checks. Streaming
     * starts right away, so live streaming is the default mode after start rather than single
     * screenshots.
     */
    public void start(String roomId) {
        this.roomId = roomId;
        LeapCreatorLogger.d(TAG + "Started");
        webSocketService.connect();
        sendJoinRoomRequest(roomId);
        streamingManager.start(roomId);
        healthCheckManager.start(roomId);
    }

    private void sendJoinRoomRequest(String roomId) {
        webSocketService.send(roomId, "join", null);
    }

    @Override
    public void onActivityResume(Activity activity) {
        streamingManager.onActivityResumed();
    }

    @Override
    public void onActivityPause() {
        streamingManager.onActivityPaused();
    }

    /**
     * Reached from the health-check listener and from a KILL_AUTH command alike.
     */
    @Override
    public void onSessionClosed() {

        LeapCreatorLogger.d(TAG + "onSessionClosed() : " + "onSessionClosed()");
        reset();
        listener.onSessionClosed();
    }

    @Override
    public void onMessage(String id, String type) {
        // Any type not listed falls to default and is ignored.
        switch (type) {
            case "SCREENSHOT":
                // Streaming is stopped before the room check, so a SCREENSHOT command ends
                // streaming even when no valid room is set and no capture follows.
                streamingManager.stop();
                if (!isRoomValid(roomId)) return;
                captureManager.capture(roomId);
                break;
            case "SCREENSTREAM":
                captureManager.stop();
                // The isLive guard keeps a second start, which would create another handler
                // thread, from running while a stream is already active.
                if (!streamingManager.isLive() && isRoomValid(roomId)) {
                    streamingManager.start(roomId);
                }
                break;
            case "PING":
                healthCheckManager.sendPong();
                break;
            case "PONG":
                healthCheckManager.receivePong();
                break;
            case "STOP_OPERATIONS":
                // Only local work is stopped here and nothing is sent back; stopOperations is the
                // method that sends this command to the server.
                streamingManager.stop();
                captureManager.stop();
                break;
            case "DEVICE_INFO":
                deviceInfoManager.sendDeviceInfo(roomId);
                break;
            case "KILL_AUTH":
                onSessionClosed();
                break;
            default:
                break;
        }
    }

    public boolean isNotStreaming() {
        return !streamingManager.isLive();
    }

    /**
     * Stops capturing, streaming and deregister health check call backs
     */
    public void reset() {
        // roomId and the socket connection are left as they are; resetRoomId and
        // resetSocketService handle those.
        captureManager.stop();
        streamingManager.stop();
        healthCheckManager.stop();
    }

    void resetRoomId() {
        roomId = null;
    }

    public void stopOperations() {
        sendMessage("STOP_OPERATIONS");
    }

    public void resetSocketService() {
        webSocketService.cancel();
    }

    public void disconnect() {
        sendMessage("DISCONNECT");
    }

    /**
     * Wraps the command as {"commandType": ...} and sends it as a "message" event to the current
     * roomId, which is null after resetRoomId.
     */
    private void sendMessage(String messageDescription) {
        JSONObject message = new JSONObject();
        try {
            message.put("commandType", messageDescription);
            webSocketService.send(roomId, "message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isNotCapturing() {
        return captureManager.isNotCapturing();
    }

    /**
     * Both null and "" count as invalid.
     */
    private boolean isRoomValid(String roomId) {
        return roomId != null && !roomId.isEmpty();
    }


    public interface ProtocolListener {
        void onSessionClosed();
    }
}
