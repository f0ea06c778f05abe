/*
 * View callbacks for QR secret authentication results, extending ScannerView.
 */
package `is`.leap.android.creator.ui.preview.presenter

import `is`.leap.android.creator.model.QRMetaData

interface QrSecretView : ScannerView {
    fun onAuthSuccess(qrMetaData: QRMetaData)
    fun onAuthFailed(message: String)
}
