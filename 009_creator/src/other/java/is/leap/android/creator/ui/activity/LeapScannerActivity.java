/*
 * Drives a camera-based QR scanner and routes each accepted code into a preview, a pairing session
 * or a sample-app launch. onResume registers the surface callback, surfaceCreated starts the
 * camera or asks for camera permission, and onPause or surfaceDestroyed release the camera source
 * and barcode detector. Detected codes arrive through onQrCodeDetected, and view or camera work is
 * posted with runOnUiThread. The validQrDetected latch makes sure only one code is acted on until
 * a failure resets it. Presenter results come back through the ScanView and PairingListener
 * callbacks, which update the views or finish the activity.
 */
package is.leap.android.creator.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import is.leap.android.creator.CreatorConfig;
import is.leap.android.creator.ConnectionManager;
import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.R;
import is.leap.android.creator.scanner.QrCodeProcessor;
import is.leap.android.creator.scanner.ScannerCallback;
import is.leap.android.creator.presenter.scan.ScanPresenter;
import is.leap.android.creator.presenter.scan.ScanPresenterImpl;
import is.leap.android.creator.presenter.scan.ScanView;
import is.leap.android.creator.network.NetworkMonitorFactory;
import is.leap.android.creator.network.monitor.NetworkMonitor;
import is.leap.android.creator.presenter.pairing.PairingContract;
import is.leap.android.creator.presenter.pairing.PairingPresenterImpl;
import is.leap.android.creator.util.AppUtils;
import is.leap.android.creator.util.PreviewController;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.service.LeapCreatorService;

import java.io.IOException;

public class LeapScannerActivity extends Activity implements ScannerCallback, SurfaceHolder.Callback, ScanView,
        PairingContract.PairingListener, NetworkMonitor.NetworkStateListener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the camera permission answer.
     */
    private static final int REQUEST_CAMERA = 201;
    private SurfaceView surfaceView;
    private BarcodeDetector barcodeDetector;
    /**
     * Null means no live camera. It is built lazily by startCamera and set back to null by
     * releaseCameraSource, so null checks decide whether a new processor and source are needed.
     */
    private CameraSource cameraSource;
    private ScanPresenter scanPresenter;
    private View progressView;
    private View closeButton;
    private View rescanLayout;
    private TextView qrCodeError;
    private View scannerLayout;
    private NetworkMonitor networkMonitor;
    private View reopenCameraLayout;
    /**
     * Pairing presenter; it receives startPairing and requestPairing after a PAIRING code and
     * reports back through onPairingSuccess or onPairingFailure.
     */
    private PairingContract roomConnector;

    //to extract value from intent
    private void readIntentDocLinks() {
        // Each extra is copied only when the matching CreatorConfig value is null or empty, so a
        // link that is already set is never overwritten, and a missing extra leaves the config
        // unchanged.
        Intent intent = getIntent();
        if(intent.hasExtra("previewDeviceDocLink")) {
            if(CreatorConfig.previewDeviceDocLink == null || CreatorConfig.previewDeviceDocLink.isEmpty()) {
                CreatorConfig.previewDeviceDocLink = intent.getStringExtra("previewDeviceDocLink");
            }
        }
        if(intent.hasExtra("connectSampleAppDocLink")) {
            if(CreatorConfig.connectSampleAppDocLink == null || CreatorConfig.connectSampleAppDocLink.isEmpty()) {
                CreatorConfig.connectSampleAppDocLink = intent.getStringExtra("connectSampleAppDocLink");
            }
        }
        if(intent.hasExtra("generateQrHelp")) {
            if(CreatorConfig.generateQrHelp == null || CreatorConfig.generateQrHelp.isEmpty()) {
                CreatorConfig.generateQrHelp = intent.getStringExtra("generateQrHelp");
            }
        }
    }

    //depending on sample app mode show corresponding text layout
    private void setupLearnMoreLayout() {
        View connectSampleAppLayout = findViewById(
                R.id.txt_connect_sample_app_wrapper);
        View learnMoreProjectPreviewLayout = findViewById(
                R.id.txt_preview_project_multi_line_wrapper);
        View learnMoreProjectPreviewOnelineLayout = findViewById(
                R.id.txt_preview_project_one_line_wrapper);
        // In sample app mode the connect wrapper and the one-line preview link are shown and the
        // multi-line link is hidden; otherwise the reverse, so exactly one preview-link wrapper is
        // visible.
        if(CreatorConfig.isSampleAppMode()) {
            connectSampleAppLayout.setVisibility(View.VISIBLE);
            learnMoreProjectPreviewOnelineLayout.setVisibility(View.VISIBLE);
            learnMoreProjectPreviewLayout.setVisibility(View.GONE);
        }else{
            connectSampleAppLayout.setVisibility(View.GONE);
            learnMoreProjectPreviewOnelineLayout.setVisibility(View.GONE);
            learnMoreProjectPreviewLayout.setVisibility(View.VISIBLE);
        }
    }


    //in sample app mode show close button only when sample app is connected
    private void setupCloseButton() {
        // Visible by default and hidden only in sample app mode while ConnectionManager.instance
        // is null, so the close button appears only once a sample-app connection exists.
        closeButton.setVisibility(View.VISIBLE);
        if(CreatorConfig.isSampleAppMode() && ConnectionManager.instance == null) {
            closeButton.setVisibility(View.GONE);
        }
    }


    /**
     * One listener is shared by every clickable view registered in onCreate and dispatches on view
     * id. Opening the OTP screen also finishes this activity. Scan again calls startCamera
     * directly, with no permission check.
     */
    private final View.OnClickListener clickListener = v -> {
        if(v.getId() == R.id.btn_close_scan) {
            LeapScannerActivity.this.finish();
        } else if(v.getId() == R.id.frame_open_otp) {
            Intent intent = new Intent(getApplicationContext(), LeapOtpActivity.class);
            startActivity(intent);
            finish();
        } else if(v.getId() == R.id.open_camera) {
            requestCameraPermission();
        } else if(v.getId() == R.id.btn_scan_again) {
            startCamera();
        } else if(v.getId() == R.id.learn_more_project_preview || v.getId() == R.id.learn_more_preview_project_one_line) {
            AppUtils.openLink(LeapScannerActivity.this, CreatorConfig.previewDeviceDocLink);
        } else if(v.getId() == R.id.learn_more_connect_sample_app) {
            AppUtils.openLink(LeapScannerActivity.this, CreatorConfig.connectSampleAppDocLink);
        }
    };

    private void setBarcodeProcessor() {
        // A new QrCodeProcessor is attached with this activity as its ScannerCallback; startCamera
        // calls this only when cameraSource is null, that is, on the first start or after a
        // release.
        barcodeDetector.setProcessor(new QrCodeProcessor(this));
    }

    private void requestCameraPermission() {
        String[] perms = new String[1];
        perms[0] = Manifest.permission.CAMERA;
        ActivityCompat.requestPermissions(this, perms, REQUEST_CAMERA);
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void releaseCamera() {
        releaseCameraSource();
        releaseBarcodeDetector();
    }

    /**
     * Returns early if a source already exists. The source is built on barcodeDetector, so the
     * detector from onCreate must exist first; the preview size is requested as screen width then
     * height.
     */
    private void createCameraSource() {
        if(cameraSource != null) {
            return;
        }

        int height = AppUtils.getScreenHeight(this);
        int width = AppUtils.getScreenWidth(this);

        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(width, height)
                .setAutoFocusEnabled(true).build();
    }

    private void releaseCameraSource() {
        if(cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    //network check before handling a scanned QR code
    private boolean checkInternetConnection() {
        if(!networkMonitor.isConnected()) {
            LeapScannerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releaseCamera();
                    hideReopenCamera();
                    qrCodeError.setText(R.string.leap_internet_not_connected);
                    showRescanLayout();
                }
            });
            return true;
        }
        return false;
    }

    private void releaseBarcodeDetector() {
        // Runs on every releaseCamera path, including pause, surface loss and every error path.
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

    private void showScanner() {
        AppUtils.setVisibility(scannerLayout, View.VISIBLE);
    }

    private void hideScanner() {
        AppUtils.setVisibility(scannerLayout, View.GONE);
    }

    private void hideReopenCamera() {
        AppUtils.setVisibility(reopenCameraLayout, View.GONE);
    }

    private void showReopenCamera() {
        AppUtils.setVisibility(reopenCameraLayout, View.VISIBLE);
    }

    private void showProgress() {
        AppUtils.setVisibility(progressView, View.VISIBLE);
    }

    private void hideProgress() {
        AppUtils.setVisibility(progressView, View.GONE);
    }

    @SuppressLint("MissingPermission")
    private void startCamera() {
        showScanner();
        hideRescanLayout();
        hideReopenCamera();
        if(cameraSource == null) {
            setBarcodeProcessor();
            createCameraSource();
        }

        try {
            cameraSource.start(surfaceView.getHolder());
        } catch(IOException e) {
            LeapLogger.log(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leap_activity_scanner);
        // The listener is added here and removed in onDestroy, so it spans the activity's whole
        // lifetime.
        networkMonitor = NetworkMonitorFactory.getInstance(getApplicationContext());
        networkMonitor.addListener(this);
        readIntentDocLinks();
        setupLearnMoreLayout();
        scannerLayout = findViewById(R.id.scanner_layout);
        reopenCameraLayout = findViewById(R.id.reopen_camera_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        progressView = findViewById(R.id.progress_view);
        rescanLayout = findViewById(R.id.rescan_layout);
        qrCodeError = (TextView) findViewById(R.id.qr_code_error);
        closeButton = findViewById(R.id.btn_close_scan);
        // Runs only after closeButton is looked up, because setupCloseButton sets its visibility.
        setupCloseButton();
        closeButton.setOnClickListener(clickListener);
        findViewById(R.id.open_camera).setOnClickListener(clickListener);
        findViewById(R.id.btn_scan_again).setOnClickListener(clickListener);
        findViewById(R.id.learn_more_project_preview).setOnClickListener(clickListener);
        findViewById(R.id.learn_more_preview_project_one_line).setOnClickListener(clickListener);
        findViewById(R.id.learn_more_connect_sample_app).setOnClickListener(clickListener);
        findViewById(R.id.frame_open_otp).setOnClickListener(clickListener);
        scanPresenter = new ScanPresenterImpl(this);
        // The detector is limited to QR_CODE and must exist before createCameraSource builds the
        // camera source on it.
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        roomConnector = new PairingPresenterImpl(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a new intent is delivered, scanning restarts directly if permission is held,
        // otherwise the permission is requested again.
        if(hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is added on every resume and removed in onPause, so surfaceCreated starts
        // the camera only while the activity is in the foreground.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // nothing to implement as of now
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CameraSource draws into this surface, so the camera and detector are released as soon as
        // the surface goes away.
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the callback before releasing, so no surface event restarts the camera after
        // pause. Any preview config fetch that is still running is then cancelled.
        surfaceView.getHolder().removeCallback(this);
        releaseCamera();
        scanPresenter.cancel();
    }

    /**
     * Set when a code is accepted so later detections are ignored. onInvalidQrCode and
     * onPreviewConfigFailed reset it so scanning can be retried.
     */
    private boolean validQrDetected = false;

    @Override
    public void onQrCodeDetected(QRMetaData qrMetaData) {
        // Checks run in this order: the duplicate latch, the network check, the sample-app rules,
        // then PAIRING versus any other type. Example: in sample app mode, a PAIRING code with no
        // ConnectionManager instance ends with the message "Invalid QR Code! Connect to Sample App
        // before streaming".
        if(this.validQrDetected) {
            LeapLogger.log("Valid QR already detected. returning");
            return;
        }
        if(checkInternetConnection()) {
            return;
        }
        if(CreatorConfig.isSampleAppMode()) {
            // In sample app mode a SAMPLE_APP code is always accepted and launches the sample app.
            // Other types pass through only if a ConnectionManager instance exists.
            if("SAMPLE_APP".equals(qrMetaData.type)) {
                validQrDetected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        releaseCamera();
                        PreviewController.openSampleApp(qrMetaData.apiKey, qrMetaData.webUrl);
                        finish();
                    }
                });
                return;
            }
            //no active connection with sample app
            if(ConnectionManager.instance == null) {
                // onInvalidQrCode posts its own "Invalid QR Code!" text first. The runnable below
                // is posted afterwards, so its longer message replaces that text.
                onInvalidQrCode();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage= "Invalid QR Code!";
                        if("PAIRING".equals(qrMetaData.type)) {
                            errorMessage += " Connect to Sample App before streaming";
                        } else {
                            errorMessage += " Connect to Sample App before preview";
                        }
                        qrCodeError.setText(errorMessage);
                    }
                });
                return;
            }
        }
        // The camera release and stopPreview are posted to the UI thread, while pairing starts on
        // the calling thread. startPairing then requestPairing run only when roomId is non-null
        // and non-empty.
        if("PAIRING".equals(qrMetaData.type)) {
            validQrDetected = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    releaseCamera();
                    PreviewController.stopPreview();
                }
            });
            LeapLogger.log("qrMetaData " + qrMetaData.toString());
            if(qrMetaData.roomId != null && !qrMetaData.roomId.isEmpty()) {
                roomConnector.startPairing(qrMetaData.roomId, qrMetaData.projectName);
                roomConnector.requestPairing();
            }
        } else {
            // Any other type is treated as a preview code. projectName is stored globally before
            // the fetch so onPreviewConfigReceived can use it as the notification title. The fetch
            // uses the device id, the code's id and the configured project type.
            validQrDetected = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    releaseCamera();
                    //setting global projectName
                    CreatorConfig.projectName = qrMetaData.projectName;
                    scanPresenter.fetchPreviewConfig(AppUtils.getDeviceId(), qrMetaData.id, CreatorConfig.projectType);
                }
            });
        }
    }

    @Override
    public void onInvalidQrCode() {
        // Clears the latch so the next detection is processed. The camera is released, so scanning
        // resumes only through the scan-again button.
        validQrDetected = false;
        LeapScannerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                hideReopenCamera();
                qrCodeError.setText("Invalid QR Code!");
                showRescanLayout();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(REQUEST_CAMERA == requestCode) {
            // Needs both a granted first result and a fresh self-check. An empty result array, as
            // when the request is interrupted, counts as denied and shows the reopen-camera
            // layout, whose button asks again.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ActivityCompat
                    .checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                showReopenCamera();
                hideScanner();
            }
        }
    }

    @Override
    public void onFetchingPreviewConfig() {
        // While the config loads, the progress view replaces the scanner and the close button is
        // hidden; onPreviewConfigFailed restores them.
        LeapScannerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
                hideCloseButton();
                hideReopenCamera();
                hideScanner();
            }
        });

    }

    @Override
    public void onPreviewConfigReceived(String previewConfig) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Order matters: the creator is disabled, any running preview and notification
                // service are stopped, and only then are a fresh notification and the new preview
                // started before the activity closes.
                LeapCreator.disable();
                //Stopping service if running previously
                PreviewController.stopPreview();
                LeapCreatorService.stopNotificationService();
                LeapCreatorService.startNotificationService("\u2705 Previewing...", CreatorConfig.projectName, "End Preview");
                PreviewController.startPreview(previewConfig);
                finish();
            }
        });

    }

    @Override
    public void onPreviewConfigFailed(String message) {
        // Resets the latch and restores the scanner and close button hidden by
        // onFetchingPreviewConfig, then shows the error with the rescan option.
        validQrDetected = false;
        LeapScannerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                showScanner();
                hideProgress();
                showCloseButton();
                qrCodeError.setText("Invalid app or version");
                showRescanLayout();
            }
        });
    }

    @Override
    public void onLoadingStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
    }

    //Called On Pairing Success
    @Override
    public void onPairingSuccess(String roomID, String projectName) {
        // Only hideProgress is posted to the UI thread. Connecting to the room, starting the
        // connected notification, disconnecting the pairing presenter and finishing all run on the
        // calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });

        ConnectionManager.getInstance().connectToRoom(roomID);
        LeapCreatorService.startNotificationService("\ud83d\udfe2 Connected", projectName, "Disconnect");
        roomConnector.disconnect();
        finish();
    }

    //On Pairing Failure
    @Override
    public void onPairingFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
        // Falls back to the invalid-code flow, which resets the latch and offers a rescan.
        onInvalidQrCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate.
        networkMonitor.removeListener(this);
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
    }
}
