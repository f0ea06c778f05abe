/*
 * Listeners get a boolean on each connectivity change, and isNotConnected reports the last known
 * state.
 */
package `is`.leap.android.creator.networking.connectivity.base

interface NetworkConnectivity {
	fun addListener(listener: ConnectivityStateListener?)
	fun isNotConnected(): Boolean
	fun removeListener(listener: ConnectivityStateListener?)

	interface ConnectivityStateListener {
		fun onNetworkStateChanged(isConnected: Boolean)
	}
}
