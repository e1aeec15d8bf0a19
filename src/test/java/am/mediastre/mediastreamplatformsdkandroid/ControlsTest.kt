/*
 * Robolectric tests of the player's control bar. They cover which buttons show for VOD, live and
 * DVR content, and what the ten-second, fullscreen and volume controls do. They also check D-pad
 * focus order on a TV, time bar colours and the scrub preview. Most tests build a Host with
 * autoplay off and pass it through ready, which waits for the player and shows the controller so
 * visibility checks see the laid-out buttons.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.FlagStatus
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.ui.DefaultTimeBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * The !! makes a missing view fail the test at the lookup instead of later.
     */
    private fun Host.view(id: Int): View = playerView.findViewById(id)!!
    private fun Host.visible(id: Int) = view(id).visibility == View.VISIBLE

    private fun Host.ready(): Host = apply {
        // Waits both for onReady and for isFirstInitialization to be cleared before showing the
        // controller.
        idleUntil { heard.any { it.isEvent("onReady") } && !player.isFirstInitialization }
        playerView.showController()
    }

    @Test
    fun vodControlsSeekByTenSecondsAndFollowTheTitleAndSubtitleFlags() =
        Host("vod-long", configure = { autoplay = false; showSubtitles = FlagStatus.ENABLE }).ready().use { host ->
            val exo = host.player.msPlayer!!
            // From 15 s, back ten lands on 5 s and forward ten returns to 15 s. A second forward
            // must stop at the end, within one millisecond of the duration.
            exo.seekTo(15_000)
            host.view(R.id.btn_back_ten).performClick()
            assertEquals(5_000, exo.currentPosition)
            host.view(R.id.btn_fwd_ten).performClick()
            assertEquals(15_000, exo.currentPosition)
            host.view(R.id.btn_fwd_ten).performClick()
            assertTrue(exo.currentPosition in exo.duration - 1..exo.duration)
            assertTrue(host.player.isFromSeek)
            assertEquals("Long VOD", host.view(R.id.txt_title).let { (it as TextView).text.toString() })
            // The title text is filled in while its view stays hidden, and showSubtitles ENABLE
            // shows the subtitle button.
            assertFalse(host.visible(R.id.txt_title))
            assertTrue(host.visible(R.id.btn_subtitle))
        }

    @Test
    fun serverFlagsDecideWhenTheConfigSaysNone() = Host("vod-1", configure = { autoplay = false }).ready().use { host ->
        assertTrue(host.visible(R.id.txt_title))
        assertTrue(host.visible(R.id.btn_subtitle))
        assertFalse(host.visible(R.id.prev_btn))
        assertFalse(host.visible(R.id.btn_audio))
    }

    @Test
    fun liveHidesRewindAndForwardWhileDvrShowsThem() {
        // The same live content is built twice, and only dvr = true brings back the ten-second
        // buttons.
        Host("live-1", VideoTypes.LIVE, configure = { autoplay = false }).ready().use { host ->
            assertFalse(host.visible(R.id.btn_back_ten) || host.visible(R.id.btn_fwd_ten))
        }
        Host("live-1", VideoTypes.LIVE, configure = { autoplay = false; dvr = true }).ready().use { host ->
            assertTrue(host.visible(R.id.btn_back_ten) && host.visible(R.id.btn_fwd_ten))
        }
    }

    @Test
    fun alwaysVisiblePlayAnywhereButtonShowsOnLive() =
        Host("live-playanywhere", VideoTypes.LIVE, configure = { autoplay = false }).ready().use { host ->
            LocalBroadcastManager.getInstance(host.activity)
                .sendBroadcast(Intent("easelive.bridge.app.status").putExtra("status", "enabled"))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(host.visible(R.id.playanywhere_btn))
        }

    @Test
    fun fullscreenSwapsTheButtonsAndVolumeIsKeptForTheSession() =
        Host("vod-1", configure = { autoplay = false }).ready().use { host ->
            assertEquals(0.8f, host.player.msPlayer!!.volume, 0.001f)
            assertFalse(host.visible(R.id.volume_control_container))
            host.view(R.id.btn_fullscreen_on).performClick()
            assertTrue(host.player.isOnFullscreen)
            assertTrue(host.visible(R.id.btn_fullscreen_off) && !host.visible(R.id.btn_fullscreen_on))
            assertTrue(host.visible(R.id.volume_control_container))
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)

            (host.view(R.id.seekBarVolume) as SeekBar).progress = 40
            assertEquals(0.4f, host.player.msPlayer!!.volume, 0.001f)
            host.view(R.id.btn_fullscreen_off).performClick()
            assertTrue(host.visible(R.id.btn_fullscreen_on) && !host.visible(R.id.volume_control_container))
            assertEquals(40, (host.view(R.id.seekBarVolume) as SeekBar).progress)
            assertEquals(0.4f, host.player.msPlayer!!.volume, 0.001f)
            // offFullscreen is heard after the click returns, so the test waits for it; the index
            // check proves onFullscreen came first.
            host.idleUntilHeard("offFullscreen")
            assertTrue(host.heard.indexOf("onFullscreen") < host.heard.indexOf("offFullscreen"))
        }

    @Test
    fun timeBarColorsComeFromTheLocalBaseColorFirst() {
        val played = mutableListOf<Int>()
        val scrubber = mutableListOf<Int>()
        // The anonymous subclass records each colour the customizer sets while still applying it.
        val bar = object : DefaultTimeBar(RuntimeEnvironment.getApplication(), null) {
            override fun setPlayedColor(color: Int) { played += color; super.setPlayedColor(color) }
            override fun setScrubberColor(color: Int) { scrubber += color; super.setScrubberColor(color) }
        }
        val context = RuntimeEnvironment.getApplication()
        // With a context, a local colour other than -1 wins over the hex, and -1 falls back to the
        // hex. Without a context, the given colour is used even when a hex is present.
        MediastreamPlayerCustomizer.setupTimeBarColors(bar, "#0000FF", Color.rgb(200, 100, 50), msContext = context)
        MediastreamPlayerCustomizer.setupTimeBarColors(bar, null, Color.rgb(200, 100, 50), msContext = context)
        MediastreamPlayerCustomizer.setupTimeBarColors(bar, "#0000FF", -1, msContext = context)
        MediastreamPlayerCustomizer.setupTimeBarColors(bar, "#0000FF", Color.RED, msContext = null)
        assertEquals(listOf(Color.rgb(200, 100, 50), Color.rgb(200, 100, 50), Color.BLUE, Color.RED), played)
        // The scrubber is the played colour at 70%: 200, 100, 50 becomes 140, 70, 35, and blue 255
        // becomes 178.
        assertEquals(Color.rgb(140, 70, 35), scrubber[0])
        assertEquals(Color.rgb(0, 0, 178), scrubber[2])
    }

    @Test
    @Config(qualifiers = "television")
    fun dpadWalksTheVisibleButtonsInOrderOnTv() = Host("vod-1", configure = { autoplay = false }).ready().use { host ->
        val order = listOf(androidx.media3.ui.R.id.exo_play_pause, R.id.prev_btn, R.id.btn_audio, R.id.btn_subtitle, R.id.btn_settings)
        // On a TV the ten-second buttons are hidden even for VOD, so they are not part of the
        // focus order.
        assertFalse(host.visible(R.id.btn_back_ten) || host.visible(R.id.btn_fwd_ten))
        assertTrue(host.view(order[0]).requestFocus())
        // Walking right through each button and back to play/pause shows that the order wraps
        // around. The assertion message names the expected view's resource entry.
        for (next in order.drop(1) + order[0]) {
            host.playerView.findFocus().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            assertSame(host.resources(next), host.view(next), host.playerView.findFocus())
        }
        // Left from play/pause wraps back to settings, the last button.
        host.playerView.findFocus().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertSame(host.view(R.id.btn_settings), host.playerView.findFocus())
    }

    private fun Host.resources(id: Int) = activity.resources.getResourceEntryName(id)

    @Test
    fun scrubbingShowsThePreviewFrameWithThePreviewImage() = Host("vod-1", configure = { autoplay = false }).ready().use { host ->
        assertTrue(host.visible(R.id.ms_preview_container))
        val frame = host.view(R.id.ms_preview_frame_layout) as FrameLayout
        assertEquals(View.GONE, frame.visibility)
        val timeBar = host.view(R.id.exo_progress)
        // The time bar only takes keys once it is enabled, so the D-pad steps wait for that.
        host.idleUntil { timeBar.isEnabled }
        // The first step starts scrubbing, the second moves it.
        repeat(2) { assertTrue(timeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))) }
        assertEquals(View.VISIBLE, frame.visibility)
        // The preview image arrives from the loader's background download, so the test idles until
        // a drawable is set.
        host.idleUntil { (host.view(R.id.ms_preview_image) as ImageView).drawable != null }
        assertNotNull((host.view(R.id.ms_preview_image) as ImageView).drawable)
    }
}
