/*
 * Takes one full-quality screenshot of the current activity, gathers its view hierarchy on a
 * background handler thread, measures upload speed with a REST call, and sends the result over the
 * web socket as numbered packets. If the measured speed shows the full payload would not fit in
 * the time budget, a fresh lower-quality screenshot replaces the image before sending; if the REST
 * call fails, the full-quality payload is sent. capture and stop share the handler thread, the
 * pending runnable and the flags that ProtocolManager reads through isNotCapturing.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.listeners.RestClientInterface;
import is.leap.android.creator.model.hierarchy.Hierarchy;
import is.leap.android.creator.networking.BaseDownloadManager;
import is.leap.android.creator.networking.WebSocketService;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.utils.ScreenCaptureUtils;
import is.leap.android.creator.utils.WindowUtil;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class responsible for sending screenshots to the server
 *
 */
public class ScreenCaptureManager extends BaseDownloadManager implements RestClientInterface {

    private static final String TAG = "jiny_" + ScreenCaptureManager.class.getCanonicalName() + ":";

    /**
     * The image quality of images should range from 1 to 100
     */
    private static final int QUALITY = 100;

    /**
     * Time to stay in bottleneck situation
     */
    private static final int TIMEOUT_BOTTLENECK = 55;
    /**
     * Minimum screen shot image quality i.e. threshold cut-off limit for image quality
     */
    private static final int THRESHOLD_MINIMUM_QUALITY = 20;
    /**
     * The maximum allowed packet size
     */
    private static final int PACKET_SIZE = 10000;
    private final WebSocketService socketService;
    /**
     * Set by stop and cleared by capture; it is checked only before the hierarchy runnable is
     * posted.
     */
    private boolean isSessionClosed = false;
    /**
     * True until capture runs and again after stop; nothing in sendMessage sets it back, so it
     * stays false once a capture has finished sending.
     */
    private boolean isNotInCaptureState = true;
    private OkHttpClient uploadRESTClient;
    private Handler handler;
    private HandlerThread handlerThread;
    private Runnable captureHeirarchyRunnable;
    String roomId;
    ProtocolManager protocolManager;

    public ScreenCaptureManager(ProtocolManager protocolManager, WebSocketService socketService) {
        this.socketService = socketService;
        this.protocolManager = protocolManager;
    }

    /**
     * Each call quits any earlier handler thread and makes a new one, so only the newest capture
     * keeps a running thread. The full-quality screenshot is taken on the calling thread before
     * any hierarchy work is posted.
     */
    public void capture(final String roomId) {
        isNotInCaptureState = false;
        this.roomId = roomId;
        isSessionClosed = false;
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = AppUtils.getHandlerThread(TAG);
        handler = AppUtils.getHandler(handlerThread);
        final String encodedScreenshot = getScreenshot(QUALITY);
        getScreenHierarchyAndSendData(encodedScreenshot);
    }

    /**
     * Works in three hops: the hierarchy runnable runs on the handler thread, ScreenCaptureUtils
     * reports the hierarchy to the FinishListener, and the speed check is posted back onto the
     * handler thread. Screen size is read when the runnable runs, not when capture was called.
     */
    private void getScreenHierarchyAndSendData(final String encodedScreenshot) {
        // Hierarchy Call back
        captureHeirarchyRunnable = new Runnable() {
            @Override
            public void run() {
                final Activity currentActivity = LeapCreatorInternal.getCurrentActivity();
                View rootView = WindowUtil.getTopWindowView(currentActivity);
                final int screenHeight = AppUtils.getScreenHeight(currentActivity);
                final int screenWidth = AppUtils.getScreenWidth(currentActivity);
                ScreenCaptureUtils.getHierarchy(rootView, new MasterManager.FinishListener() {
                    @Override
                    public void onFinish(final Hierarchy hierarchy) {

                        String hierarchyString = hierarchy.toJSON().toString();
                        final JSONObject jsonObject = new JSONObject();
                        LeapCreatorLogger.d(TAG + hierarchyString);
                        try {
                            jsonObject.put("image", encodedScreenshot);
                            // The flag tells the receiver that the hierarchy field is base64 text
                            // rather than raw JSON.
                            jsonObject.put("isHierarchyBase64Encoded", true);
                            jsonObject.put("hierarchy", hierarchy.toBase64(hierarchyString));
                            // Size in KB of the full JSON payload (characters / 1024), used below
                            // as the amount to upload; 512,000 characters gives 500.
                            final float originalPayloadLength =
                                    jsonObject.toString().length() / 1024f;
                            LeapCreatorLogger.d("Uploading Complete payload size: " + originalPayloadLength);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The size and time reported by this REST upload feed the
                                    // quality decision; the JSON payload itself is not passed to
                                    // it and goes later over the socket.
                                    AppUtils.uploadPacketAPI(uploadRESTClient, getUrl(), new RestClientInterface.Callback() {

                                        @Override
                                        public void onSuccess(float packetSize, float timeTaken) {
                                            float internetSpeed = packetSize / timeTaken;
                                            LeapCreatorLogger.d("Uploading Internet Speed: " + internetSpeed);
                                            // Upload time for the full payload in timeTaken's
                                            // units, rounded up: a payload of 500 at speed 10
                                            // needs 50.
                                            double totalTimeRequired = Math.ceil(originalPayloadLength / internetSpeed);
                                            // reduce quality if the full upload would not fit
                                            // in the remaining bottleneck time
                                            if (totalTimeRequired > (TIMEOUT_BOTTLENECK - timeTaken)) {
                                                // Quality shrinks in proportion to the time left:
                                                // with totalTimeRequired 50 and timeTaken 15, the
                                                // budget is 55 - 15 = 40 and quality becomes 100 *
                                                // 40 / 50 = 80. With timeTaken 5 the budget is 50,
                                                // which is not below 50, so the original image is
                                                // kept.
                                                int modifiedQuality = (int) ((QUALITY * (TIMEOUT_BOTTLENECK - timeTaken)) / totalTimeRequired);
                                                // Floors the quality at 20; a computed 8, or a zero
                                                // or negative value when timeTaken reaches 55,
                                                // becomes 20.
                                                if (modifiedQuality < 20) {
                                                    modifiedQuality = THRESHOLD_MINIMUM_QUALITY;
                                                }
                                                LeapCreatorLogger.d("Uploading Image Quality; " + modifiedQuality);
                                                // A new screenshot is taken at this moment, so it
                                                // can show a different screen from the hierarchy
                                                // gathered earlier; only the image field is
                                                // replaced.
                                                String modifiedScreenshot
                                                        = getScreenshot(modifiedQuality);
                                                try {
                                                    jsonObject.put("image",
                                                            modifiedScreenshot);
                                                    sendMessage(jsonObject.toString(), screenHeight,
                                                            screenWidth);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                LeapCreatorLogger.d("Uploading image Quality: 100");
                                                sendMessage(jsonObject.toString(), screenHeight,
                                                        screenWidth);
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            // Without a speed figure, the payload goes out at full
                                            // quality.
                                            LeapCreatorLogger.d("API Failed - Uploading image Quality: 100");
                                            sendMessage(jsonObject.toString(), screenHeight,
                                                    screenWidth);
                                        }
                                    });
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // Skips posting when the thread has ended or stop has already run; the runnable is still
        // stored so stop can remove it.
        if (!handlerThread.isAlive() || isSessionClosed) {
            return;
        }
        handler.post(captureHeirarchyRunnable);
    }

    /**
     * Splits the payload into 10,000-character packets, each carrying the screen size, a 1-based
     * index, the total count and an end flag that is "true" only on the last one.
     */
    private void sendMessage(String payload, int screenheight, int screenWidth) {

        if (payload == null || payload.length() <= 0) return;

        // Split the message into packets of max allowed size of 10kb.
        int len = payload.length();
        int i = 0;
        int count = 1;
        // For 25,000 characters the loop sends [0,10000) and [10000,20000) as indexes 1 and 2,
        // then stops at i = 20000; exactly 10,000 characters sends nothing here and leaves
        // everything to the final packet.
        for (i = 0; i + PACKET_SIZE < len; i = i + PACKET_SIZE) {
            // Pauses 200 ms before packets 10, 20, 30 and so on; an interruption is only logged
            // and sending carries on.
            if (count % 10 == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String data = payload.substring(i, i + PACKET_SIZE);
            final JSONObject message = new JSONObject();
            try {
                message.put("dataPacket", data);
                JSONObject screenDimensions = new JSONObject();
                screenDimensions.put("screenHeight", screenheight);
                screenDimensions.put("screenWidth", screenWidth);
                message.put("screenDimensions",screenDimensions);
                message.put("index", count);
                // Ceiling division: 25,000 characters gives (25000 + 9999) / 10000 = 3.
                message.put("total", (payload.length() + PACKET_SIZE - 1) / PACKET_SIZE);
                message.put("commandType", "SCREENSHOT");
                message.put("end", "false");
                socketService.send(roomId, "message", message);
                LeapCreatorLogger.d(TAG + "Count :" + count + " Queue Size : " + socketService.queueSize());
                count++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The remainder is always sent last with end "true" and the next index, after a fixed 200
        // ms pause.
        String data = (i < payload.length()) ? payload.substring(i) : "";
        final JSONObject message = new JSONObject();
        try {
            Thread.sleep(200);
            message.put("dataPacket", data);
            JSONObject screenDimensions = new JSONObject();
            screenDimensions.put("screenHeight", screenheight);
            screenDimensions.put("screenWidth", screenWidth);
            message.put("screenDimensions",screenDimensions);
            message.put("index", count);
            message.put("total", (payload.length() + PACKET_SIZE - 1) / PACKET_SIZE);
            message.put("commandType", "SCREENSHOT");
            message.put("end", "true");
            socketService.send(roomId, "message", message);
        } catch (JSONException | InterruptedException e) {
            e.printStackTrace();
        }

    }

    private String getScreenshot(int screenshotQuality) {
        final Activity currentActivity = LeapCreatorInternal.getCurrentActivity();
        return ScreenCaptureUtils.fetchScreenShotForCurrentWindow(currentActivity, screenshotQuality,
                false);
    }

    /**
     * removeCallbacks cancels the hierarchy runnable only if it has not yet started, and
     * quitSafely lets messages already due finish before the thread ends.
     */
    void stop() {
        isNotInCaptureState = true;
        isSessionClosed = true;
        if (captureHeirarchyRunnable != null) {
            handler.removeCallbacks(captureHeirarchyRunnable);
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    public boolean isNotCapturing() {
        return isNotInCaptureState;
    }

    /**
     * The client the speed check uploads with; it stays null until this is called.
     */
    @Override
    public void setRESTClient(OkHttpClient okHttpClient) {
        uploadRESTClient = okHttpClient;
    }
}
