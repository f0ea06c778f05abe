package is.leap.android.creator.qrcode;

import is.leap.android.creator.model.QRMetaData;

/**
 * This is an interface which validates the QR Code.
 * <n>
 */
public interface BarcodeValidationListener {
    /**
     * QRCodeProcessor calls this only for codes with owner LEAP and platformType ANDROID.
     */
    void onValidationSuccessful(QRMetaData qrMetaData);

    void onValidationFailed();
}
