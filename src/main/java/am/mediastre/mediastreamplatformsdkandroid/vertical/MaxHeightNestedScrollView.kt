package am.mediastre.mediastreamplatformsdkandroid.vertical

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView

/**
 * A [NestedScrollView] whose measured height is capped at [maxHeightPx] even when its parent
 * offers more room (e.g. UNSPECIFIED height).
 *
 * onMeasure clamps the height spec to an AT_MOST spec so the view always respects maxHeightPx.
 */
class MaxHeightNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    var maxHeightPx: Int = Int.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A non-positive cap or Int.MAX_VALUE means no cap, and the parent's spec passes through
        // unchanged.
        val clampedSpec = if (maxHeightPx > 0 && maxHeightPx < Int.MAX_VALUE) {
            val mode = View.MeasureSpec.getMode(heightMeasureSpec)
            val size = View.MeasureSpec.getSize(heightMeasureSpec)
            // UNSPECIFIED carries no usable size, so the cap becomes the bound. An EXACTLY 800
            // spec with cap 500 becomes AT_MOST 500.
            val clampedSize = if (mode == View.MeasureSpec.UNSPECIFIED) maxHeightPx
                              else minOf(size, maxHeightPx)
            View.MeasureSpec.makeMeasureSpec(clampedSize, View.MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, clampedSpec)
    }
}
