/*
 * Adds OTP results to the scanner view callbacks: QR metadata on success, or a message on failure.
 */
package is.leap.android.creator.ui.presenter;

import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.ui.preview.presenter.ScannerView;

public interface OtpView extends ScannerView {
    void onAuthSuccess(QRMetaData qrMetaData);
    void onAuthFailed(String message);
}
