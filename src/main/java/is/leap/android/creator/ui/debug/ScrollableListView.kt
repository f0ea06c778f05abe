/*
 * Measures the list at the combined height of its rows and stores that height in its layout
 * params.
 */
package `is`.leap.android.creator.ui.debug

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

class ScrollableListView(context: Context, attrs: AttributeSet) : ListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The shift keeps the size within a measure spec's size bits.
        val heightMeasureSpecCustom = MeasureSpec.makeMeasureSpec(
            Integer.MAX_VALUE shr 2, MeasureSpec.AT_MOST
        )
        super.onMeasure(widthMeasureSpec, heightMeasureSpecCustom)
        layoutParams.height = measuredHeight
    }
}
