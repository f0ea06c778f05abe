/*
 * Holds the listener set and the last known connectivity that both implementations share. It
 * subscribes to the platform only while at least one listener is registered. Subclasses report raw
 * states through dispatchChange, which drops repeats and delivers new states on the main thread.
 */
package `is`.leap.android.creator.networking.connectivity.base

import android.os.Handler
import android.os.Looper
import `is`.leap.android.creator.networking.connectivity.base.NetworkConnectivity.ConnectivityStateListener

abstract class NetworkConnectivityBaseImpl : NetworkConnectivity {

	private var subscribed = false
	private val handler = Handler(Looper.getMainLooper())
	private val listeners: MutableSet<ConnectivityStateListener?> = HashSet()
	private var isConnected: Boolean? = null

	private fun verifySubscription() {
		if (!subscribed && listeners.isNotEmpty()) {
			subscribe()
			subscribed = true
		} else if (subscribed && listeners.isEmpty()) {
			unsubscribe()
			subscribed = false
		}
	}

	override fun addListener(listener: ConnectivityStateListener?) {
		listeners.add(listener)
		verifySubscription()
	}

	override fun isNotConnected(): Boolean {
		// Before any state has arrived the value is null, which counts as not connected.
		return isConnected?.not() ?: true
	}

	override fun removeListener(listener: ConnectivityStateListener?) {
		listeners.remove(listener)
		verifySubscription()
	}

	protected fun dispatchChange(isConnected: Boolean) {
		// Only changes pass. For example, true after true returns here, but the first report
		// always passes because the stored value starts as null.
		if (this.isConnected != null && this.isConnected == isConnected) {
			return
		}
		this.isConnected = isConnected
		handler.post {
			try {
				// Iterating over a copy lets a listener add or remove listeners during its
				// callback.
				for (listener in listeners.toList()) {
					listener?.onNetworkStateChanged(isConnected)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	protected abstract fun subscribe()
	protected abstract fun unsubscribe()
}
