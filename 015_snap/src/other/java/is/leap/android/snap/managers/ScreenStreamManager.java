/*
 * Streams the current screen to a websocket room as a series of Base64 frames. start creates a
 * dedicated handler thread and posts a loop on it that reschedules itself. Each tick captures a
 * frame, or a background placeholder while paused, and sendScreenshot posts a second task on the
 * same thread that splits the frame into 10000-character messages. The loop and the send task
 * share lastScreenshot, which suppresses repeated identical frames, and the foreground flag, which
 * resume and pause change from outside. stop removes pending tasks and quits the thread, and the
 * isAlive checks then keep anything new from being posted.
 */
package is.leap.android.snap.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.snap.LeapSnapSDKInternal;
import is.leap.android.snap.Logger;
import is.leap.android.snap.networking.WebSocketService;
import is.leap.android.snap.utils.SystemUtils;
import is.leap.android.snap.utils.ViewHierarchyCapture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends out a stream of images to the server
 */
public class ScreenStreamManager {

    private static final String LOG_TAG = "jiny_" + ScreenStreamManager.class.getCanonicalName() + ":";

    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable streamLoop;
    private Runnable sendTask;


    /**
     * Read on every loop tick, so pause and resume only change the next frame's source and delay,
     * not the loop that is already running.
     */
    private boolean foreground = true;
    private boolean streaming = false;

    /**
     * Kept across ticks so background placeholder messages carry the last measured size; both stay
     * -1 until the first foreground capture.
     */
    private int screenHeight = -1;
    private int screenWidth = -1;

    private final WebSocketService socketService;
    private String roomId;
    /**
     * Set inside the send task, not when the task is posted, so frames are compared against the
     * last one whose send actually ran.
     */
    private String lastScreenshot;


    public ScreenStreamManager(WebSocketService socketService) {

        this.socketService = socketService;
    }

    private void clearLastScreenshot() {
        lastScreenshot = "";
    }

    private void startStreamingLoop() {

        Logger.log(LOG_TAG + "sendLowQualityStreaming()");
        streamLoop = new Runnable() {

            @Override
            public void run() {
                final String encodedScreenshot;

                if (foreground) {
                    Activity currentActivity = LeapSnapSDKInternal.getCurrentActivity();
                    screenHeight = SystemUtils.getScreenHeight(currentActivity);
                    screenWidth = SystemUtils.getScreenWidth(currentActivity);
                    encodedScreenshot = ViewHierarchyCapture.captureScreenshotBase64(currentActivity, 7, true);
                } else {
                    // Clearing first means the placeholder never matches lastScreenshot, so it is
                    // sent again on every background tick, about once a second.
                    clearLastScreenshot();
                    encodedScreenshot = backgroundPlaceholder();
                }
                sendScreenshot(encodedScreenshot, screenHeight, screenWidth);

                // Once stop has quit the thread, the loop ends here instead of rescheduling.
                if (!handlerThread.isAlive())
                    return;

                // 33 ms between foreground ticks, roughly 30 frames a second, and 1000 ms while in
                // the background.
                int delay = foreground ? 33 : 1000;
                handler.postDelayed(streamLoop, delay);
            }
        };

        if (!handlerThread.isAlive())
            return;
        handler.post(streamLoop);
    }

    private String backgroundPlaceholder() {
        return "APP_IN_BACKGROUND";
    }

    private void sendScreenshot(final String screenshot,
                                final int screenHeight,
                                final int screenWidth) {

        if (screenshot == null || screenshot.length() <= 0)
            return;
        // skip frames identical to the last one sent
        if (screenshot.equals(lastScreenshot))
            return;
        // Posted on the same handler thread as the loop, and before the loop reschedules itself,
        // so it runs ahead of the next tick.
        sendTask = new Runnable() {

            @Override
            public void run() {
                lastScreenshot = screenshot;
                final int CHUNK_SIZE = 10000;
                int beginIndex = 0;
                int length = screenshot.length();
                // Sends every full chunk except the last with end "false". For 25000 chars this
                // sends [0,10000) and [10000,20000) here and [20000,25000) below. For exactly
                // 20000 chars it sends one chunk here and [10000,20000) below, so the final
                // message is never empty.
                for (beginIndex = 0; beginIndex + CHUNK_SIZE < length; beginIndex += CHUNK_SIZE) {
                    String data = screenshot.substring(beginIndex, beginIndex + CHUNK_SIZE);
                    JSONObject message = new JSONObject();
                    try {

                        message.put("dataPacket", data);
                        JSONObject screenDimensions = new JSONObject();
                        screenDimensions.put("screenHeight", screenHeight);
                        screenDimensions.put("screenWidth", screenWidth);
                        message.put("screenDimensions", screenDimensions);
                        message.put("commandType", "SCREENSTREAM");
                        message.put("end", "false");
                        socketService.send(roomId, "message", message);
                    }
                    catch (JSONException e) {
                        Logger.logMessage(LOG_TAG + "sendMessage() : JSONException : " + e.getMessage());
                        // A JSON failure only clears the flag that isStreaming reports; it does
                        // not cancel the loop or the remaining chunks.
                        setStreaming(false);
                    }
                }

                // After the loop, beginIndex marks the last, non-empty piece, and its end "true"
                // tells the receiver the frame is complete.
                String data = screenshot.substring(beginIndex);
                JSONObject message = new JSONObject();
                try {
                    message.put("dataPacket", data);
                    JSONObject screenDimensions = new JSONObject();
                    screenDimensions.put("screenHeight", screenHeight);
                    screenDimensions.put("screenWidth", screenWidth);
                    message.put("screenDimensions", screenDimensions);
                    message.put("commandType", "SCREENSTREAM");
                    message.put("end", "true");
                    socketService.send(roomId, "message", message);
                }
                catch (JSONException e) {
                    Logger.logMessage(LOG_TAG + "sendMessage() : JSONException : " + e.getMessage());
                    setStreaming(false);
                }
            }
        };

        if (!handlerThread.isAlive())
            return;
        handler.post(sendTask);
    }

    private void setStreaming(boolean status) {
        streaming = status;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void start(String room) {

        Logger.log(LOG_TAG + "start()");

        this.roomId = room;
        // Each call replaces the thread and handler fields with newly created ones.
        handlerThread = SystemUtils.createHandlerThread(LOG_TAG);
        handler = SystemUtils.createHandler(handlerThread);
        // Clearing makes the first captured frame pass the duplicate check.
        clearLastScreenshot();
        startStreamingLoop();
        // isStreaming, and so SessionManager.isIdle, only becomes true after the loop has been
        // posted.
        setStreaming(true);
    }

    void resume() {

        foreground = true;
        Logger.log(LOG_TAG + "onActivityResumed()");
    }

    void pause() {

        foreground = false;
        Logger.log(LOG_TAG + "onActivityPaused()");
    }

    /**
     * Works before start too, because every field it touches is null-checked through streamLoop,
     * sendTask and handlerThread.
     */
    void stop() {

        // Queued callbacks are removed before quitSafely, which still delivers messages already
        // due, so neither a scheduled tick nor a waiting frame send runs afterwards.
        setStreaming(false);
        if (streamLoop != null) {
            handler.removeCallbacks(streamLoop);
        }

        if (sendTask != null) {
            handler.removeCallbacks(sendTask);
        }

        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }
}
