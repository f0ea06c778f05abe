package `is`.leap.android.creator.managers

import `is`.leap.android.creator.model.state.ConfigState

/**
 * Keeps the state of the creator config fetch and passes it to one listener at a time. States are
 * set from the fetch thread, so the listener must move view work to the main thread itself.
 */
class ConfigStateManager {

    /**
     * Null until the first fetch starts.
     */
    @Volatile
    var configState: ConfigState? = null
        private set

    @Volatile
    private var configStateListener: ConfigStateListener? = null

    /**
     * A new listener replaces the previous one and is told the current state at once; null clears
     * it.
     */
    @Synchronized
    fun setConfigListener(listener: ConfigStateListener?) {
        configStateListener = listener
        listener?.onConfigStateChanged(configState)
    }

    @Synchronized
    fun updateConfigState(state: ConfigState) {
        configState = state
        configStateListener?.onConfigStateChanged(state)
    }
}
