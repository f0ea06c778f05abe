/*
 * Fetches a preview config over HTTP on a dedicated background HandlerThread and reports the
 * result to a ScannerView. Unlike the OTP presenter, stop() quits the thread, and the next
 * fetchPreviewConfig call creates a new thread and handler before posting. View callbacks other
 * than onFetchStarted run on the background thread.
 */
package is.leap.android.creator.ui.presenter;

import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.networking.BaseDownloadManager;
import is.leap.android.creator.utils.AppUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ScannerPresenterImpl implements ScannerPresenter {
    public static final String SOMETHING_WENT_WRONG_MESSAGE = "Something went wrong. Try again";
    public static final String SCANNER_PRESENTER_BG__THREAD_NAME = "ScannerPresenter";
    private final OkHttpClient okhttpClient;
    private Handler handler;
    private HandlerThread handlerThread;
    private final ScannerView scannerView;
    private Runnable runnable;


    public ScannerPresenterImpl(ScannerView scannerView) {
        this.scannerView = scannerView;
        this.okhttpClient = new OkHttpClient();
        handlerThread = AppUtils.getHandlerThread(SCANNER_PRESENTER_BG__THREAD_NAME);
        handler = AppUtils.getHandler(handlerThread);
    }

    @Override
    public void fetchPreviewConfig(final String apiKey, final String previewID, final String appVersionName) {
        scannerView.onFetchStarted();
        // Null only after stop() has quit the old thread; recreating both here gives a fetch after
        // stop a live looper to post to.
        if (handlerThread == null) {
            handlerThread = AppUtils.getHandlerThread(SCANNER_PRESENTER_BG__THREAD_NAME);
            handler = AppUtils.getHandler(handlerThread);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(BaseDownloadManager.getUrl() + "alfred/api/v1/device/preview")
                        .addHeader("x-auth-id", apiKey)
                        .addHeader("x-app-version-name", appVersionName)
                        .addHeader("x-preview-id", previewID)
                        .get().build();

                try {
                    Response response = okhttpClient.newCall(request).execute();
                    ResponseBody body = response.body();
                    // Only status 200 is success; any other code passes the body text to the view
                    // as the error message.
                    if (200 == response.code()) {
                        scannerView.onFetchConfigSuccessful(body.string());
                    } else {
                        String message = body == null ? SOMETHING_WENT_WRONG_MESSAGE : body.string();
                        scannerView.onFetchConfigFailed(message);
                    }
                } catch (IOException e) {
                    scannerView.onFetchConfigFailed(SOMETHING_WENT_WRONG_MESSAGE);
                }
            }
        };

        handler.post(runnable);
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            // Quitting ends the looper without running tasks still queued; a request already
            // executing still completes and calls the view.
            handlerThread.quit();
            handlerThread = null;
        }
        if (runnable == null) return;
        handler.removeCallbacks(runnable);
        runnable = null;
    }
}
