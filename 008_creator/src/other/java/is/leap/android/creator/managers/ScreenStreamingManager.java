/*
 * Streams the current activity as low-quality screenshots over the web socket on a dedicated
 * handler thread: about 30 frames a second in the foreground and a placeholder string once a
 * second in the background. A self-rescheduling capture runnable hands each frame to sendMessage,
 * which posts a second runnable that splits it into packets; both run on the same thread, so
 * frames go out in order. A frame equal to the last one sent is dropped. ProtocolManager calls
 * start and stop and reports activity resume and pause, which switch between frames and the
 * placeholder.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.networking.WebSocketService;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.utils.ScreenCaptureUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class to manage screen streaming to the server. All screen streaming needs should be
 * handled here.
 */
public class ScreenStreamingManager {

    private static final String TAG = "jiny_" + ScreenStreamingManager.class.getCanonicalName()
            + ":";
    /**
     * Number of frames to be sent in one second
     */
    private static final int FRAME_RATE = 30;
    private static final int ONE_SECOND = 1000;
    /**
     * The image quality of images should range from 1 to 100
     */
    private static final int QUALITY = 7;
    /**
     * The maximum allowed packet size
     */
    private static final int PACKET_SIZE = 10000;
    private static final String APP_IN_BACKGROUND = "APP_IN_BACKGROUND";
    private static final String EMPTY_STRING = "";
    private final WebSocketService socketService;
    private Handler handler;
    private HandlerThread handlerThread;
    private String room;
    private Runnable runnable;
    /**
     * Set by resume and pause callbacks and read by the capture runnable on each tick.
     */
    private boolean isActivityInForeground = true;
    /**
     * Last frame passed to the send runnable; sendMessage compares new frames against it to skip
     * repeats.
     */
    private String previousMessage;
    private boolean isActive = false;

    /**
     * Represents the height of the current responsive screen being captured.
     */
    private int screenHeight = -1;
    /**
     * Represents the width of the current responsive screen being captured
     */
    private int screenWidth = -1;
    private boolean isSessionClosed = false;
    private Runnable sendMessageRunnable;

    public boolean isLive() {
        return isActive;
    }

    public ScreenStreamingManager(WebSocketService socketService) {
        this.socketService = socketService;
    }

    /**
     * Creates a new handler thread on every call; ProtocolManager checks isLive before starting
     * again on SCREENSTREAM. The status becomes live right after the first capture is posted.
     */
    public void start(String room) {
        LeapCreatorLogger.d(TAG + "start()");
        this.room = room;
        isSessionClosed = false;
        handlerThread = AppUtils.getHandlerThread(TAG);
        handler = AppUtils.getHandler(handlerThread);
        initialiseStreamVariables();
        sendLowQualityStreaming();
        setStatus(true);
    }

    private void initialiseStreamVariables() {
        previousMessage = EMPTY_STRING;
    }

    private void sendLowQualityStreaming() {
        LeapCreatorLogger.d(TAG + "sendLowQualityStreaming()");

        runnable = new Runnable() {

            @Override
            public void run() {
                String encodedScreenshot;

                if (isActivityInForeground) {
                    final Activity currentActivity = LeapCreatorInternal.getCurrentActivity();
                    screenHeight = AppUtils.getScreenHeight(currentActivity);
                    screenWidth = AppUtils.getScreenWidth(currentActivity);
                    encodedScreenshot = ScreenCaptureUtils
                            .fetchScreenShotForCurrentWindow(currentActivity, QUALITY, true);
                } else {
                    // Clearing the last frame stops the placeholder from counting as a repeat, so
                    // it is resent every second: this tick clears it, the send runnable sets it,
                    // the next tick clears it again.
                    previousMessage = EMPTY_STRING;
                    encodedScreenshot = fetchAppInBackgroundImage();
                }

                sendMessage(encodedScreenshot, screenHeight, screenWidth);

                if (!handlerThread.isAlive()) {
                    return;
                }

                int delayInMillis;
                if (isActivityInForeground) {
                    // 1000 / 30 = 33 ms by integer division, giving about 30 frames a second.
                    delayInMillis = ONE_SECOND / FRAME_RATE;
                } else {
                    delayInMillis = ONE_SECOND;
                }
                // stop sets isSessionClosed, which ends the loop here instead of rescheduling.
                if (handlerThread.isAlive() && !isSessionClosed) {
                    handler.postDelayed(runnable, delayInMillis);
                }
            }
        };

        if (!handlerThread.isAlive() || isSessionClosed) {
            return;
        }
        handler.post(runnable);
    }

    /**
     * Returns the placeholder sent to the web client while the app is in background.
     *
     * @return Background App placeholder
     */
    private String fetchAppInBackgroundImage() {
        return APP_IN_BACKGROUND;
    }

    private void sendMessage(final String screenshot, final int screenHeight,
                             final int screenWidth) {
        if (screenshot == null || screenshot.length() <= 0) {
            return;
        }

        // The previous send runnable sits ahead of the next tick on the same queue, so
        // previousMessage already holds the last frame sent when this check runs.
        if (screenshot.equals(previousMessage)) {
            return;
        }

        sendMessageRunnable = new Runnable() {

            @Override
            public void run() {
                previousMessage = screenshot;
                //Split the message into packets of max allowed size of 10kb.
                int len = screenshot.length();
                int i = 0;
                // 25,000 characters go out as [0,10000) and [10000,20000) with end "false", then
                // [20000,25000) with end "true"; exactly 10,000 is a single packet. Unlike
                // screenshot packets there is no index or total, only the end flag.
                for (i = 0; i + PACKET_SIZE < len; i = i + PACKET_SIZE) {
                    String data = screenshot.substring(i, i + PACKET_SIZE);
                    final JSONObject message = new JSONObject();
                    try {
                        message.put("dataPacket", data);
                        JSONObject screenDimensions = new JSONObject();
                        screenDimensions.put("screenHeight", screenHeight);
                        screenDimensions.put("screenWidth", screenWidth);
                        message.put("screenDimensions", screenDimensions);
                        message.put("commandType", "SCREENSTREAM");
                        message.put("end", "false");
                        socketService.send(room, "message", message);
                    } catch (JSONException e) {
                        LeapCreatorLogger.e(TAG + "sendMessage() : JSONException : "
                                + e.getMessage());
                        // A JSON failure marks the stream not live, yet the remaining packets of
                        // this frame are still sent.
                        setStatus(false);
                    }
                }

                String data = screenshot.substring(i);
                final JSONObject message = new JSONObject();
                try {
                    message.put("dataPacket", data);
                    JSONObject screenDimensions = new JSONObject();
                    screenDimensions.put("screenHeight", screenHeight);
                    screenDimensions.put("screenWidth", screenWidth);
                    message.put("screenDimensions", screenDimensions);
                    message.put("commandType", "SCREENSTREAM");
                    message.put("end", "true");
                    socketService.send(room, "message", message);
                } catch (JSONException e) {
                    LeapCreatorLogger.e(TAG + "sendMessage() : JSONException : "
                            + e.getMessage());
                    setStatus(false);
                }
            }
        };

        if (!handlerThread.isAlive()) {
            return;
        }
        handler.post(sendMessageRunnable);
    }

    /**
     * Called when an activity is resumed
     */
    void onActivityResumed() {
        isActivityInForeground = true;
        LeapCreatorLogger.d(TAG + "onActivityResumed()");
    }

    /**
     * This is to be called when an activity goes to background.
     */
    void onActivityPaused() {
        isActivityInForeground = false;
        LeapCreatorLogger.d(TAG + "onActivityPaused()");
    }

    /**
     * Raising isSessionClosed first keeps a capture tick already running from rescheduling, then
     * both pending runnables are removed and the thread is told to quit.
     */
    void stop() {
        isSessionClosed = true;
        setStatus(false);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (sendMessageRunnable != null) {
            handler.removeCallbacks(sendMessageRunnable);
        }

        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }


    private void setStatus(boolean status) {
        isActive = status;
    }
}
