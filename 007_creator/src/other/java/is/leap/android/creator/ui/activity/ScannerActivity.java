/*
 * Scans QR codes with the device camera and turns a valid code into a preview session. Once the
 * surface exists, the camera starts if permission is granted; otherwise permission is requested,
 * and the result either starts the camera or shows the reopen layout. A detected code releases the
 * camera and asks the presenter to fetch the preview config. The presenter's callbacks then switch
 * the layouts and, on success, launch the preview and close the screen. Presenter and detector
 * callbacks can arrive off the main thread, so their UI work is posted with runOnUiThread.
 */
package is.leap.android.creator.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.R;
import is.leap.android.creator.barcode.BarcodeProcessor;
import is.leap.android.creator.barcode.ScanResultListener;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.service.LeapCreatorService;
import is.leap.android.creator.ui.scanner.ScannerPresenter;
import is.leap.android.creator.ui.scanner.ScannerPresenterImpl;
import is.leap.android.creator.ui.scanner.ScannerView;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.utils.PreviewLauncher;

import java.io.IOException;

public class ScannerActivity extends Activity
        implements ScanResultListener, SurfaceHolder.Callback, ScannerView {

    private View closeButton;
    private View scannerLayout;
    private View reopenLayout;

    private View rescanLayout;
    private TextView errorText;
    private View progressView;

    private CameraSource cameraSource;
    private SurfaceView surfaceView;
    private BarcodeDetector barcodeDetector;
    private ScannerPresenter presenter;

    /**
     * Dispatches by view id: close finishes the screen, open_camera asks for permission again,
     * scan-again restarts the camera, and learn-more opens the preview documentation URL.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_close_scan) {
                ScannerActivity.this.finish();
            } else if (view.getId() == R.id.open_camera) {
                requestCameraPermission();
            } else if (view.getId() == R.id.btn_scan_again) {
                startCamera();
            } else if (view.getId() == R.id.learn_more_project_preview) {
                AppUtils.openUrl(ScannerActivity.this, AppConfig.previewDocUrl);
            }
        }
    };

    // Set once a valid QR code is found so further detections are ignored
    private boolean qrDetected = false;

    /**
     * Filled from the QR metadata on detection and read later as the foreground notification text
     * once the preview is ready.
     */
    private String previewProjectName;

    /**
     * A fresh processor is attached each time startCamera has to rebuild the camera source,
     * because releaseResources also releases the detector.
     */
    private void attachDetectorProcessor() {
        barcodeDetector.setProcessor(new BarcodeProcessor(this));
    }

    private void requestCameraPermission() {
        // Request code 201 is the value onRequestPermissionsResult compares against, so both
        // places must change together.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA
        }, 201);
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on pause, on surface destruction and after every scan outcome, so the camera is not
     * held while the network fetch runs or the error layout is showing.
     */
    private void releaseResources() {
        releaseCameraSource();
        releaseDetector();
    }

    private void createCameraSource() {
        // The early return keeps repeated calls from building a second source over a live one.
        if (cameraSource != null) {
            return;
        }
        int screenHeight = AppUtils.getScreenHeight(this);
        int screenWidth = AppUtils.getScreenWidth(this);
        // The preview size requested is the screen width by height, for example 1080 by 2280 on a
        // 1080x2280 display.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(screenWidth, screenHeight)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void releaseCameraSource() {
        if (cameraSource != null) {
            cameraSource.release();
            // Nulling the field is how startCamera later knows it must rebuild the source.
            cameraSource = null;
        }
    }

    private void releaseDetector() {
        barcodeDetector.release();
    }

    private void showCloseButton() {
        AppUtils.setVisibility(closeButton, View.VISIBLE);
    }

    private void hideCloseButton() {
        AppUtils.setVisibility(closeButton, View.GONE);
    }

    private void showRescanLayout() {
        AppUtils.setVisibility(rescanLayout, View.VISIBLE);
    }

    private void hideRescanLayout() {
        AppUtils.setVisibility(rescanLayout, View.GONE);
    }

    private void showScannerLayout() {
        AppUtils.setVisibility(scannerLayout, View.VISIBLE);
    }

    private void hideScannerLayout() {
        AppUtils.setVisibility(scannerLayout, View.GONE);
    }

    private void hideReopenLayout() {
        AppUtils.setVisibility(reopenLayout, View.GONE);
    }

    private void showReopenLayout() {
        AppUtils.setVisibility(reopenLayout, View.VISIBLE);
    }

    private void showProgress() {
        AppUtils.setVisibility(progressView, View.VISIBLE);
    }

    private void hideProgress() {
        AppUtils.setVisibility(progressView, View.GONE);
    }

    @SuppressLint("MissingPermission")
    private void startCamera() {
        showScannerLayout();
        hideRescanLayout();
        hideReopenLayout();
        if (cameraSource == null) {
            attachDetectorProcessor();
            createCameraSource();
        }
        try {
            cameraSource.start(surfaceView.getHolder());
        } catch (IOException e) {
            LeapLogger.logMessage(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leap_activity_scanner);
        scannerLayout = findViewById(R.id.scanner_layout);
        reopenLayout = findViewById(R.id.reopen_camera_layout);
        surfaceView = findViewById(R.id.surfaceView);
        progressView = findViewById(R.id.progress_view);
        rescanLayout = findViewById(R.id.rescan_layout);
        errorText = findViewById(R.id.qr_code_error);
        closeButton = findViewById(R.id.btn_close_scan);
        closeButton.setOnClickListener(clickListener);
        findViewById(R.id.open_camera).setOnClickListener(clickListener);
        findViewById(R.id.btn_scan_again).setOnClickListener(clickListener);
        findViewById(R.id.learn_more_project_preview).setOnClickListener(clickListener);
        presenter = new ScannerPresenterImpl(this);
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        surfaceView.getHolder().removeCallback(this);
        releaseResources();
        presenter.cancelFetch();
    }

    @Override
    public void onQrDetected(final QRMetaData qrMetaData) {
        if (qrDetected) {
            LeapLogger.logMessage("Valid QR already detected. Fetching preview config");
            return;
        }
        qrDetected = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseResources();
                previewProjectName = qrMetaData.projectName;
                // Sends the stored API key, the QR id and the app version; the presenter answers
                // through onPreviewLoading and then onPreviewReady or onScanError.
                presenter.fetchPreview(AppUtils.getApiKey(), qrMetaData.id, AppConfig.appVersion);
            }
        });
    }

    @Override
    public void onQrInvalid() {
        qrDetected = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseResources();
                hideReopenLayout();
                errorText.setText("Invalid QR Code");
                showRescanLayout();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (201 == requestCode) {
            // Camera start needs both a non-empty granted result and a fresh permission check; an
            // empty results array falls through to the reopen layout.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                showReopenLayout();
                hideScannerLayout();
            }
        }
    }

    @Override
    public void onPreviewLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
                hideCloseButton();
                hideReopenLayout();
                hideScannerLayout();
            }
        });
    }

    @Override
    public void onPreviewReady(final String previewConfig) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LeapCreator.disable();
                PreviewLauncher.reset();
                LeapCreatorService.stopForegroundNotification();
                LeapCreatorService.startForegroundNotification("✅ Previewing...",
                        previewProjectName, "End Preview");
                final HandlerThread thread = AppUtils.createHandlerThread("ScannerFetchConfig");
                Handler handler = AppUtils.createHandler(thread);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PreviewLauncher.startPreview(previewConfig);
                        thread.quit();
                    }
                }, 500);
                ScannerActivity.this.finish();
            }
        });
    }

    @Override
    public void onScanError(final String message) {
        qrDetected = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseResources();
                showScannerLayout();
                hideProgress();
                showCloseButton();
                errorText.setText("Invalid app or version");
                showRescanLayout();
            }
        });
    }
}
