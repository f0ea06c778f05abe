/*
 * Tracks the system default network through one ConnectivityManager callback and reports each
 * availability change to the base class as a boolean. Registration and removal must use this same
 * callback object, and the base class decides when each happens.
 */
package `is`.leap.android.creator.networking.connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import androidx.annotation.RequiresApi

import `is`.leap.android.creator.networking.connectivity.base.NetworkConnectivityBaseImpl

@RequiresApi(Build.VERSION_CODES.N)
class NetworkConnectivityImpl(private var connectivityManager: ConnectivityManager) : NetworkConnectivityBaseImpl() {

	override fun subscribe() {
		try {
			// A SecurityException here is swallowed, which leaves no callback registered and no
			// changes reported.
			connectivityManager.registerDefaultNetworkCallback(networkCallback)
		} catch (ignore: SecurityException) {
		}
	}

	override fun unsubscribe() {
		try {
			connectivityManager.let { connectivityManager.unregisterNetworkCallback(networkCallback) }
		} catch (ignore: SecurityException) {
		}
	}

	private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
		override fun onLost(network: Network) {
			dispatchChange(false)
		}

		override fun onAvailable(network: Network) {
			dispatchChange(true)
		}

		override fun onCapabilitiesChanged(
			network: Network,
			networkCapabilities: NetworkCapabilities
		) {
			// Only onAvailable and onLost dispatch a state; capability changes never do.
			super.onCapabilitiesChanged(network, networkCapabilities)
		}
	}
}
