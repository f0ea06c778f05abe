package `is`.leap.android.creator.managers

import `is`.leap.android.creator.model.state.ConfigState

/**
 * Told of each state of the creator config fetch, and of the current one when it registers.
 */
interface ConfigStateListener {
    fun onConfigStateChanged(configState: ConfigState?)
}
