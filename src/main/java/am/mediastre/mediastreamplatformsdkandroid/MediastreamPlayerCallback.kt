package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

import org.json.JSONObject

/**
 *  This subscriber supports callbacks to the events occurring in the player
 *  These events include playback, fullscreen mode, ads and cast sessions
 */
interface MediastreamPlayerCallback {
    /**
     * Gives access to the PlayerView
     * using the PlayerView variable you can interact
     * with its attributes and functions to change the
     * looks of the player, for example
     * PlayerView.setControllerAutoShow(false)
     */
    fun playerViewReady(msplayerView: PlayerView?)

    /**
     * Notifies when the playback of the stream starts or resumes
     */
    fun onPlay()

    /**
     * Notifies when the playback of the stream pauses
     */
    fun onPause()

    /**
     * The player is able to immediately play from its current position
     */
    fun onReady()

    /**
     * This event signals that the player has reached the end of the playback
     */
    fun onEnd()

    /**
     * Notifies whether the playback is closed
     */
    fun onPlayerClosed()

    /**
     * Notifies when the player is buffering
     */
    fun onBuffering()

    /**
     * Notifies when the player reports errors
     *
     * @param error description of the error
     */
    fun onError(error: String?)

    /**
     * Notifies when the next control is pressed
     */
    fun onNext()

    /**
     * Notifies when the previous control is pressed
     */
    fun onPrevious()

    /**
     * Notifies that the next episode is incoming
     */
    fun nextEpisodeIncoming(nextEpisodeId: String) {}

    /**
     * Notifies that loading the next episode was requested
     */
    fun nextEpisodeLoadRequested(nextEpisodeId: String) {}

    /**
     * Notifies when the playback of the stream goes in full-screen mode
     */
    fun onFullscreen(enteredForPip: Boolean = false)

    /**
     * Notifies when the playback of the stream goes out full-screen mode
     */
    fun offFullscreen()

    /**
     * Notifies when a new source is added to the player
     */
    fun onNewSourceAdded(config: MediastreamPlayerConfig)

    /**
     * Notifies when a local source is added to the player
     */
    fun onLocalSourceAdded()

    /**
     * Callback of all ad events
     *
     * @param type the AdEvent.AdEventType of the event
     */
    fun onAdEvents(type: AdEvent.AdEventType)

    /**
     * Notifies about ad errors
     *
     * @param error the ad error
     */
    fun onAdErrorEvent(error: AdError)

    /**
     * Notifies the host application when the background player changes its configuration
     */
    fun onConfigChange(config: MediastreamMiniPlayerConfig?)

    /**
     * Notifies whether a cast receiver is available to deploy the playback out of the application
     *
     * @param state availability of the cast receiver
     */
    fun onCastAvailable(state: Boolean?)

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session is starting
     */
    fun onCastSessionStarting()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session is started
     */
    fun onCastSessionStarted()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session fails to start
     */
    fun onCastSessionStartFailed()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session is ending
     */
    fun onCastSessionEnding()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session is ended
     */
    fun onCastSessionEnded()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session is resuming
     */
    fun onCastSessionResuming()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session is resumed
     */
    fun onCastSessionResumed()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session fails to resume
     */
    fun onCastSessionResumeFailed()

    /**
     * Notifies About The status of the callback session manager Google Cast
     *
     * When a Cast session is suspended
     */
    fun onCastSessionSuspended()

    /**
     * Notifies about playback errors
     */
    fun onPlaybackErrors(error: JSONObject?)

    /**
     * Error received when querying embedded media contents
     */
    fun onEmbedErrors(error: JSONObject?)

    /**
     * Notifies when the current song of a live audio changes
     */
    fun onLiveAudioCurrentSongChanged(data: JSONObject?)

    /**
     * Notifies when the dismiss button is pressed
     */
    fun onDismissButton()

    /**
     * Notifies when the player is reloaded
     */
    fun onPlayerReload()

    /**
     * Notifies when the video is swiped
     */
    fun onSwipeToItem(currentId: String) {}

    /**
     * Notifies when the end is reached
     */
    fun onEndReached() {}

    /**
     * Notifies when an episode is locked
     */
    fun onLockedEpisode(id: String) {}

    /**
     * Used for share
     */
    fun onVerticalShare(id: String) {}

    /**
     * Used for like
     */
    fun onVerticalLike(id: String, isLiked: Boolean, episodeId: String? = null) {}
}
