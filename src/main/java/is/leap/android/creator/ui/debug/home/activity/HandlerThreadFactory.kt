/*
 * Returns the HandlerThread that AppUtils gives for the name "log-upload".
 */
package `is`.leap.android.creator.ui.debug.home.activity

import android.os.HandlerThread

import `is`.leap.android.creator.utils.AppUtils

internal object HandlerThreadFactory : () -> HandlerThread {
    override fun invoke(): HandlerThread = AppUtils.getHandlerThread("log-upload")
}
