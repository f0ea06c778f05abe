/*
 * Declares one call that fetches preview configuration for an API key, app version and preview id.
 */
package `is`.leap.android.creator.ui.preview.repository

interface PreviewConfigRepository {

    fun fetchPreviewConfig(apiKey: String,appVersionName: String, previewId: String)
}
