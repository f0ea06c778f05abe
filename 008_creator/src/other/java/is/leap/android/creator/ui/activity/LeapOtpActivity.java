/*
 * Lets the user type a code by hand, checks connectivity, then asks OtpPresenterImpl to
 * authenticate it with the app's API key. The activity acts as the OtpView and
 * RoomValidationListener callback target for the presenter and the StreamRoomRepository it builds.
 * In onAuthSuccess, the metadata type picks the path: set up the sample app, show a sample-app
 * error, pair with a stream room through repository validation, or fetch a preview config and
 * start a preview. Shared state lives in LeapCreatorCache and LeapCreatorInternal. View changes go
 * through runOnUiThread, so callbacks may arrive on any thread.
 */
package is.leap.android.creator.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.LeapCreatorCache;
import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.R;
import is.leap.android.creator.connectivity.NetworkConnectivityProvider;
import is.leap.android.creator.connectivity.base.NetworkConnectivity;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.service.LeapCreatorService;
import is.leap.android.creator.ui.presenter.OtpPresenterImpl;
import is.leap.android.creator.ui.presenter.OtpView;
import is.leap.android.creator.ui.repository.StreamRoomRepository;
import is.leap.android.creator.ui.repository.StreamRoomRepositoryImpl;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.utils.BroadcastUtils;

/**
 * Activity for entering OTP manually
 */
public class LeapOtpActivity extends Activity implements OtpView, StreamRoomRepository.RoomValidationListener,
        NetworkConnectivity.ConnectivityStateListener {

    /**
     * Error container, hidden when a request starts and shown with a message on any failure.
     */
    private LinearLayout errorLayout;
    private FrameLayout progressBar;
    private EditText editTextOtp;
    private View btnCloseScan;
    private TextView textViewError;
    /**
     * Handles code authentication and preview-config fetching, and reports back through the
     * OtpView methods below; it is stopped on close, on destroy and when the network drops.
     */
    private OtpPresenterImpl otpPresenter;
    /**
     * Validates the room ID from pairing metadata and reports through onValidationStart,
     * onRoomValid and onRoomInvalid.
     */
    private StreamRoomRepository streamRoomRepository;
    /**
     * Application-scoped connectivity source, read before submitting and listened to for drops
     * while the screen is open.
     */
    private NetworkConnectivity networkConnectivity;

    /**
     * Called when activity is created
     *
     * @param savedInstanceState saved instance state bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.leap_activity_otp);
        // Resizes the window when the soft keyboard opens, so the code field and buttons stay in
        // view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        networkConnectivity = NetworkConnectivityProvider.getNetworkConnectivity(getApplicationContext());
        // Registers this activity for onNetworkStateChanged; onDestroy removes it with the
        // matching removeListener call.
        networkConnectivity.addListener(this);

        errorLayout = findViewById(R.id.error_view);
        textViewError = findViewById(R.id.error_text);
        progressBar = findViewById(R.id.progress_view);

        editTextOtp = findViewById(R.id.edit_text_otp);
        btnCloseScan = findViewById(R.id.btn_close_scan);
        // Needs btnCloseScan to be looked up first, since the visibility helpers act on that view.
        handleBtnCloseScanVisibility();

        openKeyboard();

        // Presenter and repository get this activity as their callback target, so they are created
        // only after every view they may cause to change has been found.
        otpPresenter = new OtpPresenterImpl(this);
        streamRoomRepository = new StreamRoomRepositoryImpl(this);
    }

    /**
     * Show Close Scan button
     * Hide Close Scan button in the Sample app when no API key is set
     */
    private void handleBtnCloseScanVisibility() {

        // The button is visible by default and hidden only in one case: the sample app running
        // with no API key set.
        showCloseScanBtn();
        if (LeapCreatorCache.isLeapSampleApp() && LeapCreatorInternal.apiKey == null) {
            hideCloseScanBtn();
        }
    }

    /**
     * Open keyboard with focus on edit text
     */
    private void openKeyboard() {

        editTextOtp.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus must be requested before showSoftInput, or the keyboard has no target view.
        imm.showSoftInput(editTextOtp, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called when user click on cross button
     *
     * @param view view
     */
    public void onCrossClick(View view) {

        // Stops the presenter before closing; onDestroy calls stop again as well.
        otpPresenter.stop();
        finish();
    }

    /**
     * Called when user click on QR button
     *
     * @param view view
     */
    public void onQrClick(View view) {

        Intent intent = new Intent(LeapOtpActivity.this, LeapScannerActivity.class);
        startActivity(intent);
        // Finishes so the scanner replaces this screen instead of stacking on top of it.
        finish();
    }

    /**
     * Called when fetching of preview config starts
     */
    @Override
    public void onFetchStarted() {

        hideError();
        showProgress();
    }

    /**
     * Called when config is fetched successfully
     *
     * @param previewConfig config for preview
     */
    @Override
    public void onFetchConfigSuccessful(final String previewConfig) {

        // Everything here touches UI state or finishes the activity, so the whole sequence is run
        // on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Order matters: creator mode is disabled and any running experience stopped, the
                // notification is replaced, and only then is the preview started with the fetched
                // config before closing.
                LeapCreator.disable();
                BroadcastUtils.stopAUIExperience();
                LeapCreatorService.hideNotification();
                LeapCreatorService.showNotification(
                        "\u2705 Previewing...",
                        LeapCreatorCache.previewProjectName,
                        "End Preview");
                BroadcastUtils.startAUIPreview(previewConfig);
                finish();
            }
        });
    }

    /**
     * Called if config fetching fails
     */
    @Override
    public void onFetchConfigFailed(String message) {

        hideProgress();
        showError(message);
        // Brings back the close button even if handleBtnCloseScanVisibility hid it, so the user
        // can leave after a failed fetch.
        showCloseScanBtn();
    }

    /**
     * Show Close Scan button
     */
    private void showCloseScanBtn() {

        AppUtils.changeViewVisibility(btnCloseScan, View.VISIBLE);
    }

    /**
     * Hide Close Scan button
     */
    private void hideCloseScanBtn() {

        AppUtils.changeViewVisibility(btnCloseScan, View.GONE);
    }

    /**
     * Shows error
     *
     * @param text error text
     */
    private void showError(final String text) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                errorLayout.setVisibility(View.VISIBLE);
                // A null or empty message falls back to the generic code error string;
                // onRoomInvalid relies on this by passing null.
                if (text != null && !text.isEmpty()) {
                    textViewError.setText(text);
                } else {
                    textViewError.setText(R.string.leap_otp_error);
                }
            }
        });
    }

    /**
     * Hide error
     */
    private void hideError() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                errorLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called when authentication on OTP is successful
     *
     * @param qrMetaData meta data
     */
    @Override
    public void onAuthSuccess(final QRMetaData qrMetaData) {
        // In the sample app, type "SAMPLE_APP" sets up the sample app, and any other type with no
        // API key shows an error; with a key it falls through to the normal pairing or preview
        // handling below.
        if (LeapCreatorCache.isLeapSampleApp()) {
            if ("SAMPLE_APP".equals(qrMetaData.type)) {
                initSampleApp(qrMetaData);
                return;
            } else if (LeapCreatorInternal.apiKey == null) {
                showErrorForSampleApp(qrMetaData);
                return;
            }
        }
        if ("PAIRING".equals(qrMetaData.type)) {
            setRoomForPairing(qrMetaData);
        } else {
            // Saved before the fetch because onFetchConfigSuccessful reads it for the notification
            // text.
            LeapCreatorCache.previewProjectName = qrMetaData.projectName;
            // Any type other than "PAIRING" is treated as a preview; the fetch uses the metadata
            // id and the cached app version name.
            otpPresenter.fetchPreviewConfig(AppUtils.getAPIKey(), qrMetaData.id, LeapCreatorCache.appVersionName);
        }
    }

    /**
     * Inits LeapSampleApp
     * @param qrMetaData meta data
     */
    private void initSampleApp(final QRMetaData qrMetaData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // Passes the API key and web URL from the code's metadata to the sample app, then
                // closes this screen.
                BroadcastUtils.sendInitLeapSampleAppMessage(qrMetaData.apiKey, qrMetaData.webUrl);
                finish();
            }
        });
    }

    private void showErrorForSampleApp(final QRMetaData qrMetaData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The suffix depends on what the code was for: "PAIRING" gets the streaming hint,
                // every other type gets the preview hint.
                String error = "Invalid QR Code!";
                if ("PAIRING".equals(qrMetaData.type)) {
                    error += " Connect to Sample App before streaming";
                } else {
                    error += " Connect to Sample App before preview";
                }
                hideProgress();
                showError(error);
            }
        });
    }

    /**
     * Set room info
     *
     * @param qrMetaData meta data
     */
    private void setRoomForPairing(final QRMetaData qrMetaData) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Stops any running experience on the main thread before pairing starts.
                BroadcastUtils.stopAUIExperience();
            }
        });

        LeapCreatorLogger.d("qrMetaData " + qrMetaData.toString());

        // Only a non-empty room ID is stored and sent for validation; the result arrives through
        // the RoomValidationListener methods.
        if (qrMetaData.roomId != null && !qrMetaData.roomId.isEmpty()) {
            streamRoomRepository.setRoomInfo(qrMetaData.roomId, qrMetaData.projectName);
            streamRoomRepository.validateRoomID();
        }
    }

    /**
     * Called if authentication of OTP fails
     *
     * @param message error message
     */
    @Override
    public void onAuthFailed(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgress();
                showError(message);
            }
        });
    }

    /**
     * Called when room validation starts
     */
    @Override
    public void onValidationStart() {

        // Clears any earlier error and shows the spinner while the room is checked.
        hideError();
        showProgress();
    }

    /**
     * Shows progress
     */
    private void showProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called when room validation success
     * <p>
     * * Resume the creator with the validated room
     * * Update user about its current active session
     * * Reset the stream room repository
     *
     * @param roomID      room ID
     * @param projectName project name
     */
    @Override
    public void onRoomValid(String roomID, String projectName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgress();
            }
        });
        // Resumes the creator with the validated room, shows a connected notification with the
        // project name, and resets the repository before closing.
        LeapCreatorInternal.getInstance().resume(roomID);
        LeapCreatorService.showNotification("\ud83d\udfe2 Connected",
                projectName, "Disconnect");
        streamRoomRepository.reset();
        finish();
    }

    /**
     * Hides progress bar
     */
    private void hideProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called when invalid room ID
     */
    @Override
    public void onRoomInvalid() {

        // Hides the spinner and falls back to the default error text by passing null to showError.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgress();
                showError(null);
            }
        });
    }

    /**
     * Called when user click on submit button
     *
     * @param view view
     */
    public void onSubmitClick(View view) {

        // Trimmed, so " 1234 " is sent as "1234" and a whitespace-only entry counts as empty,
        // showing the invalid-code error.
        String otp = editTextOtp.getText().toString().trim();
        if (otp != null && !otp.isEmpty()) {
            // Connectivity is checked before any request, so an offline submit only shows the
            // no-internet error and leaves the progress view hidden.
            if (!networkConnectivity.isConnected()) {
                showError(getString(R.string.leap_internet_not_connected));
                return;
            }
            hideError();
            showProgress();
            // Authenticates with the API key from AppUtils; the outcome is handled by
            // onAuthSuccess or onAuthFailed in this activity.
            otpPresenter.authenticateOtp(otp, AppUtils.getAPIKey());
        } else {
            showError(getString(R.string.leap_invalid_code));
        }
    }

    /**
     * Called when activity is destroyed
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops the presenter and unregisters the connectivity listener added in onCreate, so
        // neither keeps calling into a destroyed activity.
        otpPresenter.stop();
        networkConnectivity.removeListener(this);
    }

    /**
     * Called when user clicks on learn more
     *
     * @param view view
     */
    public void onLearnMoreClick(View view) {

        // Opens the documentation link only when the cache holds a non-empty value; otherwise it
        // just logs.
        if (LeapCreatorCache.generateQrDocLink != null && !LeapCreatorCache.generateQrDocLink.isEmpty()) {
            AppUtils.openInBrowser(this, LeapCreatorCache.generateQrDocLink);
        } else {
            LeapCreatorLogger.d("generateQrDocLink is null or empty");
        }
    }

    /**
     * Called when network state is changed
     */
    @Override
    public void onNetworkStateChanged(boolean isConnected) {

        // Only a lost connection is acted on: the presenter's work is stopped and an error shown.
        // Reconnecting changes nothing on its own, so the user must submit again.
        if (!isConnected) {
            otpPresenter.stop();
            showError(getString(R.string.leap_internet_not_connected));
        }
    }
}
