/*
 * Attaches a string tag to a Compose element's semantics, where ComposeViewFinder reads it back
 * into that node's Layout tag.
 */
package `is`.leap.android.fetch.hierarchy

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

val wfxViewTagKey = SemanticsPropertyKey<String>("wfxViewTagKey")

var SemanticsPropertyReceiver.wfxViewTagProperty by wfxViewTagKey

/**
 * With mergeDescendants false, the tagged element's children stay separate nodes in the traversed
 * semantics tree.
 */
fun Modifier.wfxView(tag: String): Modifier = this.semantics(
    mergeDescendants = false) {
    wfxViewTagProperty = tag
}
