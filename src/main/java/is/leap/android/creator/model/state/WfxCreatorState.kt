/*
 * Fixed creator modes as singleton objects, compared by identity; none carry data.
 */
package `is`.leap.android.creator.model.state

sealed class WfxCreatorState {
    object REST : WfxCreatorState()
    object HOME : WfxCreatorState()
    object CAPTURE : WfxCreatorState()
    object PREVIEW : WfxCreatorState()

    object PREVIEWING : WfxCreatorState()
}
