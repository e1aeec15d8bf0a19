/*
 * Runs the full MediastreamPlayer through Host against PlatformServer, one content id per
 * scenario. Each test checks the order of the callback events heard, the views shown, and the
 * requests the server recorded. Every test waits with idleUntil or idleUntilHeard before
 * asserting, because loading and playback move forward only while the main looper is idled.
 * Host.use releases the player and closes the server at the end of each test.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MediastreamPlayerTest {
    /**
     * Asserts that the events occur in this order, with each search starting after the previous
     * match, so other events may sit between them. Example: for heard [a, x, b] and events (a, b),
     * a is found at 0 and from becomes 1; b is found at index 1 of [x, b] and from becomes 3.
     */
    private fun Host.heardInOrder(vararg events: String) {
        var from = 0
        for (event in events) {
            val at = heard.drop(from).indexOfFirst { it.isEvent(event) }
            assertTrue("$event not after ${events.toList()} in $heard", at >= 0)
            from += at + 1
        }
    }

    @Test
    fun startFetchesTheConfigurationAndPlays() = Host("vod-1").use { host ->
        host.idleUntilHeard("onPlay")
        host.heardInOrder("onNewSourceAdded", "playerViewReady", "onReady", "onPlay")
        assertEquals("Demo VOD", host.player.mediaInfo?.title)
        assertEquals("${host.server.baseUrl}/media/tone.wav", host.player.msMediaItem?.localConfiguration?.uri.toString())
        assertSame(host.player.msPlayer, host.playerView.player)
        host.idleUntilHeard("onEnd")
        // After the end, the last event must be onPause, and the player view must no longer keep
        // the screen on.
        assertTrue(host.heard.last(), host.heard.last() == "onPause" && !host.playerView.keepScreenOn)
    }

    @Test
    fun errorMessageShowsTheMessagesLayoutAndReachesOnErrorOnReload() = Host("error-1", configure = { needReload = true }).use { host ->
        host.idleUntilHeard("onError")
        assertEquals("onError: This content is not available in your country", host.heard.last())
        val layout = host.playerView.findViewById<View>(R.id.message_layout)!!
        assertEquals("This content is not available in your country",
            host.playerView.findViewById<TextView>(R.id.message_text_view)!!.text.toString())
        assertNull(host.player.pendingError)
        assertNull(host.player.msPlayer?.currentMediaItem)
        // Clicking the dismiss button removes the message layout from the player view.
        layout.findViewById<View>(R.id.message_dismiss_button)!!.performClick()
        assertNull(host.playerView.findViewById<View>(R.id.message_layout))
    }

    @Test
    fun errorMessageIsKeptWithoutReload() = Host("error-1").use { host ->
        host.idleUntil { host.playerView.findViewById<View>(R.id.message_layout) != null }
        assertEquals("This content is not available in your country", host.player.pendingError)
        assertTrue(host.heard.none { it.isEvent("onError") })
    }

    @Test
    fun embedErrorsReachTheCallbacksAndPlaybackGoesOn() = Host("embed-1", configure = { needReload = true }).use { host ->
        host.idleUntilHeard("onPlay")
        assertTrue(host.heard.toString(), host.heard.any { it.isEvent("onEmbedErrors") && "DOMAIN_NOT_ALLOWED" in it })
        assertNull(host.player.pendigEmbedError)
    }

    @Test
    fun failedFetchReachesOnErrorThroughShowLoadError() = Host("nope").use { host ->
        host.idleUntilHeard("onError")
        assertTrue(host.heard.last(), host.heard.last().contains("HTTP 404"))
        assertTrue(host.heard.none { it.isEvent("onNewSourceAdded") })
    }

    @Test
    fun adBlockerShowsTheDialogAndRetryReloads() = Host("adblock-1").use { host ->
        host.player.hostResolver = { arrayOf(InetAddress.getByAddress(it, byteArrayOf(0, 0, 0, 0))) }
        host.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("ERROR", org.robolectric.Shadows.shadowOf(dialog).title)
        assertNull(host.player.msPlayer?.currentMediaItem)

        host.player.hostResolver = { arrayOf(InetAddress.getByAddress(it, byteArrayOf(142.toByte(), 250.toByte(), 1, 1))) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idleUntilHeard("onPlay")
        host.heardInOrder("onPlayerReload", "onNewSourceAdded", "onPlay")

        host.player.hostResolver = { throw java.net.UnknownHostException(it) }
        // Clears the earlier dialog, so the wait below can only be met by a new one.
        ShadowAlertDialog.reset()
        // Runs setup again with the same config, so the throwing resolver is consulted.
        host.player.setup(host.config, true)
        host.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.idleUntilHeard("onPlayerClosed")
        assertEquals("onPlayerClosed", host.heard.last())
    }

    @Test
    fun daiAssetKeyPlaysTheResolvedStream() = Host("dai-1", MediastreamPlayerConfig.VideoTypes.LIVE).use { host ->
        host.idleUntilHeard("onPlay")
        assertEquals(mapOf("s1" to "key-hls"), host.server.daiSessions)
        assertEquals("${host.server.baseUrl}/media/stream.wav?session=s1", host.player.msMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun prerollPlaysBeforeTheSsaiStream() = Host("dai-preroll-1", MediastreamPlayerConfig.VideoTypes.LIVE).use { host ->
        host.idleUntilHeard("onAdEvents: STARTED")
        assertSame(host.player.prerollPlayerForSsai, host.playerView.player)
        host.idleUntilHeard("onEnd")
        host.heardInOrder("onAdEvents: STARTED", "onAdEvents: COMPLETED", "onReady", "onPlay", "onEnd")
        assertNull(host.player.prerollPlayerForSsai)
        assertSame(host.player.msPlayer, host.playerView.player)
        assertEquals(listOf("custom.vpmute=0"), host.server.vastRequests)
    }

    @Test
    fun prerollErrorReportsAnAdErrorAndStillPlaysTheStream() = Host("dai-preroll-broken", MediastreamPlayerConfig.VideoTypes.LIVE).use { host ->
        host.idleUntilHeard("onEnd")
        host.heardInOrder("onAdEvents: STARTED", "onAdErrorEvent", "onAdEvents: CONTENT_RESUME_REQUESTED", "onPlay", "onEnd")
        assertNull(host.player.prerollPlayerForSsai)
    }

    @Test
    fun collectorReceivesPauseAndPlay() = Host("vod-1").use { host ->
        // Under Robolectric the audio plays out as soon as it is loaded: each play runs to its end.
        host.idleUntilHeard("onEnd")
        host.idleUntil { host.server.collected.isNotEmpty() }
        host.player.msPlayer!!.seekTo(0)
        host.player.msPlayer!!.play()
        host.idleUntil { host.server.collected.size >= 3 }
        assertEquals(listOf("pause", "play", "pause"), host.server.collected.map { it["event"].asString })
        assertEquals("vod-1", host.server.collected[0]["content_id"].asString)
        assertTrue(host.server.collected[0]["time"].asLong >= 2_900)
    }
}
