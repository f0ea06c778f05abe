/*
 * Switches a view between VISIBLE and GONE and returns the view for chaining. A view that is
 * INVISIBLE also counts as hidden.
 */
@file:JvmName("UIUtilsKt")

package `is`.leap.android.creator.utils

import android.view.View

fun View.hide(): View {
    if (this.visibility != View.GONE) {
        this.visibility = View.GONE
    }
    return this
}

fun View.show(): View {
    if (!this.isVisible()) {
        this.visibility = View.VISIBLE
    }
    return this
}

fun View.isVisible() = this.visibility == View.VISIBLE

fun View.isHidden() = !this.isVisible()
