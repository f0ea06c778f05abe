/*
 * Declares the calls a creator UI receives: start, activity pause and resume, and preview config.
 */
package `is`.leap.android.creator.ui

import android.app.Activity

interface CreatorUIManager {
	fun onActivityPause()
	fun onActivityResume(activity: Activity?)
	fun onPreviewConfigReceived(projectName: String)
	fun start()
}
