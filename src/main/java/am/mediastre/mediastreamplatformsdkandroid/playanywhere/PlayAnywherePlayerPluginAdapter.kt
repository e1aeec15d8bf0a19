/*
 * Adapts an ExoPlayer to PlayerPluginBase. Player events come in through a listener and go out as
 * state, volume, mute and speed callbacks. Commands from the base class (seek, play/pause, volume,
 * mute, speed, controller visibility) are applied to the attached player. Until attach is called,
 * and after detach, those commands reach no player. While a player is attached, a main-thread
 * ticker reports its absolute position once per second.
 */
package am.mediastre.mediastreamplatformsdkandroid.playanywhere

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import tv.easelive.easelivesdk.model.PlayerState
import tv.easelive.easelivesdk.player.PlayerPluginBase

@OptIn(UnstableApi::class)
class PlayAnywherePlayerPluginAdapter(
    context: Context,
    private val playerView: PlayerView?
) : PlayerPluginBase(context) {

    private var player: ExoPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is the level restored on unmute. It stays within 0..1 and is only ever set to positive
     * values, so unmuting never restores silence.
     */
    private var lastNonZeroVolume: Float = 1f
    private var timeTicker: Runnable? = null
    /**
     * A single window is reused for every timeline lookup instead of allocating one per tick.
     */
    private val window = Timeline.Window()

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            emitState()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            emitState()
        }

        override fun onVolumeChanged(volume: Float) {
            // The player's 0..1 volume becomes an integer percent, truncated, so 0.755 becomes 75.
            this@PlayAnywherePlayerPluginAdapter.onVolumeChanged((volume * 100).toInt())
            onMuteChanged(volume <= 0f)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            onSpeedChanged(playbackParameters.speed)
        }
    }

    fun attach(exoPlayer: ExoPlayer) {
        // Attaching the same player again does nothing, so its listener is never added twice.
        if (player === exoPlayer) return
        detach()
        player = exoPlayer
        exoPlayer.addListener(playerListener)
        onReady()
        emitState()
        startTimeTicker()
    }

    fun detach() {
        stopTimeTicker()
        player?.removeListener(playerListener)
        player = null
    }

    private fun emitState() {
        val p = player ?: return
        val state = when {
            p.playbackState == Player.STATE_BUFFERING -> PlayerState.BUFFERING
            p.isPlaying -> PlayerState.PLAYING
            else -> PlayerState.PAUSED
        }
        onState(state)
    }

    private fun startTimeTicker() {
        stopTimeTicker()
        timeTicker = object : Runnable {
            override fun run() {
                emitTime()
                // The runnable reposts itself, so it keeps running every second until
                // stopTimeTicker removes it.
                mainHandler.postDelayed(this, 1000)
            }
        }
        timeTicker?.let { mainHandler.post(it) }
    }

    private fun stopTimeTicker() {
        timeTicker?.let { mainHandler.removeCallbacks(it) }
        timeTicker = null
    }

    private fun currentWindowStartTimeMs(p: ExoPlayer): Long {
        val timeline = p.currentTimeline
        // An empty timeline has no window, and TIME_UNSET tells the callers to skip their work.
        if (timeline.isEmpty) return C.TIME_UNSET
        return timeline.getWindow(p.currentMediaItemIndex, window).windowStartTimeMs
    }

    private fun emitTime() {
        val p = player ?: return
        val windowStartTimeMs = currentWindowStartTimeMs(p)
        if (windowStartTimeMs == C.TIME_UNSET) return
        // The reported time is the window start plus the content position, for example 1000000 +
        // 5000 = 1005000.
        onTime(windowStartTimeMs + p.contentPosition)
    }

    override fun setTime(time: Long) {
        val p = player ?: return
        val windowStartTimeMs = currentWindowStartTimeMs(p)
        if (windowStartTimeMs == C.TIME_UNSET) return
        val durationMs = p.duration.let { if (it == C.TIME_UNSET) Long.MAX_VALUE else it }
        // With a window start of 1000000, a time of 1005000 seeks to 5000 and any earlier time
        // seeks to 0. An unknown duration leaves only the lower bound.
        val posMs = (time - windowStartTimeMs).coerceIn(0L, durationMs)
        p.seekTo(posMs)
    }

    override fun setState(state: PlayerState) {
        val p = player ?: return
        when (state) {
            PlayerState.PLAYING -> p.play()
            PlayerState.PAUSED, PlayerState.STOPPED -> p.pause()
            else -> {}
        }
    }

    override fun setControllerVisible(visible: Boolean) {
        if (visible) playerView?.showController() else playerView?.hideController()
    }

    override fun setVolume(volume: Int) {
        // The percent is clamped, so 150 becomes 1.0 and -5 becomes 0.
        val normalized = (volume / 100f).coerceIn(0f, 1f)
        if (normalized > 0f) lastNonZeroVolume = normalized
        player?.volume = normalized
    }

    override fun setMute(mute: Boolean) {
        val p = player ?: return
        if (mute) {
            // Only a positive volume is remembered, so muting twice keeps the earlier level.
            if (p.volume > 0f) lastNonZeroVolume = p.volume
            p.volume = 0f
        } else {
            p.volume = lastNonZeroVolume
        }
    }

    override fun setSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }
}
