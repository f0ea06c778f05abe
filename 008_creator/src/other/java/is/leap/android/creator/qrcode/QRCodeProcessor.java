/*
 * Receives barcode detections from a Mobile Vision detector and parses the first detected
 * barcode's text as JSON into QRMetaData. It then reports to the validation listener whether owner
 * and platformType match. A frame with no barcode or unparsable content produces no callback at
 * all, so scanning simply continues.
 */
package is.leap.android.creator.qrcode;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.model.QRMetaData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QRCodeProcessor class.
 * <n>
 * QRCodeProcessor class is a QR Code Reader class to read QR Code value.
 */
@SuppressWarnings("FieldCanBeLocal")
public class QRCodeProcessor implements Detector.Processor<Barcode> {

    public static final String ANDROID = "ANDROID";
    public static final String LEAP = "LEAP";
    private final BarcodeValidationListener validationListener;

    public QRCodeProcessor(BarcodeValidationListener validationListener){
        this.validationListener = validationListener;
    }

    /**
     * QRCodeProcessor destroyed. Called by the detector.
     */
    @Override
    public void release() {
        LeapCreatorLogger.d("QRCodeProcessor released");
    }

    /**
     * Reads only the item at index 0; any other barcodes in the same frame are ignored. It returns
     * null for a null or empty array, a null barcode, an empty displayValue, invalid JSON or a
     * missing required key.
     */
    public static QRMetaData extractMetaData(SparseArray<Barcode> barcodeSparseArray) {

        if (barcodeSparseArray == null || barcodeSparseArray.size() == 0) {
            return null;
        }
        Barcode barcode = barcodeSparseArray.valueAt(0);
        if (barcode != null && !barcode.displayValue.isEmpty()) {

            JSONObject jsonObject;
            try {
                // Both the parse here and the getString calls inside getQRMetaData throw
                // JSONException, and the catch below handles either one.
                jsonObject = new JSONObject(barcode.displayValue);
                QRMetaData qrMetaData = QRMetaData.getQRMetaData(jsonObject);
                return qrMetaData;
            } catch (JSONException e) {
                return null;
            }

        }
        return null;

    }

    @Override
    public void receiveDetections(@NonNull Detector.Detections detections) {

        SparseArray<Barcode> barCodes = detections.getDetectedItems();

        QRMetaData qrMetaData = extractMetaData(barCodes);
        if (qrMetaData == null) {
            return;
        }

        // The comparison is exact and case-sensitive. For example, owner "LEAP" with platformType
        // "android" reaches onValidationFailed.
        if (LEAP.equals(qrMetaData.owner)
                && ANDROID.equals(qrMetaData.platformType)) {
            validationListener.onValidationSuccessful(qrMetaData);
        } else {
            validationListener.onValidationFailed();
        }
    }
}
