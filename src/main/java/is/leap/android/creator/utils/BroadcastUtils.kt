/*
 * Sends control commands from the creator as broadcasts. Each public method builds an Intent with
 * a fixed action string, mostly with an ACTION extra naming the command and an optional VALUE
 * extra. It hands the Intent to one private sender. That sender limits delivery to the host app's
 * own package, so only receivers inside that app get these intents.
 */
package `is`.leap.android.creator.utils

import android.content.Intent
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import kotlin.jvm.JvmStatic

object BroadcastUtils {
    @JvmStatic
    fun sendApiKeyFromCreatorToAui(apiKey: String) {
        val intent = Intent("is.leap.android.aui.AUIControlReceiver").apply {
            putExtra("ACTION", "API_KEY")
            putExtra("VALUE", apiKey)
        }
        LeapCreatorLogger.debugBroadcast("Sending api to aui sdk: action: API_KEY")
        sendBroadcast(intent)
    }

    private fun sendBroadcast(intent: Intent) {
        // Uses the application held by the LeapCreatorInternal instance both as the package filter
        // and as the sender.
        val app = LeapCreatorInternal.getInstance().app
        intent.setPackage(app.packageName)
        app.sendBroadcast(intent)
    }

    fun flushProperties() {
        Intent("is.leap.android.aui.AUIControlReceiver").apply {
            putExtra("ACTION", "devModeFlushProperties")
        }.also { sendBroadcast(it) }
    }

    fun performEmbedProjectInAui(projectId: String) {
        Intent("is.leap.android.aui.AUIControlReceiver").apply {
            putExtra("ACTION", "devModeEmbedProject")
            putExtra("VALUE", projectId)
        }.also { sendBroadcast(it) }
    }

    fun sendAppLocaleToAui(appLocale: String) {
        Intent("is.leap.android.aui.AUIControlReceiver").apply {
            putExtra("ACTION", "devModeSetAppLocale")
            putExtra("VALUE", appLocale)
        }.also { sendBroadcast(it) }
    }

    fun sendEnabledLoggingFlagToAui(enableLogging: Boolean) {
        Intent("is.leap.android.aui.AUIControlReceiver").apply {
            putExtra("ACTION", "enableLogs")
            // VALUE is put as a boolean extra here, unlike the string values the other commands
            // send.
            putExtra("VALUE", enableLogging)
        }.also {
            LeapCreatorLogger.debugBroadcast("Sending enabledLogging to aui sdk: $enableLogging")
            sendBroadcast(it)
        }
    }

    fun stopAUIExperience() {
        val intent = Intent("is.leap.android.aui.AUIControlReceiver").apply {
            putExtra("ACTION", "STOP")
        }
        LeapCreatorLogger.debugBroadcast("Stop AUI experience: action: STOP")
        sendBroadcast(intent)
    }

    fun startAUIPreview(config: String) {
        val intent = Intent("is.leap.android.aui.AUIControlReceiver").apply {
            putExtra("ACTION", "START_PREVIEW")
            putExtra("VALUE", config)
        }
        LeapCreatorLogger.debugBroadcast("Sending preview config to aui sdk: action: START_PREVIEW")
        // The full preview config is also written to the debug broadcast log.
        LeapCreatorLogger.debugBroadcast("Sending preview config to aui sdk: value: $config")
        sendBroadcast(intent)
    }

    fun sendInitLeapSampleAppMessage(apiKey: String, webUrl: String) {
        // Targets a different receiver action, and uses API_KEY and WEB_URL extras instead of
        // ACTION and VALUE.
        val intent = Intent("is.leap.android.sample.receiver.SampleAppReceiver").apply {
            putExtra("API_KEY", apiKey)
            putExtra("WEB_URL", webUrl)
        }
        LeapCreatorLogger.debugBroadcast("Sending init to sample app, url: $webUrl")
        sendBroadcast(intent)
    }
}
