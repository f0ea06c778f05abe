/*
 * Presenter contract adding QR secret authentication to preview config fetching.
 */
package `is`.leap.android.creator.ui.preview.presenter

interface QrSecretPresenter: ScannerPresenter {
    fun authenticateQrSecret(qrSecret: String, apiKey: String?)

    override fun stop()
}
