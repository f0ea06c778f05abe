/*
 * Keeps a websocket session alive by pinging the room every 5000 ms on its own handler thread, and
 * treats the session as lost once no pong has arrived for two intervals. receivePong refreshes the
 * timestamp that sendPing checks; stop sets the closed flag, removes the queued ping and quits the
 * thread.
 */
package is.leap.android.creator.managers;

import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.networking.WebSocketService;
import is.leap.android.creator.utils.AppUtils;

public class HealthCheckManager {

    private final static String TAG = "jiny_" + HealthCheckManager.class.getCanonicalName();
    private final static Integer PING_INTERVAL = 5 * 1000;
    private final static Integer MAX_FAILED_ATTEMPTS = 2;
    private final WebSocketService socketService;
    private final HealthCheckListener healthCheckListener;
    private Handler handler;
    private HandlerThread handlerThread;
    private Runnable runnable;
    private String room;
    private boolean isSessionClosed = false;

    public interface HealthCheckListener {

        void onSessionClosed();
    }

    private Long lastPong;

    public HealthCheckManager(HealthCheckListener healthCheckListener, WebSocketService socketService) {
        this.healthCheckListener = healthCheckListener;
        this.socketService = socketService;
    }

    public void start(String room) {
        // Resets the pong time so a new session gets the full window instead of failing on a stale
        // value.
        initialiseSessionVariables();
        this.room = room;
        isSessionClosed = false;
        handlerThread = AppUtils.getHandlerThread(TAG);
        handler = AppUtils.getHandler(handlerThread);
        runnable = new Runnable() {
            @Override
            public void run() {
                sendPing();
            }
        };
        handler.post(runnable);
    }

    private void initialiseSessionVariables() {
        lastPong = System.currentTimeMillis();
    }

    private void sendPing() {
        if (isSessionValid()) {
            socketService.ping(room);
        } else {
            // The loop keeps running after this, so onSessionClosed repeats every interval until
            // stop() sets isSessionClosed.
            healthCheckListener.onSessionClosed();
        }
        if (!handlerThread.isAlive()) return;
        if (isSessionClosed) return;
        handler.postDelayed(runnable, PING_INTERVAL.intValue());
    }

    private boolean isSessionValid() {
        // The window is 5000 × 2 = 10000 ms: with a pong at t=0, the ping at 5000 is sent, while
        // the one at 10000 fails because 10000 is not under 10000.
        return System.currentTimeMillis() - lastPong < PING_INTERVAL * MAX_FAILED_ATTEMPTS;
    }

    void sendPong() {
        if (socketService.isOpen()) {
            socketService.pong(room);
        }
    }

    void stop() {
        isSessionClosed = true;
        if (handler != null) handler.removeCallbacks(runnable);
        if (handlerThread != null) handlerThread.quitSafely();
    }

    void receivePong() {
        lastPong = System.currentTimeMillis();
    }
}
