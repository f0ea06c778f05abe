/*
 * Callback that receives either parsed QR metadata or a user-facing error message.
 */
package `is`.leap.android.creator.ui.preview

import `is`.leap.android.creator.model.QRMetaData

interface BarcodeValidationListener {

    fun onValidationSuccessful(qrMetaData: QRMetaData)

    fun onValidationFailed(errorMsg: String)
}
