/*
 * Listens to the separate preroll player that plays before an SSAI stream. Every state change
 * refreshes keep-screen-on and isAdPlaying. When the preroll ends or fails, the preroll player is
 * released and the SSAI stream starts, and a failure is first reported to listeners as an ad play
 * error followed by content resume. Play and pause also drive the stream-time timer and the
 * collector's events.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

class PrerollPlayerListener(private val player: MediastreamPlayer) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        player.updateKeepScreenOn()
        // isAdPlaying becomes false when the preroll player is null.
        player.isAdPlaying = player.prerollPlayerForSsai?.isPlayingAd ?: false

        if (playbackState == Player.STATE_ENDED) {
            player.releasePrerollPlayerForSsai()
            player.playSsaiStream()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        player.updateKeepScreenOn()
        if (isPlaying) {
            player.msCallbacks.forEach { it?.onPlay() }
            player.stopStreamCurrentTime()
            // The time tracker is stopped and then restarted, so only one timer runs.
            player.startStreamCurrentTime()

            player.isPlaying = true
            // The first play after load and a play after a seek add no play event; both flags are
            // cleared next, so only that one play is skipped.
            if (!player.isFromSeek && !player.dontSendPlayAtFirst) {
                player.collector?.addPlayEvent(player.fixedCurrentTime)
            }
            player.dontSendPlayAtFirst = false
            player.isFromSeek = false
            player.collector?.stopCollector()
            player.collector?.startCollector()
        } else {
            player.msCallbacks.forEach { it?.onPause() }
            player.stopStreamCurrentTime()
            player.collector?.stopCollector()
            player.isPlaying = false
            // The pause event uses playerCurrentTime, while the play event uses fixedCurrentTime.
            player.collector?.addPlayingEvent(player.playerCurrentTime, MediastreamPlayerCollector.EventName.PAUSE)
        }
    }

    /**
     * A playback failure is reported as an internal ad play error so that listeners resume
     * content.
     */
    override fun onPlayerError(error: PlaybackException) {
        val adError = AdError(
            AdError.AdErrorType.PLAY,
            AdError.AdErrorCode.INTERNAL_ERROR,
            "Playback error: ${error.message}"
        )
        player.msCallbacks.forEach {
            it?.onAdErrorEvent(adError)
            it?.onAdEvents(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED)
        }
        player.releasePrerollPlayerForSsai()
        player.playSsaiStream()
    }
}
