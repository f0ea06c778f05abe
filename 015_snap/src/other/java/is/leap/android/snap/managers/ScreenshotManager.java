/*
 * Sends one screenshot together with the captured view hierarchy to a websocket room. start
 * captures the image on the calling thread, then posts a task on a fresh handler thread that
 * measures the screen and asks ViewHierarchyCapture for the hierarchy. The callback wraps image
 * and hierarchy into one JSON object and passes its string to sendChunks. sendChunks splits that
 * string into numbered 10000-character messages carrying index and total so the receiver can
 * reassemble them, pausing at intervals. stop removes the pending capture task and quits the
 * thread.
 */
package is.leap.android.snap.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import is.leap.android.snap.LeapSnapSDKInternal;
import is.leap.android.snap.Logger;
import is.leap.android.snap.model.hierarchy.ViewHierarchy;
import is.leap.android.snap.networking.WebSocketService;
import is.leap.android.snap.utils.SystemUtils;
import is.leap.android.snap.utils.ViewHierarchyCapture;
import is.leap.android.snap.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module to send a single screenshot
 */
public class ScreenshotManager {

    private static final String LOG_TAG = "jiny_" + ScreenshotManager.class.getCanonicalName() + ":";

    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable captureTask;
    private WebSocketService socketService;
    /**
     * Package-private; set by start and read by every chunk message.
     */
    String roomId;


    public ScreenshotManager(SessionManager protocolManager,
                             WebSocketService socketService) {

        this.socketService = socketService;
    }

    private void sendScreenshot(final String encodedScreenshot) {

        // Screen dimensions are read when this task runs on the handler thread, not when the
        // screenshot was taken.
        captureTask = new Runnable() {

            @Override
            public void run() {
                Activity currentActivity = LeapSnapSDKInternal.getCurrentActivity();
                View rootView = ViewUtils.getRootView(currentActivity);
                final int screenHeight = SystemUtils.getScreenHeight(currentActivity);
                final int screenWidth = SystemUtils.getScreenWidth(currentActivity);

                ViewHierarchyCapture.captureHierarchy(rootView, new MasterManager.HierarchyCallback() {

                    @Override
                    public void onHierarchyCaptured(ViewHierarchy hierarchy) {
                        String hierarchyJson = hierarchy.toJSON().toString();
                        JSONObject jsonObject = new JSONObject();
                        Logger.log(LOG_TAG + hierarchyJson);
                        try {
                            // Image and hierarchy share one object, so the chunks split the
                            // serialized JSON text, not the image alone.
                            jsonObject.put("image", encodedScreenshot);
                            jsonObject.put("hierarchy", hierarchy.toJSON());
                            sendChunks(jsonObject.toString(), screenHeight, screenWidth);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        if (!handlerThread.isAlive())
            return;

        handler.post(captureTask);
    }


    private void sendChunks(String payload, int screenheight, int screenWidth) {
        if (payload == null || payload.length() <= 0) {
            return;
        }
        int length = payload.length();
        final int CHUNK_SIZE = 10000;
        int beginIndex = 0;
        // 1-based index of the next message; the final message below uses whatever value the loop
        // leaves.
        int count = 1;
        for (beginIndex = 0; beginIndex + CHUNK_SIZE < length; beginIndex += CHUNK_SIZE) {
            // pause after every tenth chunk
            if (count % 10 == 0) {
                try {
                    // The 200 ms sleep comes before chunks 10, 20, 30 and so on, and blocks the
                    // thread running sendChunks.
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            String data = payload.substring(beginIndex, beginIndex + CHUNK_SIZE);
            JSONObject message = new JSONObject();

            try {

                message.put("dataPacket", data);
                JSONObject screenDimensions = new JSONObject();
                screenDimensions.put("screenHeight", screenheight);
                screenDimensions.put("screenWidth", screenWidth);
                message.put("screenDimensions", screenDimensions);
                message.put("index", count);
                // Rounded up, so total equals the last index: 25000 chars gives total 3.
                message.put("total", (payload.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
                message.put("commandType", "SCREENSHOT");
                message.put("end", "false");
                socketService.send(roomId, "message", message);
                Logger.log(LOG_TAG + "Count :" + count + " Queue Size : " + socketService.queueSize());
                count++;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For 25000 chars the loop sends indexes 1 and 2, and here beginIndex 20000 leaves 5000
        // chars as index 3 of total 3. For exactly 10000 chars the loop is skipped and the whole
        // payload goes out as index 1 of 1.
        String data = beginIndex < payload.length() ? payload.substring(beginIndex) : "";
        JSONObject message = new JSONObject();
        try {

            // Always waits 200 ms before the end message, even when the payload fits in a single
            // chunk.
            Thread.sleep(200);
            message.put("dataPacket", data);
            JSONObject screenDimensions = new JSONObject();
            screenDimensions.put("screenHeight", screenheight);
            screenDimensions.put("screenWidth", screenWidth);
            message.put("screenDimensions", screenDimensions);
            message.put("index", count);
            message.put("total", (payload.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
            message.put("commandType", "SCREENSHOT");
            message.put("end", "true");

            socketService.send(roomId, "message", message);
        }
        catch (JSONException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private String captureScreenshot() {

        Activity currentActivity = LeapSnapSDKInternal.getCurrentActivity();
        // Passes 100 and false, where the stream loop passes 7 and true.
        return ViewHierarchyCapture.captureScreenshotBase64(currentActivity, 100, false);
    }

    public void start(String roomId) {

        this.roomId = roomId;
        // Quits a thread left over from an earlier start, so a repeated SCREENSHOT command does
        // not leave the old thread running.
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = SystemUtils.createHandlerThread(LOG_TAG);
        handler = SystemUtils.createHandler(handlerThread);
        // The image capture runs on the caller's thread; only hierarchy capture and sending run on
        // the handler thread.
        String encodedScreenshot = captureScreenshot();
        sendScreenshot(encodedScreenshot);
    }

    void stop() {

        // Only a capture task still waiting in the queue is removed; quitSafely does not interrupt
        // one that is already running.
        if (captureTask != null) {
            handler.removeCallbacks(captureTask);
        }

        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }
}
