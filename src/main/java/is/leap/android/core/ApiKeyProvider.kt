/*
 * Stores the API key in shared preferences and returns a separately stored dev-mode key instead of
 * it only when both dev-mode checks pass and that key is non-empty.
 */
package `is`.leap.android.core

import `is`.leap.android.LeapSharedPref
import `is`.leap.android.core.data.LeapCoreCache
import `is`.leap.android.core.util.AppUtils

class ApiKeyProvider(private val sharedPref: LeapSharedPref?) {

    /**
     * Evaluated once, on the first getApiKey or isDevModeEnabled call, then reused for the life of
     * this provider.
     */
    private val devModeEnabled: Lazy<Boolean> = lazy { AppUtils.isCreatorAvailable() }

    fun setApiKey(apiKey: String) {
        sharedPref?.setAPIKey(apiKey)
    }

    fun getApiKey(): String? {
        val currentApiKey = sharedPref?.getLeapApiKey()
        if (!isDevModeEnabled()) return currentApiKey
        if (!LeapCoreCache.isDevModeEnabled()) return currentApiKey

        val devModeApiKey = sharedPref?.getDevModeApiKey()
        return if (devModeApiKey.isNullOrEmpty()) currentApiKey else devModeApiKey
    }

    fun isDevModeEnabled(): Boolean {
        return devModeEnabled.value
    }
}
