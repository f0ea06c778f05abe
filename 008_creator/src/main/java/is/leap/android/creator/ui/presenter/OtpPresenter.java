package is.leap.android.creator.ui.presenter;

/**
 * Adds QR code authentication to the preview fetch and cancellation of ScannerPresenter.
 */
public interface OtpPresenter extends ScannerPresenter {
    void authenticateOtp(String otp, String finalApiKey);
}
