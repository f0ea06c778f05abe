/*
 * Picks the implementation by platform level: the network-callback version from API 24 (N) on,
 * otherwise the broadcast-receiver version. Each call builds a new instance with its own listeners
 * and state.
 */
package `is`.leap.android.creator.networking.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

import `is`.leap.android.creator.networking.connectivity.base.NetworkConnectivity

object NetworkConnectivityProvider {
	@JvmStatic
	fun getNetworkConnectivity(context: Context): NetworkConnectivity {
		val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			NetworkConnectivityImpl(connectivityManager)
		} else NetworkConnectivityLegacyImpl(context, connectivityManager)
	}
}
