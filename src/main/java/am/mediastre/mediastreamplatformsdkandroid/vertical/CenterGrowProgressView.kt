/*
 * A loading bar that draws a full-size track and, over it, a fill centered horizontally whose
 * width follows a repeating 0-to-1 animation. startLoading cancels any running animator before
 * making a new one, so repeated calls never stack animations. Each animation frame sets
 * fillFraction, whose setter invalidates the view and so triggers onDraw. stopLoading and
 * detachment both cancel the animator and zero the fraction, leaving only the track.
 */
package am.mediastre.mediastreamplatformsdkandroid.vertical

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A thin horizontal bar that grows from the center outward.
 *
 * Call [startLoading] to begin a looping animation (grows to full width, then restarts from
 * zero on a short timer). Call [stopLoading] to hide it (resets width to 0).
 */
class CenterGrowProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var trackColor: Int = 0x4DFFFFFF.toInt()
        set(value) { field = value; invalidate() }

    var fillColor: Int = 0x80FFFFFF.toInt()
        set(value) { field = value; invalidate() }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One rect is reused for both rectangles in every onDraw call.
     */
    private val rect = RectF()

    private var fillFraction = 0f
        set(value) {
            field = value
            invalidate()
        }

    private var animator: ValueAnimator? = null

    fun startLoading() {
        stopLoading()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 320
            // Each 320 ms sweep jumps back to 0 rather than reversing.
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { fillFraction = it.animatedValue as Float }
            start()
        }
    }

    fun stopLoading() {
        animator?.cancel()
        animator = null
        fillFraction = 0f
    }

    override fun onDraw(canvas: Canvas) {
        trackPaint.color = trackColor
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRect(rect, trackPaint)

        if (fillFraction > 0f) {
            fillPaint.color = fillColor
            // Example: width 200 and fraction 0.5 give halfWidth 50, so the fill spans 50 to 150
            // around center 100.
            val halfWidth = (width * fillFraction) / 2f
            val cx = width / 2f
            rect.set(cx - halfWidth, 0f, cx + halfWidth, height.toFloat())
            canvas.drawRect(rect, fillPaint)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopLoading()
    }
}
