/*
 * Shows the status of each endpoint in LeapCreatorCache.validationEndPointList and lets the user
 * open an item's details or share a report. When the view is created, the list goes to
 * NetworkApiListAdapter and ValidationApi.makeApiCalls starts with this fragment as callback. Each
 * onApiResponse writes the state and log into the cached entry at its position and refreshes the
 * list on the UI thread. onComplete sets the flag that allows sharing, and the share button stays
 * disabled while a send is in progress.
 */
package `is`.leap.android.creator.ui.debug.home.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import `is`.leap.android.creator.R
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.model.debug.ApiState
import `is`.leap.android.creator.model.debug.ValidationEndPoint
import `is`.leap.android.creator.networking.OkhttpManager
import `is`.leap.android.creator.networking.SendReportApi
import `is`.leap.android.creator.networking.ValidationApi
import `is`.leap.android.creator.ui.debug.home.activity.NetworkApiDetailActivity
import `is`.leap.android.creator.ui.debug.home.adapter.NetworkApiListAdapter
import `is`.leap.android.creator.utils.AppUtils

import java.util.Date

class NetworkApiFragment : Fragment(), ValidationApi.ApiCallback {

    /**
     * Null until the view is created with an attached activity; onApiResponse uses a safe call, so
     * results arriving without an adapter only update the cache.
     */
    private var adapter: NetworkApiListAdapter? = null
    private lateinit var btnShareReport: View
    private val sendReportApi = SendReportApi(OkhttpManager())
    /**
     * Cleared when a round of calls starts and set only by onComplete. Until then, sharing the
     * report is refused.
     */
    private var isApiRequestComplete = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.wfx_fragment_network_api, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val txtNetworkApi: TextView = view.findViewById(R.id.txt_network_api)!!
        txtNetworkApi.text = getString(R.string.wfx_network_apis)
        val listViewNetworkApi: ListView = view.findViewById(R.id.list_view_network_api)!!
        btnShareReport = view.findViewById(R.id.btn_share_report)!!
        // The analytics event is sent on every tap, even when sendReport then refuses because
        // results are not complete.
        btnShareReport.setOnClickListener {
            LeapCreatorObserverGateway.sendEvent(
                hashMapOf<String, Any>(
                    "string.category" to "action",
                    "string.event_name" to "on_button_action_performed",
                    "string.sdk_name" to "leap_creator_sdk",
                    "string.button_name" to "share_report_button",
                    "string.created_at" to AppUtils.getTimestampInMilliseconds(Date()),
                    "long.timestamp" to System.currentTimeMillis(),
                )
            )
            sendReport()
        }
        // The adapter holds the cache list itself, not a copy, so in-place updates from
        // onApiResponse appear after notifyDataSetChanged.
        activity?.let {
            adapter = NetworkApiListAdapter(it, LeapCreatorCache.validationEndPointList) { item ->
                onListItemClicked(item)
            }
            listViewNetworkApi.setAdapter(adapter)
        }
        // Reset before the calls start, so every new view must wait for a fresh onComplete before
        // a report can be shared.
        isApiRequestComplete = false
        ValidationApi().makeApiCalls(LeapCreatorCache.validationEndPointList, this)
    }

    private fun onListItemClicked(validationEndPoint: ValidationEndPoint) {
        activity?.let {
            val intent = Intent(it, NetworkApiDetailActivity::class.java)
            intent.putExtra("network_api_item", validationEndPoint)
            startActivity(intent)
        }
    }

    private fun sendReport() {
        if (isApiRequestComplete.not()) {
            Toast.makeText(
                activity,
                getString(R.string.wfx_list_is_not_ready),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Disabled before the request so repeated taps cannot start overlapping sends. It is
        // re-enabled only in the result callback, whatever the outcome.
        btnShareReport.isEnabled = false
        sendReportApi.sendReport(LeapCreatorCache.validationEndPointList) { isReportSent ->
            activity?.runOnUiThread {
                if (isReportSent) {
                    Toast.makeText(
                        activity,
                        getString(R.string.wfx_report_sent),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        activity,
                        getString(R.string.wfx_report_sending_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
                btnShareReport.isEnabled = true
            }
        }
    }

    override fun onApiResponse(position: Int, responseMsg: String, apiState: ApiState) {
        activity?.runOnUiThread {
            // position indexes the same list passed to makeApiCalls, so results must follow that
            // list's order.
            LeapCreatorCache.validationEndPointList[position].apiState = apiState
            LeapCreatorCache.validationEndPointList[position].apiLog = responseMsg
            LeapCreatorCache.validationEndPointList[position] = LeapCreatorCache.validationEndPointList[position]
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onComplete() {
        isApiRequestComplete = true
    }
}
