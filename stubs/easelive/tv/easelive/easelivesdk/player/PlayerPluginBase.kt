/*
 * Stand-in for the EaseLive SDK's player plug-in base (see EaseLive.kt). The on* calls tell the
 * overlay about the player and are kept here; the set* calls are the overlay's commands to the
 * player, which a subclass carries out.
 */
package tv.easelive.easelivesdk.player

import android.content.Context

import tv.easelive.easelivesdk.model.PlayerState

open class PlayerPluginBase(protected val context: Context) {
    var isPlayerReady = false
        private set
    var playerState = PlayerState.STOPPED
        private set
    var playerTimeMs = 0L
        private set
    var playerVolume = 100
        private set
    var playerMuted = false
        private set
    var playerSpeed = 1f
        private set

    fun onReady() { isPlayerReady = true }
    fun onState(state: PlayerState) { playerState = state }
    fun onTime(timeMs: Long) { playerTimeMs = timeMs }
    fun onVolumeChanged(volumePercent: Int) { playerVolume = volumePercent }
    fun onMuteChanged(muted: Boolean) { playerMuted = muted }
    fun onSpeedChanged(speed: Float) { playerSpeed = speed }

    open fun setTime(time: Long) {}
    open fun setState(state: PlayerState) {}
    open fun setControllerVisible(visible: Boolean) {}
    open fun setVolume(volume: Int) {}
    open fun setMute(mute: Boolean) {}
    open fun setSpeed(speed: Float) {}
}
