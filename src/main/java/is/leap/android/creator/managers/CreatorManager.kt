package `is`.leap.android.creator.managers

import android.app.Activity
import android.os.Handler

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.model.crash.ExceptionData
import `is`.leap.android.creator.model.debug.ValidationEndPoint
import `is`.leap.android.creator.model.feature.DoNotFilterFeature
import `is`.leap.android.creator.model.feature.FilterByNoHideDescendantsFeature
import `is`.leap.android.creator.model.feature.FilterByOpaqueViewsFeature
import `is`.leap.android.creator.model.state.ApiState
import `is`.leap.android.creator.model.state.ConfigState
import `is`.leap.android.creator.networking.CaptureApi
import `is`.leap.android.creator.networking.ConfigApi
import `is`.leap.android.creator.networking.OkhttpManager
import `is`.leap.android.creator.networking.WfxErrorApi
import `is`.leap.android.creator.networking.connectivity.base.NetworkConnectivity
import `is`.leap.android.creator.ui.CreatorUIManager
import `is`.leap.android.creator.ui.CreatorUIManagerImpl
import `is`.leap.android.creator.ui.WfxCreatorWindow
import `is`.leap.android.creator.ui.capture.CaptureManager
import `is`.leap.android.creator.ui.capture.CaptureUIManagerImpl
import `is`.leap.android.creator.ui.icon.IconModeManagerImpl
import `is`.leap.android.creator.ui.preview.PreviewUIManagerImpl
import `is`.leap.android.creator.utils.AppUtils

import org.json.JSONObject

/**
 * The creator's central class. start() sets the device id, starts the beacon, fetches the creator
 * config and shows the creator UI; the lifecycle callbacks reach the UI only after that.
 */
internal class CreatorManager(
    private val okhttpManager: OkhttpManager,
    private val leapUIDManager: LeapUIDManager,
    private val networkConnectivity: NetworkConnectivity,
    private val wfxErrorApi: WfxErrorApi
) : ActivityCallback, BeaconManager.BeaconResponseListener,
    NetworkConnectivity.ConnectivityStateListener {

    /**
     * The config fetch is a blocking call, so it runs on this thread.
     */
    private val handler: Handler by lazy { AppUtils.getHandler(AppUtils.getHandlerThread(TAG)) }
    private val beaconManager = BeaconManager(this, okhttpManager)
    private val configApi = ConfigApi(okhttpManager)
    private val configStateManager = ConfigStateManager()

    /**
     * Built on the first start, on the caller's thread, which must be the main thread since it
     * inflates views.
     */
    private var creatorUIManager: CreatorUIManager? = null

    /**
     * Lifecycle callbacks arrive from init on; until start has run they are ignored.
     */
    private var isStarted = false

    fun start() {
        val leapUID = leapUIDManager.fetchLeapUID()
        LeapCreatorLogger.debugInit("start(): leapUID: $leapUID")
        LeapCreatorCache.leapUID = leapUID
        // A restart comes after disable(), so forwarding of the lifecycle is turned on again here.
        LeapCreatorCache.isLeapCreatorEnabled = true

        networkConnectivity.addListener(this)

        beaconManager.setLeapUID(leapUID)
        beaconManager.start()

        fetchConfig()

        getCreatorUIManager().start()
        isStarted = true
    }

    private fun getCreatorUIManager(): CreatorUIManager {
        creatorUIManager?.let { return it }

        val app = LeapCreatorInternal.getInstance().app
        val wfxCreatorWindow = WfxCreatorWindow(app)
        val iconModeManager = IconModeManagerImpl()
        val captureUIManager = CaptureUIManagerImpl(
            iconModeManager,
            CaptureManager(CaptureApi(okhttpManager)),
            wfxCreatorWindow
        )
        val previewUIManager = PreviewUIManagerImpl(iconModeManager, wfxCreatorWindow)
        return CreatorUIManagerImpl(captureUIManager, iconModeManager, previewUIManager, configStateManager)
            .also { creatorUIManager = it }
    }

    /**
     * Loading is set at once; the result state is set from the fetch thread.
     */
    private fun fetchConfig() {
        val leapUID = LeapCreatorCache.leapUID ?: return
        val apiKey = LeapCreatorInternal.getAPIKey() ?: return

        configStateManager.updateConfigState(ConfigState.Loading)
        handler.post {
            configApi.makeConfigApiCall(leapUID, apiKey) { apiState ->
                when (apiState) {
                    is ApiState.Success -> {
                        saveConfig(apiState.data)
                        configStateManager.updateConfigState(ConfigState.Success)
                    }
                    is ApiState.Error -> {
                        LeapCreatorLogger.debugConfig("fetchConfig(): Error: ${apiState.data}")
                        configStateManager.updateConfigState(ConfigState.Error(apiState.code))
                    }
                    is ApiState.Exception -> {
                        LeapCreatorLogger.debugConfig(apiState.data)
                        configStateManager.updateConfigState(
                            ConfigState.Exception(networkConnectivity.isNotConnected())
                        )
                    }
                }
            }
        }
    }

    /**
     * Copies the config's "data" object into LeapCreatorCache. Missing keys keep the defaults:
     * 240 for viewAlphaIgnoreLimit, empty text for the app name and doc links, no features and
     * no endpoints.
     */
    private fun saveConfig(response: JSONObject) {
        val data = response.optJSONObject("data") ?: return

        LeapCreatorCache.viewAlphaIgnoreLimit = data.optInt("viewAlphaIgnoreLimit", 240)
        LeapCreatorCache.appName = data.optString("appName")

        data.optJSONObject("documentation")?.let { documentation ->
            LeapCreatorCache.previewDeviceDocLink = documentation.optString("previewDevice")
            LeapCreatorCache.connectSampleAppDocLink = documentation.optString("connectSampleApp")
            LeapCreatorCache.generateQrDocLink = documentation.optString("generateQrHelp")
        }

        // Each feature's build gives null when its object is missing.
        LeapCreatorCache.setFilterByOpaqueViewsFeature(
            FilterByOpaqueViewsFeature.build(data.optJSONObject("filterByOpaqueViews"))
        )
        LeapCreatorCache.filterByNoHideDescendantsFeature =
            FilterByNoHideDescendantsFeature.build(data.optJSONObject("noHideDescendants"))
        LeapCreatorCache.doNotFilterFeature = DoNotFilterFeature.build(data.optJSONObject("doNotFilter"))

        LeapCreatorCache.validationEndPointList = buildValidationEndPoints(data)
    }

    /**
     * Entries of "validationEndPointList" that are not objects are skipped; a missing url stays
     * null.
     */
    private fun buildValidationEndPoints(data: JSONObject): ArrayList<ValidationEndPoint> {
        val list = ArrayList<ValidationEndPoint>()
        val endPoints = data.optJSONArray("validationEndPointList") ?: return list
        for (i in 0 until endPoints.length()) {
            val endPoint = endPoints.optJSONObject(i) ?: continue
            list.add(
                ValidationEndPoint(
                    name = endPoint.optString("name"),
                    url = if (endPoint.isNull("url")) null else endPoint.optString("url"),
                    errorMsg = endPoint.optString("errorMsg"),
                    successMsg = endPoint.optString("successMsg")
                )
            )
        }
        return list
    }

    /**
     * The report carries the API key, so nothing is sent before a key is stored.
     */
    fun sendErrorMsgToApi(errMsg: String?) {
        if (LeapCreatorInternal.getAPIKey() == null) return
        wfxErrorApi.sendEvent(ExceptionData.withBuilder(errMsg))
    }

    fun onPreviewConfigReceived(projectName: String) {
        creatorUIManager?.onPreviewConfigReceived(projectName)
    }

    override fun onActivityResume(activity: Activity?) {
        if (!isStarted) return
        creatorUIManager?.onActivityResume(activity)
    }

    override fun onActivityPause() {
        if (!isStarted) return
        creatorUIManager?.onActivityPause()
    }

    override fun onBeaconSuccess(status: String?) {
        LeapCreatorLogger.debugBeacon("onBeaconSuccess(): status: $status")
    }

    override fun onBeaconFailure() {
        LeapCreatorLogger.debugBeacon("onBeaconFailure()")
    }

    /**
     * Runs on the main thread. Going offline pauses the beacon; coming back resumes it and fetches
     * the config again unless it was fetched already.
     */
    override fun onNetworkStateChanged(isConnected: Boolean) {
        if (!isConnected) {
            beaconManager.setBeaconPaused(true)
            return
        }
        beaconManager.resumeBeacon()
        val configState = configStateManager.configState
        if (configState != ConfigState.Success && configState != ConfigState.Loading) {
            fetchConfig()
        }
    }

    companion object {
        private const val TAG = "CreatorManager"
    }
}
