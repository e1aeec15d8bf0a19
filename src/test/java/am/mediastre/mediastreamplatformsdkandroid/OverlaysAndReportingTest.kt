/*
 * Drives Host through overlay and reporting scenarios: song-change reports for live audio, logo
 * placement by kind, and Comscore calls from real playback. In the first test, PlatformServer
 * reads time from a lambda, so the test moves server time forward by hand while idleUntil advances
 * the main looper in 500 ms steps. The Comscore test resets ComscoreStandIn and checks the
 * relative order of calls, since other calls may be mixed in.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.PictureDrawable
import android.os.SystemClock
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.comscore.ComscoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class OverlaysAndReportingTest {
    @Test
    fun liveAudioReportsEachSongChangeOnce() {
        // Server time is read through the clock lambda, and song changes are asserted only after
        // the test raises it.
        var now = 0L
        val server = PlatformServer(clock = { now }).start()
        Host("radio-1", VideoTypes.LIVE, server, configure = { playerType = MediastreamPlayerConfig.PlayerType.AUDIO }).use { host ->
            val songs = { host.heard.filter { it.isEvent("onLiveAudioCurrentSongChanged") }.map { JSONObject(it.substringAfter(": ")) } }
            host.idleUntil(step = 500) { songs().size == 1 }
            // The 12,000 ms of looper time lets the player poll again while the clock is
            // unchanged. Because the final list holds S1 only once, those repeat polls must not
            // report S1 again.
            val twoMorePolls = SystemClock.uptimeMillis() + 12_000
            host.idleUntil(step = 500) { SystemClock.uptimeMillis() >= twoMorePolls }
            now += 10_000
            host.idleUntil(step = 500) { songs().size == 2 }
            assertEquals(listOf("S1", "S2"), songs().map { it.getString("song_code") })
            assertEquals("A2", songs()[1].getString("artist"))
            assertEquals("https://crop.media.example/covers/s2.jpg", songs()[1].getString("poster"))
            assertEquals("S2", host.player.lastFetchedSongCode)
        }
    }

    @Test
    fun logosSitAtTheirPositions() {
        Host("logo-svg").use { host ->
            val overlay = host.playerView.overlayFrameLayout!!
            host.idleUntil { (overlay.getChildAt(0) as? ImageView)?.drawable != null }
            val logo = overlay.getChildAt(0) as ImageView
            assertTrue(logo.drawable is PictureDrawable)
            assertEquals(Gravity.TOP or Gravity.END, (logo.layoutParams as FrameLayout.LayoutParams).gravity)
        }
        Host("logo-png").use { host ->
            val bar = host.playerView.findViewById<LinearLayout>(R.id.ms_control_bar)!!
            host.idleUntil { (bar.getChildAt(bar.childCount - 1) as? ImageView)?.drawable != null }
            assertTrue((bar.getChildAt(bar.childCount - 1) as ImageView).drawable is BitmapDrawable)
            assertEquals(0, host.playerView.overlayFrameLayout!!.childCount)
        }
    }

    @Test
    fun comscoreHearsSessionPlayPauseAndEndInOrder() {
        ComscoreStandIn.reset()
        Host("comscore-1", configure = { autoplay = false }).use { host ->
            host.idleUntilHeard("onReady")
            val exo = host.player.msPlayer!!
            exo.play()
            exo.pause()
            exo.play()
            host.idleUntilHeard("onEnd")
            awaitComscore { "notifyEnd" in it }
            val calls = ComscoreStandIn.calls.toList()
            val order = listOf("createPlaybackSession", "notifyPlay", "notifyPause", "notifyEnd").map { calls.indexOf(it) }
            assertTrue(calls.toString(), order.none { it < 0 } && order == order.sorted())
            assertEquals("news", ComscoreStandIn.metadata["ns_st_ge"])
            assertEquals("3000", ComscoreStandIn.metadata["ns_st_cl"])
        }
    }
}
