package `is`.leap.android.creator.managers

import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.data.LeapCreatorSharedPref

/**
 * Manager for handling API key storage and retrieval
 */
class ApiKeyManager(private val sharedPref: LeapCreatorSharedPref?) {

    /**
     * Result of API key processing containing the key and environment configuration
     */
    data class ApiKeyResult(
        val apiKey: String,
        val baseUrl: String,
        val sdkFlavour: String
    )

    /**
     * Configure environment based on API key prefix and return environment details
     * Logic: If API key contains ":", check prefix and determine environment
     * If no ":" found, use the production defaults
     */
    private fun configureEnvironmentFromApiKey(apiKey: String): ApiKeyResult {
        try {
            if (!apiKey.contains(":")) {
                LeapCreatorLogger.debugInit("ApiKeyManager: No environment prefix found, using BuildConfig defaults")
                return ApiKeyResult(
                    apiKey = apiKey,
                    baseUrl = "https://prod-api.example/",
                    sdkFlavour = "prod"
                )
            }

            // Only the text before the first ":" is the prefix, so "Sandbox :abc" gives "sandbox"
            // after trimming and lowercasing.
            val delimiterIndex = apiKey.indexOf(":")
            val environmentString = apiKey.substring(0, delimiterIndex)
            val prefix = environmentString.trim().lowercase()

            return when (prefix) {
                "sandbox" -> {
                    LeapCreatorLogger.debugInit("ApiKeyManager: Environment configured: sandbox")
                    ApiKeyResult(
                        apiKey = apiKey,
                        baseUrl = "https://dev-api.example/",
                        sdkFlavour = "dev"
                    )
                }
                "uat" -> {
                    LeapCreatorLogger.debugInit("ApiKeyManager: Environment configured: uat")
                    ApiKeyResult(
                        apiKey = apiKey,
                        baseUrl = "https://uat-api.example/",
                        sdkFlavour = "uat"
                    )
                }
                else -> {
                    // Any prefix other than sandbox or uat gets the same production values as a
                    // key with no ":".
                    LeapCreatorLogger.debugInit("ApiKeyManager: Unknown prefix '$prefix', using BuildConfig defaults")
                    ApiKeyResult(
                        apiKey = apiKey,
                        baseUrl = "https://prod-api.example/",
                        sdkFlavour = "prod"
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception also falls back to production, so this method never throws and never
            // returns null.
            LeapCreatorLogger.debugInit("ApiKeyManager: Exception $e")
            return ApiKeyResult(
                apiKey = apiKey,
                baseUrl = "https://prod-api.example/",
                sdkFlavour = "prod"
            )
        }
    }

    /**
     * Process and store API key with environment configuration
     * @param apiKey The API key to process and store
     * @return ApiKeyResult with processed key and environment config, or null if invalid
     */
    fun processAndSetApiKey(apiKey: String?): ApiKeyResult? {
        // Null or empty input returns null before anything is stored, so the saved key and the
        // cached base URL and flavour keep their previous values.
        if (apiKey.isNullOrEmpty()) {
            LeapCreatorLogger.debugInit("ApiKeyManager: API key is null or empty")
            return null
        }

        val result = configureEnvironmentFromApiKey(apiKey)
        // The whole key is stored, prefix included; the prefix only selects the environment.
        setApiKey(result.apiKey)

        // Set environment configuration to runtime cache. A saved developer-mode base URL keeps
        // precedence over the key's environment, as setAppDetails applied it.
        LeapCreatorCache.CREATOR_BASE_URL =
            sharedPref?.devModeBaseUrl?.takeIf { it.isNotEmpty() } ?: result.baseUrl
        LeapCreatorCache.CREATOR_SDK_FLAVOUR = result.sdkFlavour

        return result
    }

    /**
     * Store API key in shared preferences
     */
    fun setApiKey(apiKey: String) {
        // Nothing is stored when there is no shared preferences instance.
        sharedPref?.apiKey = apiKey
    }

    /**
     * Retrieve API key from shared preferences
     * Returns developer mode API key if enabled, otherwise returns regular API key
     */
    fun getAPIKey(): String? {
        val sharedPrefApiKey = sharedPref?.apiKey

        // Return regular API key if developer mode is not enabled
        if (!LeapCreatorCache.isDeveloperModeEnabled) {
            return sharedPrefApiKey
        }

        // Return developer mode API key if available, otherwise return regular API key
        val devModeApiKey = sharedPref?.devModeApiKey
        // An empty developer mode key counts as absent and falls back to the regular key, which
        // may itself be null.
        return if (devModeApiKey.isNullOrEmpty()) {
            sharedPrefApiKey
        } else {
            devModeApiKey
        }
    }
}
