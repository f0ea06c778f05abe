/*
 * Supplies a new DbUploadApi, built on a new OkhttpManager, each time it is invoked.
 */
package `is`.leap.android.creator.ui.debug.home.activity

import `is`.leap.android.creator.networking.DbUploadApi
import `is`.leap.android.creator.networking.OkhttpManager

internal object DbUploadApiFactory : () -> DbUploadApi {
    override fun invoke(): DbUploadApi = DbUploadApi(OkhttpManager())
}
