/*
 * Screen where a user enters a code to start a preview, or arrives with QR data that opens the
 * sample app, pairs to a room or requests a preview. Submitting checks that the code is not blank
 * and the device is online before passing it to OtpPresenter. Presenter and pairing callbacks then
 * drive the progress and error views. The successful paths restart LeapCreatorService with status
 * text, then finish the activity. View changes are posted with runOnUiThread so callbacks from any
 * thread can use them. The listener, requests and pairing presenter set up in onCreate are torn
 * down in onDestroy.
 */
package is.leap.android.creator.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.creator.ConnectionManager;
import is.leap.android.creator.CreatorConfig;
import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.R;
import is.leap.android.creator.network.NetworkMonitorFactory;
import is.leap.android.creator.network.monitor.NetworkMonitor;
import is.leap.android.creator.presenter.otp.OtpPresenter;
import is.leap.android.creator.presenter.otp.OtpView;
import is.leap.android.creator.presenter.pairing.PairingContract;
import is.leap.android.creator.presenter.pairing.PairingPresenterImpl;
import is.leap.android.creator.util.AppUtils;
import is.leap.android.creator.util.PreviewController;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.service.LeapCreatorService;

public class LeapOtpActivity extends Activity implements OtpView, PairingContract.PairingListener, NetworkMonitor.NetworkStateListener {
  private LinearLayout errorView;
  private TextView errorText;
  private FrameLayout progressView;
  private EditText otpEditText;

  private View closeButton;

  private OtpPresenter otpPresenter;
  private PairingContract pairingPresenter;

  private NetworkMonitor networkMonitor;

  /**
   * The close button is visible by default. In the creator app it is hidden while there is no
   * sample-app connection. onError shows it again regardless.
   */
  private void refreshCloseButton() {
    showCloseButton();
    if (CreatorConfig.isCreatorApp()) {
      if (ConnectionManager.sampleAppConnection == null) {
        hideCloseButton();
      }
    }
  }

  /**
   * The field must have focus before showSoftInput, which only opens the keyboard for a focused
   * view. SHOW_IMPLICIT is a hint the system may ignore.
   */
  private void showKeyboard() {
    otpEditText.requestFocus();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(otpEditText, InputMethodManager.SHOW_IMPLICIT);
  }

  private void showCloseButton() {
    AppUtils.setVisibility(closeButton, View.VISIBLE);
  }

  private void hideCloseButton() {
    AppUtils.setVisibility(closeButton, View.GONE);
  }

  /**
   * A null or empty message falls back to the generic code error string; onRequestFailed passes
   * null to get it.
   */
  private void showError(String error) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        errorView.setVisibility(View.VISIBLE);
        if (error == null || error.isEmpty()) {
          errorText.setText(R.string.leap_otp_error);
        } else {
          errorText.setText(error);
        }
      }
    });
  }

  private void hideError() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        errorView.setVisibility(View.GONE);
      }
    });
  }

  private void openSampleApp(final QRMetaData qrMetaData) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideProgress();
        PreviewController.launchSampleApp(qrMetaData.apiKey, qrMetaData.webUrl);
        finish();
      }
    });
  }

  /**
   * The suffix depends on the QR type: "PAIRING" mentions streaming, and every other type mentions
   * preview.
   */
  private void showInvalidQr(final QRMetaData qrMetaData) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String errorMessage = "Invalid QR Code!";
        if ("PAIRING".equals(qrMetaData.type)) {
          errorMessage += " Connect to Sample App before streaming";
        } else {
          errorMessage += " Connect to Sample App before preview";
        }
        hideProgress();

        showError(errorMessage);
      }
    });
  }

  /**
   * Any running preview is ended first. Without a room id, the method returns before setting room
   * details or connecting.
   */
  private void startPairing(QRMetaData qrMetaData) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        PreviewController.endPreview();
      }
    });
    LeapLogger.log("qrMetaData " + qrMetaData.toString());
    String roomId = qrMetaData.roomId;
    if (roomId == null || roomId.isEmpty()) {
      return;
    }
    pairingPresenter.setRoomDetails(qrMetaData.roomId, qrMetaData.projectName);
    pairingPresenter.connect();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.leap_activity_otp);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    // This registration is matched by removeListener in onDestroy; state changes arrive in
    // onNetworkStateChanged.
    networkMonitor = NetworkMonitorFactory.getMonitor(getApplicationContext());
    networkMonitor.addListener(this);

    errorView = findViewById(R.id.error_view);
    errorText = findViewById(R.id.error_text);
    progressView = findViewById(R.id.progress_view);
    otpEditText = findViewById(R.id.edit_text_otp);

    if (CreatorConfig.isCreatorApp()) {
      // Limit to 12 Characters
      otpEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
    }

    closeButton = findViewById(R.id.btn_close_scan);

    refreshCloseButton();

    showKeyboard();

    otpPresenter = new OtpPresenter(this);
    pairingPresenter = new PairingPresenterImpl(this);
  }

  public void onCrossClick(View view) {
    otpPresenter.cancelRequests();
    finish();
  }

  public void onQrClick(View view) {
    // open QR activity
    Intent intent = new Intent(this, LeapScannerActivity.class);
    // Finishing here removes this screen from the back stack, so leaving the scanner does not
    // return to it.
    startActivity(intent);
    finish();
  }

  @Override
  public void onLoading() {
    hideError();
    showProgress();
  }

  /**
   * The steps run in order: disable the creator, end any current preview, and restart the
   * notification service so it shows preview text with an "End Preview" action. Then it starts the
   * preview with the received data and closes the screen.
   */
  @Override
  public void startPreview(String data) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LeapCreator.disable();

        PreviewController.endPreview();
        LeapCreatorService.stopNotificationService();
        LeapCreatorService.startNotificationService("✅ Previewing...", CreatorConfig.projectName, "End Preview");
        PreviewController.startPreview(data);

        finish();
      }
    });
  }

  /**
   * Unlike refreshCloseButton, this always shows the close button, so the user can leave after a
   * failure.
   */
  @Override
  public void onError(String error) {
    hideProgress();
    showError(error);
    showCloseButton();
  }

  /**
   * In the creator app, a "SAMPLE_APP" QR opens the sample app, and any other type is rejected
   * while no sample-app connection exists. Outside the creator app, both checks are skipped. After
   * that, "PAIRING" starts pairing and any other type requests a preview. For example, a preview
   * QR in the creator app with a live connection reaches requestPreview.
   */
  @Override
  public void onQrScanned(final QRMetaData qrMetaData) {
    if (CreatorConfig.isCreatorApp()) {
      if ("SAMPLE_APP".equals(qrMetaData.type)) {
        openSampleApp(qrMetaData);
        return;
      }

      // if not connected to sample app, QR will be invalid
      if (ConnectionManager.sampleAppConnection == null) {
        showInvalidQr(qrMetaData);
        return;
      }
    }

    if ("PAIRING".equals(qrMetaData.type)) {
      startPairing(qrMetaData);
      return;
    }
    // The project name is stored before the request because startPreview later reads
    // CreatorConfig.projectName for the notification text.
    CreatorConfig.projectName = qrMetaData.projectName;
    otpPresenter.requestPreview(AppUtils.getDeviceId(), qrMetaData.id, CreatorConfig.platform);
  }

  @Override
  public void onErrorMessage(final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideProgress();
        showError(message);
      }
    });
  }

  @Override
  public void onProcessing() {
    hideError();
    showProgress();
  }


  /**
   * The room is joined and the notification started on the calling thread; only hiding the
   * progress view is posted. The pairing presenter is released before the screen finishes.
   */
  @Override
  public void onConnected(final String roomId, final String projectName) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideProgress();
      }
    });
    ConnectionManager.getInstance().joinRoom(roomId);
    LeapCreatorService.startNotificationService("\ud83d\udfe2 Connected", projectName, "Disconnect");
    pairingPresenter.release();
    finish();
  }

  @Override
  public void onRequestFailed() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideProgress();
        showError(null);
      }
    });
  }

  private void showProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressView.setVisibility(View.VISIBLE);
      }
    });
  }

  private void hideProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressView.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Whitespace-only input is trimmed to empty, so "  " shows the invalid-code message. The offline
   * check comes next, so no request is sent without a network.
   */
  public void onSubmitClick(View view) {
    String leapCode = otpEditText.getText().toString().trim();

    if (leapCode == null || leapCode.isEmpty()) {
      showError(getString(R.string.leap_invalid_code));
      return;
    }

    if (networkMonitor.isOffline()) {
      showError(getString(R.string.leap_internet_not_connected));
      return;
    }

    hideError();
    showProgress();
    otpPresenter.verifyCode(leapCode, AppUtils.getDeviceId());
  }

  /**
   * Undoes the setup from onCreate: pending code requests, the pairing presenter and the network
   * listener.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    otpPresenter.cancelRequests();
    pairingPresenter.release();
    networkMonitor.removeListener(this);
  }

  /**
   * The doc link is optional; when it is null or empty, the click only logs.
   */
  public void onLearnMoreClick(View view) {
    String docLink = CreatorConfig.generateQrDocLink;
    if (docLink != null && !docLink.isEmpty()) {
      AppUtils.openUrl(this, CreatorConfig.generateQrDocLink);
    } else {
      LeapLogger.log("generateQrDocLink is null or empty");
    }
  }

  /**
   * Only loss of connectivity is handled. It cancels in-flight requests and shows the no-internet
   * error. Regaining connectivity does nothing, so the user has to submit again.
   */
  @Override
  public void onNetworkStateChanged(boolean isConnected) {
    if (!isConnected) {
      otpPresenter.cancelRequests();
      hideProgress();
      showError(getString(R.string.leap_internet_not_connected));
    }
  }
}
