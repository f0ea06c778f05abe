/*
 * Declares one call that authenticates a scanned QR secret, with an optional API key.
 */
package `is`.leap.android.creator.ui.preview.repository

interface QrSecretAuthRepository {

    fun authenticateQrSecret(qrSecret: String, apiKey: String?)
}
