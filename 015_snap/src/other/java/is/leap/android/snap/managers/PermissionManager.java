/*
 * Tracks a consent request through permissionState: requestPermission sets it to requested, a
 * successful upload resets it to not requested, and an IOException during upload moves it to a
 * granted or denied "update failed" value. hasUpdateFailed and getUploadStatus expose that
 * failure, so a caller can pass the status back to updatePermissionStatus to retry. The dialog
 * buttons only forward to the listener; this class neither cancels the timeout nor uploads on a
 * click. Dialog display and the timeout run on the handler from
 * LeapSnapSDKInternal.getMainHandler(), uploads on updateHandler.
 */
package is.leap.android.snap.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.snap.LeapSnapSDKInternal;
import is.leap.android.snap.Logger;
import is.leap.android.snap.SdkConfig;
import is.leap.android.snap.ui.PermissionDialog;
import is.leap.android.snap.utils.SystemUtils;

/**
 * Shows the consent dialog on the main thread, ends it after SdkConfig.permissionTimeoutMillis ms and PUTs
 * the decision on a worker thread. A failed upload is remembered so it can be sent again.
 */
public class PermissionManager {
    private static final String LOG_TAG = "acme_" + PermissionManager.class.getCanonicalName();

    private static final String PERMISSION_NOT_REQUESTED = "permission_not_requested";
    private static final String PERMISSION_REQUESTED = "permission_requested";
    private static final String PERMISSION_GRANTED_UPDATE_FAILED = "permission_granted_update_failed";
    private static final String PERMISSION_DENIED_UPDATE_FAILED = "permission_denied_update_failed";

    private final Handler handler;
    private Activity activity;

    private PermissionListener listener;
    private PermissionDialog dialog;

    private OkHttpClient httpClient;
    private HandlerThread updateThread;
    private Handler updateHandler;

    private String permissionState = PERMISSION_NOT_REQUESTED;
    /**
     * False from startTimeout until the timeout fires or cancelTimeout runs.
     */
    private boolean idle = true;

    public interface PermissionListener {
        void onPermissionGranted();

        void onPermissionRejected();

        void onPermissionTimeout();

        void onPermissionStatusUpdated(String status);
    }

    public PermissionManager(PermissionListener listener, Activity activity,
                             OkHttpClient httpClient) {
        this.activity = activity;
        this.listener = listener;
        this.httpClient = httpClient;
        handler = LeapSnapSDKInternal.getMainHandler();
    }

    /**
     * With no activity nothing is shown, but the timeout started by requestPermission still fires
     * and reports onPermissionTimeout.
     */
    private void showPermissionDialog() {
        if (activity == null) return;

        dialog = new PermissionDialog(activity);
        dialog.setTitle(SdkConfig.permissionTitle);
        dialog.setDescription(SdkConfig.permissionMessage);
        dialog.setPositiveButton("Yes, Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPermissionGranted();
            }
        });
        dialog.setOnCloseClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onPermissionRejected();
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPermissionRejected();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Only GRANTED and REJECTED are remembered; any other status leaves the state unchanged, so
     * hasUpdateFailed stays false for it.
     */
    private void recordFailedUpdate(String status) {
        switch (status) {
            case "GRANTED":
                permissionState = PERMISSION_GRANTED_UPDATE_FAILED;
                break;
            case "REJECTED":
                permissionState = PERMISSION_DENIED_UPDATE_FAILED;
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the upload thread, so the listener hears of the update off the dialog's handler.
     */
    private void notifyStatusUpdated(String status) {
        listener.onPermissionStatusUpdated(status);
        permissionState = PERMISSION_NOT_REQUESTED;
    }

    private JSONObject buildStatusPayload(String status) {
        JSONObject statusPayload = new JSONObject();
        try {
            statusPayload.put("permissionStatus", status);
            Logger.log("getUpdatePayloadStatusPayload() : " + statusPayload.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return statusPayload;
    }

    private boolean isGrantedUpdateFailed() {
        return PERMISSION_GRANTED_UPDATE_FAILED.equals(permissionState);
    }

    private boolean isDeniedUpdateFailed() {
        return PERMISSION_DENIED_UPDATE_FAILED.equals(permissionState);
    }

    private final Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showPermissionDialog();
        }
    };

    /**
     * Returns early only while the dialog is visible. Otherwise any earlier upload thread is quit,
     * which lets uploads already queued there still run, and a fresh one is created, so each
     * request uses its own worker.
     */
    public void requestPermission() {
        if (isDialogShowing()) {
            return;
        }

        if (null != updateThread) {
            updateThread.quitSafely();
        }
        updateThread = SystemUtils.createHandlerThread(LOG_TAG);
        updateHandler = SystemUtils.createHandler(updateThread);

        handler.post(showDialogRunnable);
        permissionState = PERMISSION_REQUESTED;

        // set timeout for when activity is lost
        startTimeout();
    }

    public void releaseResources() {
        if (isDialogShowing()) {
            dialog.dismiss();
        }

        cancelTimeout();

        if (null != updateThread) {
            updateThread.quitSafely();
        }
    }

    /**
     * updateHandler exists only after requestPermission, so call that first. A non-200 reply
     * neither notifies nor records a failure, leaving the state as it was. Example: an IOException
     * while sending "GRANTED" sets the granted-failed state, so hasUpdateFailed returns true and
     * getUploadStatus returns "GRANTED".
     */
    public void updatePermissionStatus(final String googleAdId,
                                       final String permissionStatus) {
        if (null == httpClient) {
            return;
        }

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody payload = RequestBody.create(JSON, buildStatusPayload(permissionStatus)
                .toString());
        final String apiKey = LeapSnapSDKInternal.apiKey;
        final String updateUrl = "https://api.example/api/v1/"
                + "apps/" + apiKey + "/" + "device" + "/" + googleAdId;

        final Request request = new Request.Builder().url(updateUrl)
                .addHeader("x-auth-id", apiKey).put(payload).build();

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(request).execute();

                    if (HttpURLConnection.HTTP_OK == response.code()) {
                        notifyStatusUpdated(permissionStatus);
                    }

                    Logger.log("updatePermissionStatus : Response : " + response.toString());
                    Logger.log("updatePermissionStatus : STATUS CODE : " + response.code());
                    response.close();
                } catch (IOException e) {
                    Logger.logMessage("updatePermissionStatus : IOException : " + e.getMessage());
                    recordFailedUpdate(permissionStatus);
                }
            }
        };
        updateHandler.post(updateRunnable);
    }

    public boolean isDialogShowing() {
        return null != dialog && dialog.isShowing();
    }

    /**
     * Resets the request state, so isRequested turns false after the timeout.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            idle = true;
            permissionState = PERMISSION_NOT_REQUESTED;
            if (isDialogShowing()) {
                dialog.dismiss();
            }
            listener.onPermissionTimeout();
        }
    };

    public void startTimeout() {
        idle = false;
        // Reads the timeout at call time, so a config fetched afterwards only affects later
        // requests.
        handler.postDelayed(timeoutRunnable, SdkConfig.permissionTimeoutMillis);
    }

    public void cancelTimeout() {
        idle = true;
        handler.removeCallbacks(timeoutRunnable);
    }

    public boolean hasUpdateFailed() {
        return isDeniedUpdateFailed() || isGrantedUpdateFailed();
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * Maps a failed-upload state back to the status string that needs resending, or null when
     * nothing failed.
     */
    public String getUploadStatus() {
        switch (permissionState) {
            case PERMISSION_GRANTED_UPDATE_FAILED:
                return "GRANTED";
            case PERMISSION_DENIED_UPDATE_FAILED:
                return "REJECTED";
            default:
                return null;
        }
    }

    public boolean isRequested() {
        return PERMISSION_REQUESTED.equals(permissionState);
    }
}
