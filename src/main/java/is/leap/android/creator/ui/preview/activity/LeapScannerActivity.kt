/*
 * Scans QR codes with the Play Services vision camera and acts on the type found in the decoded
 * metadata. A SAMPLE_APP code sends its API key and web URL out by broadcast and closes the
 * screen, and a PREVIEW code makes the presenter fetch a preview config. Control runs from
 * surfaceCreated through the camera-permission check into startCamera, which builds the detector
 * and CameraSource. The detector's processor then reports back through onValidationSuccessful or
 * onValidationFailed, and the presenter reports through the ScannerView callbacks. barcodeDetector
 * and cameraSource are set to null when released and rebuilt lazily, and validQRDetected keeps one
 * scan from being handled twice.
 */
package `is`.leap.android.creator.ui.preview.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.model.QRMetaData
import `is`.leap.android.creator.networking.connectivity.NetworkConnectivityProvider
import `is`.leap.android.creator.networking.connectivity.base.NetworkConnectivity
import `is`.leap.android.creator.ui.preview.BarcodeValidationListener
import `is`.leap.android.creator.ui.preview.QRCodeProcessor
import `is`.leap.android.creator.ui.preview.presenter.ScannerPresenter
import `is`.leap.android.creator.ui.preview.presenter.ScannerPresenterImpl
import `is`.leap.android.creator.ui.preview.presenter.ScannerView
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.BroadcastUtils
import `is`.leap.android.creator.utils.hide
import `is`.leap.android.creator.utils.show

import java.io.IOException

/**
 * Acts as the barcode listener, the surface callback, the presenter's view and the connectivity
 * listener for its own screen, so every result comes back into this one instance.
 */
class LeapScannerActivity : Activity(), BarcodeValidationListener, SurfaceHolder.Callback, ScannerView, NetworkConnectivity.ConnectivityStateListener {

    companion object {
        /**
         * Lets onRequestPermissionsResult tell the camera request apart from any other permission
         * result.
         */
        private const val CAMERA_PERMISSION_CODE = 201

        /**
         * Needs both conditions to be true. A SAMPLE_APP code scanned in a host that is not the
         * sample app fails here and also fails isPreviewMode, so it is rejected as an incorrect
         * type.
         */
        private fun isSampleApp(metaData: QRMetaData): Boolean {
            return LeapCreatorCache.isLeapSampleApp() &&
                    "SAMPLE_APP" == metaData.type
        }

        private fun isPreviewMode(metaData: QRMetaData): Boolean {
            return "PREVIEW" == metaData.type
        }
    }

    private lateinit var scannerLayout: View
    private lateinit var reOpenCameraLayout: View
    private lateinit var leapScannerView: SurfaceView
    private lateinit var progressView: View
    private lateinit var reScanLayout: View
    private lateinit var qrCodeError: TextView
    private lateinit var btnCloseScan: View
    /**
     * Nullable because stopQRCodeDetector releases it and sets it to null; startCamera treats null
     * as "rebuild".
     */
    private var barcodeDetector: BarcodeDetector? = null
    /**
     * A null value here is what makes startCamera rebuild the detector, processor and source
     * before starting.
     */
    private var cameraSource: CameraSource? = null
    private var scannerPresenter: ScannerPresenter? = null
    private var networkConnectivity: NetworkConnectivity? = null

    /**
     * Dispatches on view id. Close also stops the running AUI experience, and the OTP frame opens
     * the secret-entry screen in place of this one. The scan-again button calls startCamera
     * directly, while open-camera asks for permission again.
     */
    private val viewClickListener = View.OnClickListener {
        if (it.id == R.id.wfx_btn_close) {
            BroadcastUtils.stopAUIExperience()
            finish()
        } else if(it.id == R.id.frame_open_otp) {
            startActivity(Intent(applicationContext, LeapQrSecretActivity::class.java))
            finish()
        } else if (it.id == R.id.open_camera) {
            requestCameraPermission()
        } else if (it.id == R.id.btn_scan_again) {
            startCamera()
        } else if (it.id == R.id.learn_more_project_preview || it.id == R.id.learn_more_preview_project_one_line) {
            AppUtils.openInBrowser(this, LeapCreatorCache.previewDeviceDocLink)
        } else if (it.id == R.id.learn_more_connect_sample_app) {
            AppUtils.openInBrowser(this, LeapCreatorCache.connectSampleAppDocLink)
        }
    }

    /**
     * Set before a sample-app or preview hand-off so that later codes from the still-running
     * detector are ignored. It is cleared again on validation or config failure so that a rescan
     * can be handled.
     */
    private var validQRDetected = false

    /**
     * Copies doc links from the launch intent into the cache only when the cache holds null or
     * empty. The first value seen therefore sticks across later launches.
     */
    private fun docLinkFromIntent() {
        val intent = intent

        //Assign it only if no value is cached yet
        val previewDocLink = LeapCreatorCache.previewDeviceDocLink
        if(intent.hasExtra("previewDeviceDocLink") && previewDocLink.isNullOrEmpty()) {
            LeapCreatorCache.previewDeviceDocLink = intent.getStringExtra("previewDeviceDocLink")
        }

        val connectSampleAppDocLink = LeapCreatorCache.connectSampleAppDocLink
        if(intent.hasExtra("connectSampleAppDocLink") && connectSampleAppDocLink.isNullOrEmpty()) {
            LeapCreatorCache.connectSampleAppDocLink = intent.getStringExtra("connectSampleAppDocLink")
        }

        //Assign it only if no value is cached yet
        val qrDocLink = LeapCreatorCache.generateQrDocLink
        if(intent.hasExtra("generateQrHelp") && qrDocLink.isNullOrEmpty()) {
            LeapCreatorCache.generateQrDocLink = intent.getStringExtra("generateQrHelp")
        }
    }

    /**
     * The sample app shows the connect-sample-app text together with the one-line preview text;
     * every other host shows only the multi-line preview text.
     */
    private fun handleQRDescVisibility() {
        val connectSampleAppLayout = findViewById<View>(R.id.txt_connect_sample_app_wrapper)
        val learnMoreProjectPreviewLayout = findViewById<View>(R.id.txt_preview_project_multi_line_wrapper)
        val learnMoreProjectPreviewOnelineLayout = findViewById<View>(R.id.txt_preview_project_one_line_wrapper)
        if(LeapCreatorCache.isLeapSampleApp()) {
            connectSampleAppLayout.show()
            learnMoreProjectPreviewOnelineLayout.show()
            learnMoreProjectPreviewLayout.hide()
        }else{
            connectSampleAppLayout.hide()
            learnMoreProjectPreviewOnelineLayout.hide()
            learnMoreProjectPreviewLayout.show()
        }
    }

    /**
     * Shows the button first so that each call starts from visible, then hides it only for the
     * sample app while no API key is set.
     */
    private fun handleBtnCloseScanVisibility() {
        btnCloseScan.show()
        if(LeapCreatorCache.isLeapSampleApp()) {
            if(LeapCreatorInternal.getAPIKey() == null) {
                btnCloseScan.hide()
            }
        }
    }

    /**
     * The processor is given this activity as its BarcodeValidationListener, so decoded codes
     * arrive in onValidationSuccessful or onValidationFailed. It must be set again whenever a new
     * detector is built.
     */
    private fun setBarcodeProcessor() {
        barcodeDetector?.setProcessor(QRCodeProcessor(this))
    }

    private fun requestCameraPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        ActivityCompat.requestPermissions(this, permissions, CAMERA_PERMISSION_CODE)
    }

    private fun isCameraPermissionGranted(): Boolean {
        val statusCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        return (statusCamera == PackageManager.PERMISSION_GRANTED)
    }

    private fun stopQRCodeDetector() {
        releaseCamera()
        releaseQRCodeDetector()
    }

    /**
     * Does nothing if a source already exists. The builder takes the current barcodeDetector, so
     * the detector must be built first, as startCamera does. The requested preview size is passed
     * as screen width then height.
     */
    private fun initialiseCamera() {
        if(null != cameraSource) {
            return
        }
        val screenHeight = AppUtils.getScreenHeight(this)
        val screenWidth = AppUtils.getScreenWidth(this)
        cameraSource = CameraSource.Builder(this, barcodeDetector)
            .setRequestedPreviewSize(screenWidth, screenHeight)
            .setAutoFocusEnabled(true)
            .build()
    }

    /**
     * Setting the field to null is what lets startCamera know the source must be rebuilt on the
     * next start.
     */
    private fun releaseCamera() {
        cameraSource?.release()
        cameraSource = null
    }

    /**
     * Stops the detector first so that no further codes are reported while the config is fetched.
     * The `!!` throws if the cache has no app version name.
     */
    private fun handleForPreview(qrMetaData: QRMetaData) {
        runOnUiThread {
            stopQRCodeDetector()

            LeapCreatorCache.previewProjectName = qrMetaData.projectName
            scannerPresenter?.fetchPreviewConfig(LeapCreatorInternal.getAPIKey(), qrMetaData.id, LeapCreatorCache.appVersionName!!)
        }
    }

    /**
     * The camera is released before the broadcast, and the activity closes straight after.
     */
    private fun handleForSampleApp(qrMetaData: QRMetaData) {
        runOnUiThread {
            stopQRCodeDetector()
            BroadcastUtils.sendInitLeapSampleAppMessage(qrMetaData.apiKey, qrMetaData.webUrl)
            finish()
        }
    }

    /**
     * Returns true only when connectivity reports not connected; a null connectivity object counts
     * as connected. The result is returned at once, while the error UI is posted to the UI thread.
     */
    private fun showNetworkError(): Boolean {
        val isNotConnected = networkConnectivity?.isNotConnected() ?: false
        if(isNotConnected) {
            runOnUiThread {
                stopQRCodeDetector()
                hideReOpenCameraLayout()
                qrCodeError.setText(R.string.wfx_internet_not_connected)
                showRescanLayout()
            }
            return true
        }
        return false
    }

    /**
     * Called after releaseCamera in stopQRCodeDetector, so the source is released before the
     * detector it reads from.
     */
    private fun releaseQRCodeDetector() {
        barcodeDetector?.release()
        barcodeDetector = null
    }

    private fun showCloseScanBtn() {
        AppUtils.changeViewVisibility(btnCloseScan, View.VISIBLE)
    }

    private fun hideCloseScanBtn() {
        AppUtils.changeViewVisibility(btnCloseScan, View.GONE)
    }

    private fun showRescanLayout() {
        AppUtils.changeViewVisibility(reScanLayout, View.VISIBLE)
    }

    private fun hideRescanLayout() {
        AppUtils.changeViewVisibility(reScanLayout, View.GONE)
    }

    private fun showScannerLayout() {
        AppUtils.changeViewVisibility(scannerLayout, View.VISIBLE)
    }

    private fun hideScannerLayout() {
        AppUtils.changeViewVisibility(scannerLayout, View.GONE)
    }

    private fun hideReOpenCameraLayout() {
        AppUtils.changeViewVisibility(reOpenCameraLayout, View.GONE)
    }

    private fun showReOpenCameraLayout() {
        AppUtils.changeViewVisibility(reOpenCameraLayout, View.VISIBLE)
    }

    private fun showProgress() {
        AppUtils.changeViewVisibility(progressView, View.VISIBLE)
    }

    private fun hideProgress() {
        AppUtils.changeViewVisibility(progressView, View.GONE)
    }

    /**
     * Returns early with a toast when Play Services is unavailable. Otherwise it shows the scanner
     * and rebuilds the detector, processor and source only if the source was released. An
     * IOException from start is only logged, which leaves the scanner layout shown without a live
     * preview.
     */
    @SuppressLint("MissingPermission")
    private fun startCamera() {
        if(!isPlayServicesSupported) {
            Toast.makeText(applicationContext, LeapCreatorInternal.getStringFromRes(R.string.wfx_play_services_not_supported), Toast.LENGTH_SHORT).show()
            return
        }
        showScannerLayout()
        hideRescanLayout()
        hideReOpenCameraLayout()
        if(cameraSource == null) {
            if(barcodeDetector == null) {
                barcodeDetector = BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build()
            }
            setBarcodeProcessor()
            initialiseCamera()
        }
        try {
            cameraSource?.start(leapScannerView.holder)
        } catch (e: IOException) {
            LeapCreatorLogger.debugScanner("LeapScannerActivity: IOException: ${e.message}")
        }
    }
    
    /**
     * Any result other than SUCCESS counts as unsupported.
     */
    private val isPlayServicesSupported: Boolean
        get() {
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(this)
            return if (result != ConnectionResult.SUCCESS) {
                false
            } else true
        }

    /**
     * setContentView must come before the findViewById calls, and btnCloseScan must be assigned
     * before handleBtnCloseScanVisibility reads it. The detector built here has no processor yet;
     * the first startCamera sets one, because cameraSource is still null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_scanner)
        networkConnectivity = NetworkConnectivityProvider.getNetworkConnectivity(applicationContext)
        networkConnectivity?.addListener(this)
        docLinkFromIntent()
        handleQRDescVisibility()
        //findingview_by_id
        scannerLayout = findViewById(R.id.scanner_layout)
        reOpenCameraLayout = findViewById(R.id.reopen_camera_layout)
        leapScannerView = findViewById(R.id.surfaceView)
        progressView = findViewById(R.id.progress_view)
        reScanLayout = findViewById(R.id.rescan_layout)
        qrCodeError = findViewById(R.id.qr_code_error)
        btnCloseScan = findViewById(R.id.wfx_btn_close)
        handleBtnCloseScanVisibility()
        btnCloseScan.setOnClickListener(viewClickListener)
        findViewById<View>(R.id.open_camera).setOnClickListener(viewClickListener)
        findViewById<View>(R.id.btn_scan_again).setOnClickListener(viewClickListener)
        findViewById<View>(R.id.learn_more_project_preview).setOnClickListener(viewClickListener)
        findViewById<View>(R.id.learn_more_preview_project_one_line).setOnClickListener(viewClickListener)
        findViewById<View>(R.id.learn_more_connect_sample_app).setOnClickListener(viewClickListener)
        findViewById<View>(R.id.frame_open_otp).setOnClickListener(viewClickListener)
        //init_class
        scannerPresenter = ScannerPresenterImpl(this)
        barcodeDetector = BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build()
    }

    /**
     * When the activity is brought back with a new intent, scanning restarts, or permission is
     * requested first if it is missing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (isCameraPermissionGranted()) {
            startCamera()
        } else {
            requestCameraPermission()
        }
    }

    /**
     * The surface callback is added on every resume and removed in onPause, so surfaceCreated is
     * what starts the camera each time.
     */
    override fun onResume() {
        super.onResume()
        leapScannerView.holder.addCallback(this)
    }

    /**
     * Camera start waits for the surface, because CameraSource.start needs the holder of the
     * SurfaceView.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (isCameraPermissionGranted()) {
            startCamera()
        } else {
            requestCameraPermission()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        //Nothing to do
    }

    /**
     * Releasing here keeps the camera from outliving the surface it draws on.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopQRCodeDetector()
    }

    /**
     * Removes the callback before releasing so the camera is not restarted while paused. It also
     * stops the presenter's work in progress.
     */
    override fun onPause() {
        super.onPause()
        leapScannerView.holder?.removeCallback(this)
        stopQRCodeDetector()
        scannerPresenter?.stop()
    }

    /**
     * Ignores the code while an earlier one is being handled. When the network is down, it shows
     * the error and leaves validQRDetected unset. An unsupported type is shown to the user through
     * onValidationFailed, and a separate developer message is sent to the API.
     */
    override fun onValidationSuccessful(qrMetaData: QRMetaData) {
        if(validQRDetected) {
            return
        }
        if(showNetworkError()) {
            return
        }
        if(isSampleApp(qrMetaData)) {
            LeapCreatorLogger.debugScanner("QRCode: SampleApp detected")
            validQRDetected = true
            handleForSampleApp(qrMetaData)
        }
        else if(isPreviewMode(qrMetaData)) {
            LeapCreatorLogger.debugScanner("QRCode: Preview mode detected")
            validQRDetected = true
            handleForPreview(qrMetaData)
        }
        else {
            LeapCreatorLogger.debugScanner("QRCode: Incorrect type detected, i.e.: ${qrMetaData.type} is not supported")
            val errorMsg = LeapCreatorInternal.getStringFromRes(R.string.wfx_incorrect_qr_client)
            onValidationFailed(errorMsg)
            LeapCreatorInternal.getInstance().sendErrorMsgToApi(LeapCreatorInternal.getStringFromRes(R.string.wfx_incorrect_type_in_qr_dev))
        }
    }

    /**
     * Clears the guard and stops the camera. Scanning resumes only when the user taps scan again,
     * which calls startCamera. The text is set inside runOnUiThread so the view is changed on the
     * main thread whichever thread reports.
     */
    override fun onValidationFailed(errorMsg: String) {
        LeapCreatorLogger.debugScanner(errorMsg)
        validQRDetected = false
        runOnUiThread {
            stopQRCodeDetector()
            hideReOpenCameraLayout()
            qrCodeError.text = errorMsg
            showRescanLayout()
        }
    }

    /**
     * Treats the result as granted only if it is non-empty, its first entry is granted, and a
     * fresh check agrees. A denial swaps the scanner for the reopen-camera layout, whose button
     * requests permission again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (CAMERA_PERMISSION_CODE == requestCode) {
            val permissionGranted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                startCamera()
            } else {
                showReOpenCameraLayout()
                hideScannerLayout()
            }
        }
    }

    /**
     * While fetching, only the progress view stays visible; the close button is hidden, so the
     * user cannot leave mid-fetch from it.
     */
    override fun onFetchStarted() {
        runOnUiThread {
            showProgress()
            hideCloseScanBtn()
            hideReOpenCameraLayout()
            hideScannerLayout()
        }
    }

    /**
     * Stops any running AUI experience before starting the preview with the fetched config. It
     * then reports the cached project name that handleForPreview stored and closes the screen.
     */
    override fun onFetchConfigSuccessful(previewConfig: String) {
        runOnUiThread {
            BroadcastUtils.stopAUIExperience()
            BroadcastUtils.startAUIPreview(previewConfig)
            LeapCreatorInternal.getInstance().onPreviewConfigReceived(LeapCreatorCache.previewProjectName)
            finish()
        }
    }

    /**
     * Clears the guard and restores the scanner layout and close button. The camera stays stopped
     * until scan again is tapped.
     */
    override fun onConfigFailure(message: String) {
        validQRDetected = false
        runOnUiThread {
            stopQRCodeDetector()
            showScannerLayout()
            hideProgress()
            showCloseScanBtn()
            qrCodeError.text = message
            showRescanLayout()
        }
    }

    /**
     * Matches the addListener in onCreate, so the connectivity provider keeps no reference to a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkConnectivity?.removeListener(this)
    }

    /**
     * Connectivity is instead checked on demand in showNetworkError when a code is found.
     */
    override fun onNetworkStateChanged(isConnected: Boolean) {
        //Nothing to handle here
    }
}
