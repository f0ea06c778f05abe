/*
 * Keeps a WebSocket room alive by pinging it from a handler thread every 5000 ms, and reports the
 * session as closed when no activity has been recorded for twice that interval. start records
 * activity, remembers the room and posts the first tick. Each tick either pings or notifies the
 * listener, then reschedules itself until stop sets the stopped flag and quits the thread.
 * recordActivity refreshes the timestamp that isResponsive checks.
 */
package is.leap.android.creator.managers;

import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.networking.WebSocketService;

/**
 * Monitors the health of the WebSocket connection with periodic pings.
 * Notifies a listener if the session times out.
 */
public class HealthChecker {

    private static final String TAG = "jiny_" + HealthChecker.class.getCanonicalName();

    private final HealthCheckListener listener;
    private final WebSocketService socket;
    private Handler handler;
    private String room;
    private HandlerThread thread;
    private Runnable pingRunnable;
    private static final Integer PING_INTERVAL_MS = 5000;
    private static final Integer TIMEOUT_MULTIPLIER = 2;
    private boolean stopped = false;
    /**
     * Time of the last touch or recordActivity; start sets it before the first tick reads it.
     */
    private Long lastActivity;

    public HealthChecker(HealthCheckListener listener, WebSocketService socket) {
        this.listener = listener;
        this.socket = socket;
    }

    private void touch() {
        lastActivity = System.currentTimeMillis();
    }

    private void pingTick() {

        if (isResponsive()) {
            socket.ping(room);
        } else {
            // The loop still reschedules after notifying, so the listener is called on every later
            // tick until activity is recorded or stop is called.
            listener.onSessionClosed();
        }

        if (!thread.isAlive() || stopped) return;
        handler.postDelayed(pingRunnable, PING_INTERVAL_MS);
    }

    private boolean isResponsive() {
        // 5000 times 2 gives 10000 ms; with activity at time 0, a tick at 10000 counts as
        // unresponsive, because the check uses strictly less than.
        long timeoutMs = PING_INTERVAL_MS * TIMEOUT_MULTIPLIER;
        return System.currentTimeMillis() - lastActivity < timeoutMs;
    }

    /**
     * Starts the health check loop for the given room.
     */
    public void start(String room) {

        touch();
        this.room = room;
        stopped = false;

        // A thread and handler are obtained on every start, and stop quits that thread.
        thread = AppUtils.getHandlerThread(TAG);
        handler = AppUtils.getHandler(thread);
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                pingTick();
            }
        };

        handler.post(pingRunnable);
    }

    void sendPong() {
        socket.pong(room);
    }

    void stop() {
        // The flag stops a tick that is already running from rescheduling itself after
        // removeCallbacks has run.
        stopped = true;
        if (handler != null) {
            handler.removeCallbacks(pingRunnable);
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    void recordActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Listener notified when the health-check determines the session has closed.
     */
    public interface HealthCheckListener {
        void onSessionClosed();
    }
}
