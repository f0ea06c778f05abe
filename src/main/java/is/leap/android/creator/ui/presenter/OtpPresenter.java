/*
 * Extends the imported ScannerPresenter by exchanging an OTP and an API key for QR details.
 */
package is.leap.android.creator.ui.presenter;

import is.leap.android.creator.ui.preview.presenter.ScannerPresenter;

public interface OtpPresenter extends ScannerPresenter {
    void authenticateOtp(String otp, String apiKey);
}
