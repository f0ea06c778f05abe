/*
 * Fetches a preview config over HTTP for a scanned QR id and reports loading, success or failure
 * to a ScannerView. fetchPreview tells the view loading has begun, then queues the request, and
 * cancelFetch removes that task only if it has not yet run.
 */
package is.leap.android.creator.ui.scanner;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

import is.leap.android.creator.networking.PermissionEndpoint;
import is.leap.android.creator.utils.AppUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs the request on a shared handler thread, so view callbacks arrive on that thread, not the UI
 * thread.
 */
public class ScannerPresenterImpl implements ScannerPresenter {
    private final ScannerView view;
    private final OkHttpClient httpClient;
    private final Handler handler;
    /**
     * Tracks only the most recently posted task; an earlier one is replaced and can no longer be
     * cancelled.
     */
    private Runnable pendingTask;
    /**
     * Built lazily once per process, so every presenter instance queues its work on the same
     * thread; the synchronized getter keeps two callers from each creating one.
     */
    private static Handler sharedHandler;

    public ScannerPresenterImpl(ScannerView view) {
        this.view = view;
        this.httpClient = new OkHttpClient();
        handler = getSharedHandler();
    }

    private static synchronized Handler getSharedHandler() {
        if (sharedHandler == null) {
            HandlerThread thread = AppUtils.createHandlerThread("ScannerPresenter");
            sharedHandler = AppUtils.createHandler(thread);
        }
        return sharedHandler;
    }

    @Override
    public void fetchPreview(final String apiKey, final String previewID,
            final String appVersionName) {
        view.onPreviewLoading();
        pendingTask = new Runnable() {
            @Override
            public void run() {
                Request.Builder builder = new Request.Builder();
                Request request = builder.url(
                        PermissionEndpoint.getBaseUrl() + "alfred/api/v1/device/preview"
                ).addHeader(
                        "x-auth-id",
                        apiKey
                ).addHeader(
                        "x-app-version-name",
                        appVersionName
                ).addHeader(
                        "x-preview-id",
                        previewID
                ).get().build();

                try {
                    Response response = httpClient.newCall(request).execute();
                    ResponseBody body = response.body();
                    if (200 == response.code()) {
                        view.onPreviewReady(body.string());
                    } else {
                        String errorMessage = body == null
                                ? "Something went wrong. Try again"
                                : body.string();
                        view.onScanError(errorMessage);
                    }
                } catch (IOException e) {
                    view.onScanError("Something went wrong. Try again");
                }
            }
        };
        handler.post(pendingTask);
    }

    @Override
    public void cancelFetch() {
        if (pendingTask == null) {
            return;
        }
        // Removing callbacks only drops a task that has not started; a request already executing
        // still runs and calls back into the view.
        handler.removeCallbacks(pendingTask);
        pendingTask = null;
    }
}
