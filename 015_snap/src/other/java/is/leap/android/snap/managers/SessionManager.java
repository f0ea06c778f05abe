/*
 * Owns one websocket connection for a room and routes its traffic to the stream, screenshot,
 * health-check and device-info managers, which all share that socket. start connects, joins the
 * room, and begins streaming and health checks. Incoming commands from the socket callback switch
 * between continuous streaming and one-shot screenshots, or answer pings. Activity callbacks
 * forward the foreground state to the stream, and onSessionClosed tears everything down before
 * telling the listener.
 */
package is.leap.android.snap.managers;

import android.app.Activity;

import is.leap.android.snap.LeapSnapSDKInternal;
import is.leap.android.snap.Logger;
import is.leap.android.snap.listeners.ActivityCallback;
import is.leap.android.snap.networking.WebSocketService;
import is.leap.android.snap.networking.WebSocketServiceImpl;

import okhttp3.OkHttpClient;

/**
 * Protocol interface between websocket & application views
 *
 * This is basically encode / decode the information to and fro websocket
 */
public class SessionManager
        implements HealthCheckManager.HealthCheckListener, ActivityCallback, WebSocketService.WebSocketCallback {

    private static final String LOG_TAG = "jiny_" + SessionManager.class.getCanonicalName() + ":";

    private final ScreenStreamManager streamManager;
    private final ScreenshotManager screenshotManager;
    private final HealthCheckManager heartbeatManager;

    private final DeviceInfoManager deviceInfoSender;
    private final SessionListener listener;
    private final WebSocketService socketService;

    private String roomId;


    public SessionManager(SessionListener protocolListener,
                          OkHttpClient client) {

        this.listener = protocolListener;
        // The service receives this object as its callback, so commands and session closure arrive
        // in onCommand and onSessionClosed.
        socketService = new WebSocketServiceImpl(this, client);
        streamManager = new ScreenStreamManager(socketService);
        screenshotManager = new ScreenshotManager(this, socketService);
        heartbeatManager = new HealthCheckManager(this, socketService);
        deviceInfoSender = new DeviceInfoManager(LeapSnapSDKInternal.getInstance().getApplication(), socketService);
    }

    private void sendJoin(String roomId) {

        socketService.send(roomId, "join", null);
    }

    public void start(String roomId) {

        this.roomId = roomId;
        Logger.log(LOG_TAG + "Started");
        socketService.connect();
        // The join is sent right after connect and before any frame is posted.
        sendJoin(roomId);
        streamManager.start(roomId);
        heartbeatManager.startHealthCheck(roomId);
    }

    @Override
    public void onActivityResume(Activity currentActivity) {

        streamManager.resume();
    }

    @Override
    public void onActivityPause() {

        streamManager.pause();
    }

    @Override
    public void onSessionClosed() {

        Logger.log(LOG_TAG + "onSessionClosed() : onSessionClosed()");
        screenshotManager.stop();
        streamManager.stop();
        heartbeatManager.stopHealthCheck();

        // The managers are stopped before the socket is cancelled, and the listener is notified
        // last.
        socketService.cancel();

        listener.onSessionClosed();
    }

    @Override
    public void onCommand(String id, String commandType) {

        // A command type not listed here is ignored; a null commandType makes the String switch
        // throw NullPointerException.
        switch (commandType) {

            case "SCREENSHOT":

                // Stopping the stream also clears its streaming flag, so a later SCREENSTREAM
                // passes the isStreaming guard and starts it again.
                streamManager.stop();
                screenshotManager.start(roomId);
                break;

            case "SCREENSTREAM":

                screenshotManager.stop();
                // start creates a new handler thread on every call, so this guard keeps a
                // repeated SCREENSTREAM from starting a second loop.
                if (!streamManager.isStreaming())
                    streamManager.start(roomId);
                break;

            case "PING":

                heartbeatManager.sendPong();
                break;

            case "PONG":

                heartbeatManager.resetPongTime();
                break;

            case "STOP_OPERATIONS":

                streamManager.stop();
                screenshotManager.stop();
                break;

            case "DEVICE_INFO":

                deviceInfoSender.sendDeviceInfo(roomId);
                break;

            case "KILL_AUTH":

                // KILL_AUTH runs the same teardown as a closed session, including notifying the
                // listener.
                onSessionClosed();
                break;
        }
    }

    public boolean isIdle() {

        // Reports idle whenever the stream is not running, including while a one-shot screenshot
        // is being sent.
        return !streamManager.isStreaming();
    }

    public interface SessionListener {

        void onSessionClosed();
    }
}
