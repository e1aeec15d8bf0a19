/*
 * Watches the cast media status and, on the first idle state whose reason is an error, reloads
 * remote media with the fallback argument true.
 */
package am.mediastre.mediastreamplatformsdkandroid

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class MediastreamPlayerCastCallback(
    private val remoteMediaClient: RemoteMediaClient,
    private val player: MediastreamPlayer
) : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() {
        val status = remoteMediaClient.mediaStatus ?: return
        val isError = status.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                status.idleReason == MediaStatus.IDLE_REASON_ERROR
        // Setting the player flag first keeps this fallback to a single attempt, and later errors
        // are ignored while the flag stays set.
        if (isError && !player.castHlsFallbackAttempted) {
            player.castHlsFallbackAttempted = true
            player.LoadRemoteMedia(true)
        }
    }
}
