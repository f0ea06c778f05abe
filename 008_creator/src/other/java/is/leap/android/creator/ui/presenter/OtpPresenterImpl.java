/*
 * Runs two network calls for an OTP screen on one background HandlerThread: fetching a preview
 * config by API key, preview id and app version, and exchanging a typed code for QR metadata. Each
 * public call first tells the view that a fetch started, on the caller's thread, then posts a
 * Runnable whose blocking OkHttp request reports success or failure to the view from the
 * background thread. The most recent Runnable is kept in a field so stop() can withdraw it before
 * it starts.
 */
package is.leap.android.creator.ui.presenter;

import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.networking.BaseDownloadManager;
import is.leap.android.creator.utils.AppUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpPresenterImpl implements OtpPresenter {

    public static final String SOMETHING_WENT_WRONG_MESSAGE = "Something went wrong. Try again";
    public static final String OTP_PRESENTER_BG__THREAD_NAME = "OtpPresenter";
    public static final String INCORRECT_CODE_OR_APP_VERSION = "Incorrect code or app version";
    public static final String NA = "NA";
    private final OkHttpClient okhttpClient;
    private final Handler handler;
    private final OtpView otpView;
    /**
     * Holds only the most recently posted task; a second call overwrites it, so stop() can then
     * cancel only the newer one.
     */
    private Runnable runnable;


    public OtpPresenterImpl(OtpView otpView) {
        this.otpView = otpView;
        this.okhttpClient = new OkHttpClient();
        HandlerThread handlerThread = AppUtils.getHandlerThread(OTP_PRESENTER_BG__THREAD_NAME);
        handler = AppUtils.getHandler(handlerThread);
    }

    @Override
    public void fetchPreviewConfig(final String apiKey, final String previewID, final String appVersionName) {
        // Runs synchronously before the request is queued; every later view callback comes from
        // the background thread, so UI work there has to be moved to the main thread.
        otpView.onFetchStarted();

        runnable = new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(BaseDownloadManager.getUrl() + "alfred/api/v1/device/preview")
                        .addHeader("x-auth-id", apiKey)
                        .addHeader("x-app-version-name", appVersionName)
                        .addHeader("x-preview-id", previewID)
                        .get().build();

                try {
                    Response response = okhttpClient.newCall(request).execute();
                    ResponseBody body = response.body();
                    // Only an exact 200 counts as success; any other status, such as 204, is
                    // reported as a failure with the response body text as its message.
                    if (200 == response.code()) {
                        otpView.onFetchConfigSuccessful(body.string());
                    } else {
                        String message = body == null ? SOMETHING_WENT_WRONG_MESSAGE : body.string();
                        otpView.onFetchConfigFailed(message);
                    }
                } catch (IOException e) {
                    otpView.onFetchConfigFailed(SOMETHING_WENT_WRONG_MESSAGE);
                }
            }
        };

        handler.post(runnable);
    }

    @Override
    public void authenticateOtp(final String otp, String apiKey) {

        // A null or empty key becomes the placeholder, so the x-auth-id header is never blank.
        if (apiKey == null || apiKey.isEmpty())apiKey = NA;

        otpView.onFetchStarted();
        final String finalApiKey = apiKey;
        runnable = new Runnable() {
            @Override
            public void run() {
                RequestBody requestBody = getRequestBody(otp);
                Request request = new Request.Builder()
                        .url(BaseDownloadManager.getUrl() + "alfred/api/v1/device/qr")
                        .addHeader("x-auth-id", finalApiKey)
                        .post(requestBody)
                        .build();
                try {
                    Response response = okhttpClient.newCall(request).execute();
                    ResponseBody body = response.body();
                    // Unlike the preview fetch, any 2xx or 3xx status counts as success and its
                    // body is parsed as QR JSON; a 404, for example, gives the incorrect-code
                    // message.
                    if (response.code() >= 200 && response.code() < 400) {
                        JSONObject jsonQr = new JSONObject(body.string());
                        otpView.onAuthSuccess(QRMetaData.getQRMetaData(jsonQr));
                    } else {
                        // The failure path never reads the body, so it is closed here to release
                        // the connection back to OkHttp.
                        if (body != null) body.close();
                        otpView.onAuthFailed(INCORRECT_CODE_OR_APP_VERSION);
                    }
                } catch (IOException e) {
                    otpView.onAuthFailed(SOMETHING_WENT_WRONG_MESSAGE);
                } catch (JSONException e) {
                    otpView.onAuthFailed(SOMETHING_WENT_WRONG_MESSAGE);
                }
            }
        };

        handler.post(runnable);
    }

    /**
     * Produces a UTF-8 JSON body such as {"qrSecret":"123456"}; if put fails, the object without
     * the field is still sent.
     */
    private RequestBody getRequestBody(String otp) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("qrSecret", otp);
        } catch (JSONException e) {
            return RequestBody.create(mediaType, jsonObject.toString());
        }
        return RequestBody.create(mediaType, jsonObject.toString());
    }

    @Override
    public void stop() {
        if (runnable == null) return;
        // Removes the task only while it is still waiting in the queue; a request already running
        // finishes and still calls the view.
        handler.removeCallbacks(runnable);
        runnable = null;
    }
}
