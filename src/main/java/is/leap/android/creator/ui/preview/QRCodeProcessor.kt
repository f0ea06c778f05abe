/*
 * Receives barcode detections from the vision detector, parses the first barcode's text as JSON
 * into QR metadata and checks it before reporting. The owner is checked first and the platform
 * type second. The first failed check sends a localized error to the validation listener and
 * stops, and only metadata that passes both checks reaches onValidationSuccessful. An owner
 * mismatch also sends an error message to the API, which a platform mismatch does not.
 */
package `is`.leap.android.creator.ui.preview

import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.QRMetaData
import org.json.JSONException
import org.json.JSONObject

class QRCodeProcessor(private val validationListener: BarcodeValidationListener) : Detector.Processor<Barcode> {

    private fun extractMetaData(barcodeSparseArray: SparseArray<Barcode>?): QRMetaData? {
        if (barcodeSparseArray == null || barcodeSparseArray.size() == 0) {
            return null
        }
        // Only the first detected barcode is read, and any others in the same frame are ignored.
        val barcode = barcodeSparseArray.valueAt(0)
        if (barcode != null && !barcode.displayValue.isEmpty()) {
            try {
                // Text that is not valid JSON is swallowed and yields null, so nothing is reported
                // for that frame.
                return QRMetaData.getQRMetaData(JSONObject(barcode.displayValue))
            } catch (ignored: JSONException) {
            }
        }
        return null
    }

    override fun release() {
        LeapCreatorLogger.debugScanner("QRCodeProcessor released")
    }

    override fun receiveDetections(detections: Detector.Detections<Barcode>) {
        val barCodes = detections.detectedItems
        val metaData = extractMetaData(barCodes) ?: return
        LeapCreatorLogger.debugScanner("QRCode: metaData: $metaData")
        if ("LEAP" != metaData.owner) {
            LeapCreatorLogger.debugScanner("QRCode: Incorrect owner, found: " + metaData.owner + ", expected: LEAP")
            val errorMsg = LeapCreatorInternal.getStringFromRes(R.string.wfx_incorrect_qr_client)
            validationListener.onValidationFailed(errorMsg)
            LeapCreatorInternal.getInstance()
                .sendErrorMsgToApi(LeapCreatorInternal.getStringFromRes(R.string.wfx_incorrect_owner_in_qr_dev))
            return
        }
        if ("ANDROID" != metaData.platformType) {
            LeapCreatorLogger.debugScanner("QRCode: Incorrect platformType, found: " + metaData.platformType + ", expected: ANDROID")
            val errorMsg = LeapCreatorInternal.getStringFromRes(R.string.wfx_incorrect_platform)
            validationListener.onValidationFailed(errorMsg)
            return
        }
        validationListener.onValidationSuccessful(metaData)
    }
}
