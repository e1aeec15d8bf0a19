/*
 * Handles scrubbing on the time bar. It calls mdstrm's auto-hide restart at scrub start and
 * periodically while moving, shifts the preview frame inside its parent view, and hides the frame
 * 400 ms after scrubbing stops.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar

import android.view.View
import android.widget.FrameLayout

import com.github.rubensousa.previewseekbar.PreviewBar

internal class TrickPlayScrubListener(
    private val mdstrm: MediastreamPlayer?,
    private val previewFrame: FrameLayout,
    private val timeBar: MediastreamTimeBar,
    private val timeBarLoc: IntArray,
    private val containerLoc: IntArray,
) : PreviewBar.OnScrubListener {
    private var lastRestartMs = 0L

    override fun onScrubStart(previewBar: PreviewBar) {
        lastRestartMs = System.currentTimeMillis()
        mdstrm?.restartControllerAutoHideIfPaused()
    }
    override fun onScrubStop(previewBar: PreviewBar) {
        previewFrame.postDelayed({ previewFrame.visibility = View.GONE }, 400)
    }
    override fun onScrubMove(previewBar: PreviewBar, progress: Int, fromUser: Boolean) {
        val now = System.currentTimeMillis()
        // Limits restarts to one per 4000 ms. For example, with a start at 0 and moves at 3900 and
        // 4100, only the move at 4100 restarts.
        if (now - lastRestartMs >= 4000) {
            lastRestartMs = now
            mdstrm?.restartControllerAutoHideIfPaused()
        }
        val container = previewFrame.parent as? View ?: return
        timeBar.getLocationOnScreen(timeBarLoc)
        container.getLocationOnScreen(containerLoc)
        val left = timeBarLoc[0] - containerLoc[0]
        // Shifts the frame by the time bar's left offset in the container, then clamps it. For
        // example, x 10 plus offset 20 in a 300-wide container with a 100-wide frame gives 30,
        // within 0 to 200.
        previewFrame.x = (previewFrame.x + left).coerceIn(0f, (container.width - previewFrame.width).toFloat())
    }
}
