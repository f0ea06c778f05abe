package `is`.leap.android.fetch.hierarchy

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner

import `is`.leap.android.fetch.hierarchy.model.Layout

import java.lang.reflect.Field
import java.util.UUID

/**
 * Detection and traversal are stateless, so one shared instance serves every caller.
 */
object ComposeViewFinder {
    private const val ANDROID_COMPOSE_VIEW_CLASS_NAME =  "androidx.compose.ui.platform.AndroidComposeView"

    /**
     * Checks if the given view is a Jetpack Compose view ([AndroidComposeView]).
     *
     * @param view The view to check.
     * @return `true` if the view is an [AndroidComposeView], `false` otherwise.
     */
    @JvmStatic
    fun isComposeView(view: View): Boolean {
        // Matches the exact class name only, so a subclass or renamed class is not treated as a
        // Compose view.
        return view.javaClass.name.equals(ANDROID_COMPOSE_VIEW_CLASS_NAME)
    }
    /**
     * Retrieves Jetpack Compose UI elements from the given view.
     *
     * @param view The view that should be an instance of [AndroidComposeView].
     * @param layoutInfo The [Layout] object to store retrieved UI information.
     */
    @JvmStatic
    @SuppressLint("BlockedPrivateApi", "PrivateApi")
    fun fillComposeLayout(view: View, layoutInfo: Layout) {
        // For any other view, layoutInfo is left untouched.
        if (isComposeView(view)) {
            try {
                val androidComposeViewClass = Class.forName(ANDROID_COMPOSE_VIEW_CLASS_NAME)
                val semanticsOwnerField: Field = androidComposeViewClass.getDeclaredField("semanticsOwner")
                semanticsOwnerField.isAccessible = true  // Bypass access restriction
                // If the field is missing or of another type, the exception is caught and
                // layoutInfo keeps whatever was filled before the failure.
                val semanticsOwner = semanticsOwnerField.get(view) as SemanticsOwner
                buildLayoutTree(semanticsOwner.rootSemanticsNode, layoutInfo)
            } catch (e: Exception) {
            }
        }
    }
    /**
     * Traverses the semantics tree with a stack to extract hierarchical UI information.
     *
     * @param node The root [SemanticsNode] of the Compose UI hierarchy.
     * @param layoutInfo The [Layout] object to be populated.
     * @return The populated [Layout] object representing the UI hierarchy.
     */
    private fun buildLayoutTree(node: SemanticsNode, layoutInfo: Layout): Layout {
        val stack = ArrayDeque<Pair<SemanticsNode, Layout>>()
        // The root reuses the caller's Layout, so it keeps its existing uuid; only descendants get
        // new ones.
        stack.addFirst(node to layoutInfo)

        while (stack.isNotEmpty()) {
            val (currentNode, currentLayout) = stack.removeFirst()
            currentLayout.bounds = currentNode.unclippedGlobalBounds()

            if (currentNode.config.contains(wfxViewTagKey)) {
                currentLayout.tag = currentNode.config[wfxViewTagKey]
            }

            // Children are pushed in order, so siblings are visited last-first, but each children
            // list keeps the original order. A leaf gets an empty list.
            val childLayouts = currentNode.children.map { child ->
                val childLayout = Layout().apply {
                    uuid = "JinyAuthHierarchy${UUID.randomUUID()}-${UUID.randomUUID()}"
                }
                stack.addFirst(child to childLayout)
                childLayout
            }

            currentLayout.children = childLayouts
        }

        return layoutInfo
    }
    /**
     * Computes the unclipped global bounds of the given [SemanticsNode].
     *
     * @return A [Rect] representing the bounding box of the element in global coordinates.
     */
    private fun SemanticsNode.unclippedGlobalBounds(): Rect {
        // Coordinates are truncated toward zero before width and height are added, e.g. x = 10.7
        // and width 100 give left 10 and right 110.
        val position = positionInWindow // Gets global position
        val size = size // Gets element's size
        return Rect(
            position.x.toInt(),  // Left
            position.y.toInt(),  // Top
            position.x.toInt() + size.width,  // Right
            position.y.toInt() + size.height  // Bottom
        )
    }


}
