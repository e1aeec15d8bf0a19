/*
 * Checks the library's custom views alone on a Robolectric activity: the LIVE/DVR label and
 * duration text of the control view, picture-in-picture params built from a laid-out view, the
 * drawing of the center-grow progress bar, and the height cap of the nested scroll view. Views
 * whose results depend on size are measured and laid out by hand with exact specs. Time-driven
 * views are advanced by idling the main looper for a fixed span.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar
import am.mediastre.mediastreamplatformsdkandroid.vertical.CenterGrowProgressView
import am.mediastre.mediastreamplatformsdkandroid.vertical.MaxHeightNestedScrollView
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.util.Rational
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryViewsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and no views
     * carry over between tests.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun controlViewLabelsLiveAndDvrAndShowsTheDvrDuration() {
        val controls = MediastreamCustomPlayerControlView(activity)
        activity.setContentView(controls)
        assertTrue(controls.findViewById<View>(R.id.exo_progress) is MediastreamTimeBar)
        val label = controls.findViewById<TextView>(R.id.live_indicator)!!
        val duration = controls.findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)!!
        assertEquals("LIVE", label.text)
        val exo = ExoPlayer.Builder(activity).build()
        // A ForwardingPlayer that reports the current window as live makes the controls treat the
        // content as live without loading any stream.
        controls.player = object : ForwardingPlayer(exo) {
            @Deprecated("media3") override fun isCurrentWindowLive() = true
        }
        // One second of looper time lets the control view update from the player. Live content
        // without DVR is expected to hide the duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, duration.visibility)

        // dvrWindowHours = 2 is shown as "2:00:00" (2 × 3600 s in h:mm:ss), and DVR mode makes the
        // duration visible.
        controls.setDvrMode(true, dvrWindowHours = 2)
        assertEquals("DVR", label.text)
        assertEquals(View.VISIBLE, duration.visibility)
        assertEquals("2:00:00", duration.text.toString())
        // Leaving DVR mode restores the LIVE label. The duration's visibility is not checked again
        // here.
        controls.setDvrMode(false)
        assertEquals("LIVE", label.text)
        exo.release()
    }

    /**
     * A 320×180 child at margins 10, 20 inside an 800×600 root gives a source rect hint of the
     * same 320×180 size. The aspect ratio is expected to be 16:9, which 320:180 reduces to.
     */
    @Test
    fun pipParamsComeFromTheLaidOutPlayerView() {
        val root = FrameLayout(activity)
        val playerView = View(activity)
        root.addView(playerView, FrameLayout.LayoutParams(320, 180).apply { leftMargin = 10; topMargin = 20 })
        activity.setContentView(root)
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 800, 600)

        val pip = MediastreamPlayerPip(activity, playerView)
        val params = pip.updatePipParams()
        assertEquals(Rational(16, 9), params.aspectRatio)
        val hint = params.sourceRectHint!!
        assertEquals(320, hint.width())
        assertEquals(180, hint.height())
        pip.setAutoEnterEnabled(true)
        assertTrue(pip.updatePipParams().isAutoEnterEnabled)
        // A view that was never attached or laid out gives no source rect hint.
        assertNull(MediastreamPlayerPip(activity, View(activity)).updatePipParams().sourceRectHint)
    }

    /**
     * The bar is 400×4. After 160 ms of animation, the first rect drawn is the full track and the
     * second is the fill, centred at x = 200 and wider than zero. After stopLoading only the track
     * is drawn.
     */
    @Test
    fun centerGrowProgressGrowsFromTheCenterAndStops() {
        val bar = CenterGrowProgressView(activity)
        bar.layout(0, 0, 400, 4)
        val rects = mutableListOf<RectF>()
        // Records a copy of each RectF passed to drawRect, so later changes to the passed object
        // cannot alter what was recorded.
        val canvas = object : Canvas() {
            override fun drawRect(rect: RectF, paint: Paint) { rects += RectF(rect) }
        }
        bar.startLoading()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160))
        bar.draw(canvas)
        assertEquals(RectF(0f, 0f, 400f, 4f), rects[0])
        val fill = rects[1]
        assertEquals(200f, fill.centerX(), 0.01f)
        assertTrue(fill.width() > 0f)
        rects.clear()
        bar.stopLoading()
        bar.draw(canvas)
        assertEquals(1, rects.size)
    }

    /**
     * With maxHeightPx = 300 and a 900 px tall child, an UNSPECIFIED height measures to 300. An
     * EXACTLY 200 spec measures to 200, below the cap.
     */
    @Test
    fun maxHeightScrollViewCapsItsHeight() {
        val scroll = MaxHeightNestedScrollView(activity)
        scroll.addView(View(activity).apply { minimumHeight = 900 })
        val width = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        scroll.maxHeightPx = 300
        scroll.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(300, scroll.measuredHeight)
        scroll.measure(width, View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        assertEquals(200, scroll.measuredHeight)
    }
}
