/*
 * Lets a user type a secret code instead of scanning a QR code, authenticates it through a
 * presenter, and on success fetches a preview config that is broadcast before the screen closes.
 * The activity is the presenter's view. onSubmitClick calls authenticateQrSecret. onAuthSuccess
 * then hands off a sample-app key, shows an error, or calls fetchPreviewConfig, and
 * onFetchConfigSuccessful or onConfigFailure ends the flow. A connectivity listener, registered in
 * onCreate and removed in onDestroy, stops the presenter when the network drops.
 */
package `is`.leap.android.creator.ui.preview.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import `is`.leap.android.creator.LeapCreator
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.model.QRMetaData
import `is`.leap.android.creator.networking.connectivity.NetworkConnectivityProvider
import `is`.leap.android.creator.networking.connectivity.base.NetworkConnectivity
import `is`.leap.android.creator.ui.preview.presenter.QrSecretPresenter
import `is`.leap.android.creator.ui.preview.presenter.QrSecretPresenterImpl
import `is`.leap.android.creator.ui.preview.presenter.QrSecretView
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.BroadcastUtils
import `is`.leap.android.creator.utils.hide
import `is`.leap.android.creator.utils.show

class LeapQrSecretActivity : Activity(), QrSecretView,
    NetworkConnectivity.ConnectivityStateListener {
    /**
     * Nullable and created in onCreate. It is stopped on close, on destroy and on network loss, so
     * the callbacks below end only in those cases.
     */
    private var qrSecretPresenter: QrSecretPresenter? = null
    private lateinit var errorLayout: LinearLayout
    private lateinit var textViewError: TextView
    private lateinit var progressBar: FrameLayout
    private lateinit var editTextOtp: EditText
    private lateinit var btnCloseScan: View
    /**
     * Every use goes through ?., so when the provider gives null, no connectivity check or
     * listener removal happens.
     */
    private var networkConnectivity: NetworkConnectivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_qr_secret)

        // Resizes the layout so the fields stay above the keyboard opened by openKeyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        networkConnectivity =
            NetworkConnectivityProvider.getNetworkConnectivity(applicationContext)
        networkConnectivity?.addListener(this)

        errorLayout = findViewById(R.id.error_view)
        textViewError = findViewById(R.id.error_text)
        progressBar = findViewById(R.id.progress_view)
        editTextOtp = findViewById(R.id.edit_text_otp)

        // Only in the sample app is the code limited to 12 characters. Elsewhere there is no
        // length filter.
        if (LeapCreatorCache.isLeapSampleApp()) {
            editTextOtp.filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(12)
            )
        }

        btnCloseScan = findViewById(R.id.wfx_btn_close)
        // Must come after btnCloseScan is assigned, since reading the lateinit field earlier would
        // throw.
        handleBtnCloseScanVisibility()
        openKeyboard()

        qrSecretPresenter = QrSecretPresenterImpl(this)

        btnCloseScan.setOnClickListener {
            qrSecretPresenter?.stop()
            finish()
        }

        val imgScanner = findViewById<ImageView>(R.id.img_scanner)
        imgScanner.setOnClickListener {
            // Finishing here means Back from the scanner does not return to this screen.
            startActivity(Intent(this, LeapScannerActivity::class.java))
            finish()
        }

        val btnSubmit = findViewById<Button>(R.id.btn_submit)
        btnSubmit.setOnClickListener {
            onSubmitClick()
        }

        val txtLearnMore = findViewById<TextView>(R.id.txt_learn_more)
        txtLearnMore.setOnClickListener {
            onLearnMoreClick()
        }
    }

    /**
     * Close is shown first and then hidden only in one case: the sample app without an API key.
     * Example: sample app with a null key gives GONE, and the same app with a key gives VISIBLE.
     */
    private fun handleBtnCloseScanVisibility() {
        showCloseScanBtn()

        if (LeapCreatorCache.isLeapSampleApp() && LeapCreatorInternal.getAPIKey() == null) {
            hideCloseScanBtn()
        }
    }

    private fun openKeyboard() {
        editTextOtp.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT is only a request, so the system may still keep the keyboard hidden.
        imm.showSoftInput(editTextOtp, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun showCloseScanBtn() {
        AppUtils.changeViewVisibility(btnCloseScan, View.VISIBLE)
    }

    private fun hideCloseScanBtn() {
        AppUtils.changeViewVisibility(btnCloseScan, View.GONE)
    }

    override fun onFetchStarted() {
        hideError()
        showProgress()
    }

    /**
     * Disables the creator and stops the running experience before starting the preview with the
     * config. It then reports the project name stored in onAuthSuccess and closes.
     */
    override fun onFetchConfigSuccessful(previewConfig: String) {
        runOnUiThread {
            LeapCreator.disable()
            BroadcastUtils.stopAUIExperience()
            BroadcastUtils.startAUIPreview(previewConfig)
            LeapCreatorInternal.getInstance()
                .onPreviewConfigReceived(LeapCreatorCache.previewProjectName)
            finish()
        }
    }

    /**
     * Close is shown unconditionally here, even in the sample app with no API key.
     */
    override fun onConfigFailure(message: String) {
        hideProgress()
        showError(message)
        showCloseScanBtn()
    }

    /**
     * Only the sample app looks at the type. A SAMPLE_APP code initialises that app. Any other
     * code without an API key gives an error. Outside the sample app, every successful code goes
     * straight to fetching the config.
     */
    override fun onAuthSuccess(qrMetaData: QRMetaData) {
        if (LeapCreatorCache.isLeapSampleApp()) {
            if ("SAMPLE_APP" == qrMetaData.type) {
                initSampleApp(qrMetaData)
                return
            }

            if (LeapCreatorInternal.getAPIKey() == null) {
                showErrorForSampleApp(qrMetaData)
                return
            }
        }

        // Saved so onFetchConfigSuccessful can pass it on after the fetch.
        LeapCreatorCache.previewProjectName = qrMetaData.projectName
        // The !! throws if the cache holds no app version name.
        qrSecretPresenter?.fetchPreviewConfig(
            LeapCreatorInternal.getAPIKey(),
            qrMetaData.id,
            LeapCreatorCache.appVersionName!!
        )
    }

    private fun showError(text: String?) {
        runOnUiThread {
            errorLayout.show()
            // A null or empty message falls back to the default code error string.
            if (text.isNullOrEmpty()) {
                textViewError.setText(R.string.wfx_otp_error)
            } else {
                textViewError.text = text
            }
        }
    }

    private fun hideError() {
        runOnUiThread { errorLayout.hide() }
    }

    private fun initSampleApp(qrMetaData: QRMetaData) {
        runOnUiThread {
            hideProgress()
            BroadcastUtils.sendInitLeapSampleAppMessage(qrMetaData.apiKey, qrMetaData.webUrl)
            finish()
        }
    }

    private fun showErrorForSampleApp(qrMetaData: QRMetaData) {
        runOnUiThread {
            // A PAIRING type gives "Invalid QR Code! Connect to Sample App before streaming". Any
            // other type gives the same text ending in "before preview".
            val error = String.format(
                "Invalid QR Code!%s",
                if ("PAIRING" == qrMetaData.type)
                    " Connect to Sample App before streaming"
                else
                    " Connect to Sample App before preview"
            )

            hideProgress()
            showError(error)
        }
    }

    override fun onAuthFailed(message: String) {
        runOnUiThread {
            hideProgress()
            showError(message)
        }
    }

    private fun showProgress() {
        runOnUiThread { progressBar.show() }
    }

    private fun hideProgress() {
        runOnUiThread { progressBar.hide() }
    }

    fun onSubmitClick() {
        // Trimmed, so input of only spaces counts as empty and never reaches the presenter.
        val qrSecret = editTextOtp.text.toString().trim()
        if (qrSecret.isEmpty()) {
            showError(getString(R.string.wfx_invalid_code))
            return
        }

        // If connectivity is null, the comparison is false and the request goes ahead.
        if (networkConnectivity?.isNotConnected() == true) {
            showError(getString(R.string.wfx_internet_not_connected))
            return
        }

        hideError()
        showProgress()
        // The API key may still be null here. It is passed as it is.
        qrSecretPresenter?.authenticateQrSecret(qrSecret, LeapCreatorInternal.getAPIKey())
    }

    private fun onLearnMoreClick() {
        val docLink = LeapCreatorCache.generateQrDocLink
        // Without a link, the tap is only logged and nothing opens.
        if (docLink.isNullOrEmpty()) {
            LeapCreatorLogger.debugQrSecret("generateQrDocLink is null or empty")
            return
        }

        AppUtils.openInBrowser(this, docLink)
    }

    override fun onDestroy() {
        super.onDestroy()
        qrSecretPresenter?.stop()
        networkConnectivity?.removeListener(this)
    }

    /**
     * Only a disconnect is handled. Reconnecting neither clears the error nor restarts the
     * request, so the user has to submit again.
     */
    override fun onNetworkStateChanged(isConnected: Boolean) {
        if (!isConnected) {
            qrSecretPresenter?.stop()
            showError(getString(R.string.wfx_internet_not_connected))
        }
    }
}
