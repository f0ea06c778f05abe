/*
 * LeapCreatorCache is one process-wide object holding app identity, screen and web view values,
 * service URLs, feature filters and developer-mode settings, read and written directly by the rest
 * of the SDK. setAppDetails fills the package and version fields from the Application, then
 * overlays developer-mode flags and URLs persisted by LeapCreatorSharedPref, so
 * LeapCreatorSharedPref.init must already have run. Custom developer properties are stored as one
 * JSON string: saveDevCustomPropertyList filters the input, saveDevCustomPropertyMap merges it
 * into the stored JSON, and getCustomPropertyList turns that JSON back into UserProperty entries.
 * The developer-mode and log-recording toggles change the in-memory field and also persist it, so
 * a later setAppDetails restores the same state.
 */
package `is`.leap.android.creator.data

import android.app.Application

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.model.debug.UserProperty
import `is`.leap.android.creator.model.debug.ValidationEndPoint
import `is`.leap.android.creator.model.feature.DoNotFilterFeature
import `is`.leap.android.creator.model.feature.FilterByNoHideDescendantsFeature
import `is`.leap.android.creator.model.feature.FilterByOpaqueViewsFeature
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.JSONUtil
import `is`.leap.android.creator.utils.getJSONFromString

import org.json.JSONException
import org.json.JSONObject

object LeapCreatorCache {
    var leapUID: String? = null

    var appName: String? = null

    @JvmField
    var isLeapCreatorEnabled = true

    var packageName: String? = null
        private set

    var appVersionCode: String? = null
        private set

    @JvmField
    var appVersionName: String? = null

   @JvmField var previewProjectName: String? = null

    @JvmField var previewDeviceDocLink: String? = null

    @JvmField var connectSampleAppDocLink: String? = null

    @JvmField var generateQrDocLink: String? = null

    @JvmField var viewAlphaIgnoreLimit: Int = 0

    private var filterByOpaqueViewsFeature: FilterByOpaqueViewsFeature? = null

    @JvmField var filterByNoHideDescendantsFeature: FilterByNoHideDescendantsFeature? = null

    @JvmField var doNotFilterFeature: DoNotFilterFeature? = null

    var validationEndPointList: ArrayList<ValidationEndPoint> = ArrayList()

    /**
     * Default base URL; setAppDetails replaces it with the saved developer-mode base URL when that
     * value is non-empty.
     */
    var CREATOR_BASE_URL: String = "https://creator-api.example/"

    /**
     * Replaced in the same way by the saved developer-mode JS URL.
     */
    var CREATOR_JS_URL: String = "Default"

    var CREATOR_SDK_FLAVOUR: String = "prod"

    /**
     * Its setter is private, so only setAppDetails, which copies the value from leapCoreData, and
     * enableRecordingLogsInDb change it.
     */
    var shouldRecordLogsInDb: Boolean = false
        private set

    var enableConsoleLogs: Boolean = false

    var isDeveloperModeEnabled: Boolean = false
        private set

    var isDynamicJSEnabled: Boolean = false

    /**
     * Set by setAppDetails and used only by shouldNotLog.
     */
    private var isAppDebuggable: Boolean = false

    @JvmField var screenWidth: Int = 0

    @JvmField var screenHeight: Int = 0

    @JvmField var sessionId: String? = null

    var captureScript: String? = null

    @JvmField var webViewScale: Float = 0f

    @JvmStatic
    fun setAppDetails(application: Application?) {
        if (application == null) {
            return
        }

        // A null application or null package info returns early and leaves every field unchanged,
        // including the developer-mode values loaded below.
        val packageInfo = AppUtils.getPackageInfo(application) ?: return

        packageName = packageInfo.packageName

        appVersionCode = AppUtils.getAppVersionCode(packageInfo).toString()

        appVersionName = packageInfo.versionName

        isAppDebuggable = AppUtils.isAppDebuggable(application)

        // Load the saved developer mode settings.
        val sharedPrefInstance = LeapCreatorSharedPref.getInstance()

        // getInstance throws a RuntimeException if init was never called, so this null check does
        // not cover that case.
        if (sharedPrefInstance != null) {
            shouldRecordLogsInDb = LeapCreatorInternal.getInstance().leapCoreData.isLogRecordingEnabled
            isDeveloperModeEnabled = sharedPrefInstance.isDeveloperModeEnabled
            isDynamicJSEnabled = sharedPrefInstance.isDynamicJSEnabled

            // A null or empty stored URL keeps the current value, for example the default base
            // URL.
            sharedPrefInstance.devModeBaseUrl?.let { if (it.isNotEmpty()) CREATOR_BASE_URL = it }

            sharedPrefInstance.devModeJsUrl?.let { if (it.isNotEmpty()) CREATOR_JS_URL = it }
        }
    }

    /**
     * Passes the stored JSON, which is null when nothing has been saved, together with the new map
     * to JSONUtil.updateDiffToJSON, and writes its result back as a string; a null result leaves
     * storage unchanged.
     */
    private fun saveDevCustomPropertyMap(properties: Map<String, Any>?) {
        if (properties.isNullOrEmpty()) {
            return
        }

        val previousCustomPropertyObj = getSavedCustomPropsObject()
        val customUpdatesProps = JSONUtil.updateDiffToJSON(previousCustomPropertyObj, properties)
            ?: return

        LeapCreatorLogger.debugInit("Saving Custom Dev Prop: $customUpdatesProps")

        LeapCreatorSharedPref.getInstance()?.devModeCustomProperties = customUpdatesProps
    }

    private fun getSavedCustomPropsObject(): JSONObject? {
        val customPropertyStr = LeapCreatorSharedPref.getInstance()?.devModeCustomProperties

        return customPropertyStr?.getJSONFromString()
    }

    fun setFilterByOpaqueViewsFeature(filterByOpaqueViewsFeature: FilterByOpaqueViewsFeature?) {
        this.filterByOpaqueViewsFeature = filterByOpaqueViewsFeature
    }

    @JvmStatic
    fun setWebViewScale(webViewScale: Float) {
        this.webViewScale = webViewScale
    }

    @JvmStatic
    fun isLeapSampleApp(): Boolean {
        // A null packageName compares as null == true, which is false.
        return packageName?.startsWith("is.leap.android.sample") == true
    }

    @JvmStatic
    fun shouldNotLog(): Boolean {
        // Logging is suppressed only when both flags are false; a debuggable app logs even with
        // enableConsoleLogs off.
        return !isAppDebuggable && !enableConsoleLogs
    }

    /**
     * Each stored entry becomes a UserProperty with the key used twice, the type "String" and the
     * value's toString; a JSONException is swallowed and the list built so far is returned.
     */
    fun getCustomPropertyList(): List<UserProperty> {
        val userPropertyList = ArrayList<UserProperty>()
        val jsonProp = getSavedCustomPropsObject() ?: return userPropertyList

        try {
            val map = JSONUtil.getMapWithObjectValue(jsonProp)

            if (map.isEmpty()) {
                return userPropertyList
            }

            for ((key, value) in map) {
                val userProperty = UserProperty(
                    key,
                    "String",
                    value.toString(),
                    key
                )
                userPropertyList.add(userProperty)
            }
        } catch (e: JSONException) {
        }

        return userPropertyList
    }

    /**
     * Null entries and entries with empty keys are skipped, and for a repeated key the later value
     * wins; if nothing is left, storage is not touched.
     */
    fun saveDevCustomPropertyList(userPropertyList: List<UserProperty?>?) {
        if (userPropertyList.isNullOrEmpty()) {
            return
        }

        val properties = HashMap<String, String>()

        for (userProp in userPropertyList) {
            if (userProp == null) {
                continue
            }

            val key = userProp.key
            val value = userProp.value

            if (key.isEmpty()) {
                continue
            }

            properties[key] = value
        }

        if (properties.isEmpty()) {
            return
        }

        saveDevCustomPropertyMap(properties)
    }

    /**
     * Updates memory first, then persists the flag so the next setAppDetails reads false.
     */
    fun disableDeveloperMode() {
        isDeveloperModeEnabled = false

        LeapCreatorSharedPref.getInstance()?.isDeveloperModeEnabled = false
    }

    fun enableDeveloperMode() {
        isDeveloperModeEnabled = true

        LeapCreatorSharedPref.getInstance()?.isDeveloperModeEnabled = true
    }

    /**
     * leapCoreData keeps the persisted value, which setAppDetails copies back into
     * shouldRecordLogsInDb.
     */
    fun enableRecordingLogsInDb(shouldRecord: Boolean) {
        shouldRecordLogsInDb = shouldRecord

        LeapCreatorInternal.getInstance().leapCoreData.enableRecordingLogsInDb(shouldRecord)
    }

}
