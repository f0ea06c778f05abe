/*
 * Reports connectivity by listening for the system connectivity-change broadcast. On each
 * broadcast it reads the active network's state and passes a connected flag to the base class.
 * Subscribing and unsubscribing register and remove the same receiver on the stored context, and
 * any failure in either is printed and ignored.
 */
package `is`.leap.android.creator.networking.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

import `is`.leap.android.creator.networking.connectivity.base.NetworkConnectivityBaseImpl

class NetworkConnectivityLegacyImpl(
	private val context: Context,
	connectivityManager: ConnectivityManager
) : NetworkConnectivityBaseImpl() {

	private val receiver: BroadcastReceiver = ConnectivityReceiver(connectivityManager)

	override fun subscribe() {
		try {
			context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun unsubscribe() {
		try {
			context.unregisterReceiver(receiver)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private inner class ConnectivityReceiver(private val connectivityManager: ConnectivityManager): BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			val networkInfo = connectivityManager.activeNetworkInfo
			dispatchChange(isConnected(networkInfo))
		}
	}

	private fun isConnected(networkInfo: NetworkInfo?): Boolean {
		// A null active network counts as disconnected, and a network that is still connecting
		// counts as connected.
		return networkInfo != null && networkInfo.isConnectedOrConnecting
	}
}
