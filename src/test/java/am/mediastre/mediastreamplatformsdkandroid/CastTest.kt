/*
 * Robolectric tests of the player's cast path, with the receiver replaced by a Mockito
 * RemoteMediaClient whose media status is built from JSON. Each test starts a Host for a content
 * id and waits for a player event. It then hands the mock to the player and checks the
 * MediaLoadRequestData captured from the mock's load calls.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastTest {
    /** The receiver device's side: a media client whose status reads [status]. */
    private fun receiver(status: String): RemoteMediaClient = mock(RemoteMediaClient::class.java).also {
        // idleReason is ERROR for every status, so IDLE reads as a receiver failure while PLAYING
        // does not.
        `when`(it.mediaStatus).thenReturn(MediaStatus(JSONObject("""{"mediaSessionId":1,"playerState":"$status","idleReason":"ERROR"}""")))
    }

    /**
     * times(count) fails the test unless load was called exactly count times; the captor then
     * answers every request sent.
     */
    private fun loads(client: RemoteMediaClient, count: Int): List<MediaLoadRequestData> =
        ArgumentCaptor.forClass(MediaLoadRequestData::class.java).also { verify(client, times(count)).load(it.capture()) }.allValues

    @Test
    fun withoutPlayServicesThePlayerPlaysLocally() = Host("vod-1").use { host ->
        host.idleUntilHeard("onPlay")
        // Without Play Services the player reports cast as unavailable and still reaches onPlay.
        assertTrue(host.heard.toString(), "onCastAvailable: false" in host.heard)
    }

    @Test
    fun loadRemoteMediaSendsTheCurrentContent() = Host("vod-1", configure = { autoplay = false }).use { host ->
        host.idleUntilHeard("onReady")
        // Seeking before the hand-over makes the local position checkable as the request's
        // currentTime.
        host.player.msPlayer!!.seekTo(1_000)
        val client = receiver("PLAYING")
        host.player.castRemoteMediaClient = client
        host.player.LoadRemoteMedia(false)
        val media = loads(client, 1)[0]
        assertEquals("${host.server.baseUrl}/media/tone.wav", media.mediaInfo!!.contentId)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.mediaInfo!!.streamType)
        assertEquals("Demo VOD", media.mediaInfo!!.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals(1_000, media.currentTime)
    }

    @Test
    fun anErrorOnTheReceiverReloadsOnceAsHls() = Host("live-1", MediastreamPlayerConfig.VideoTypes.LIVE).use { host ->
        host.idleUntilHeard("onReady")
        val client = receiver("IDLE")
        host.player.castRemoteMediaClient = client
        val callback = MediastreamPlayerCastCallback(client, host.player)
        // Two IDLE-with-error updates must still give exactly one load, the single HLS retry that
        // castHlsFallbackAttempted records.
        callback.onStatusUpdated()
        callback.onStatusUpdated()
        val media = loads(client, 1)[0].mediaInfo!!
        assertEquals(Util.APPLICATION_M3U8_APPLE, media.contentType)
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.streamType)
        assertTrue(host.player.castHlsFallbackAttempted)
    }
}
