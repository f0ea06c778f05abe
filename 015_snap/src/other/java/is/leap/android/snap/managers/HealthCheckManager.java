/*
 * Watches a socket session by pinging the room every 5000 ms on its own handler thread and
 * declaring the session closed when no pong has been recorded for 2 × 5000 = 10000 ms.
 * startHealthCheck seeds the pong time and starts the loop, resetPongTime pushes the deadline
 * forward, and stopHealthCheck removes the pending check and quits the thread.
 */
package is.leap.android.snap.managers;

import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.snap.networking.WebSocketService;
import is.leap.android.snap.utils.SystemUtils;

public class HealthCheckManager {
    private static final String LOG_TAG = "acme_" + HealthCheckManager.class.getCanonicalName();

    private static final Integer PING_INTERVAL_MS = 5000;
    private static final Integer PING_TIMEOUT_MULTIPLIER = 2;

    private final HealthCheckListener listener;
    private final WebSocketService socketService;

    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Boxed and null until startHealthCheck calls recordPongTime; isSessionAlive unboxes it, so
     * checks must not run before start.
     */
    private Long lastPongTime;
    private Runnable pingRunnable;
    private String room;

    public HealthCheckManager(HealthCheckListener listener,
                              WebSocketService socketService) {
        this.listener = listener;
        this.socketService = socketService;
    }

    public interface HealthCheckListener {
        void onSessionClosed();
    }

    private void recordPongTime() {
        lastPongTime = System.currentTimeMillis();
    }

    /**
     * The loop keeps going after onSessionClosed, so the listener is told again every 5000 ms
     * until stopHealthCheck runs. Example: last pong at t=0 gives pings at 0 and 5000, then at
     * 10000 the gap is not below 10000 and the session counts as closed.
     */
    private void runPingCheck() {
        if (isSessionAlive()) {
            socketService.ping(room);
        } else {
            listener.onSessionClosed();
        }
        if (!handlerThread.isAlive()) {
            return;
        }
        handler.postDelayed(pingRunnable, PING_INTERVAL_MS);
    }

    private boolean isSessionAlive() {
        return (System.currentTimeMillis() - lastPongTime)
                < PING_TIMEOUT_MULTIPLIER * PING_INTERVAL_MS;
    }

    /**
     * Each call builds a new thread and runnable, so stopHealthCheck should run before starting
     * again, or the earlier loop can no longer be removed.
     */
    public void startHealthCheck(String room) {
        // immediately record pong to give session some time
        recordPongTime();

        this.room = room;
        handlerThread = SystemUtils.createHandlerThread(LOG_TAG);
        handler = SystemUtils.createHandler(handlerThread);
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                runPingCheck();
            }
        };
        handler.post(pingRunnable);
    }

    void sendPong() {
        socketService.pong(room);
    }

    void stopHealthCheck() {
        if (null != handler) {
            handler.removeCallbacks(pingRunnable);
        }
        if (null != handlerThread) {
            // quitSafely still delivers messages already due but drops delayed ones, so no further
            // ping check runs.
            handlerThread.quitSafely();
        }
    }

    void resetPongTime() {
        lastPongTime = System.currentTimeMillis();
    }
}
