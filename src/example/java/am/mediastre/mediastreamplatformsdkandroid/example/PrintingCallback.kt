/*
 * Records every MediastreamPlayerCallback event as one text line, which is printed to standard
 * output and appended to heard, so a caller such as ExampleRun can wait for a given event name.
 * Each override forwards to hear with the event's name and, for some events, a single detail
 * value; the others are recorded by name alone.
 */
package am.mediastre.mediastreamplatformsdkandroid.example

import am.mediastre.mediastreamplatformsdkandroid.MediastreamMiniPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig

import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

import org.json.JSONObject

/** Prints each event the player reports and keeps it in [heard], e.g. "onError: text". */
class PrintingCallback : MediastreamPlayerCallback {
    /**
     * A synchronized list, so each append and each in check that ExampleRun makes locks the list;
     * entries keep the order in which they were heard.
     */
    val heard: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun hear(event: String, detail: Any? = null) {
        // Example: hear("onError", "timeout") records "onError: timeout" and hear("onPlay")
        // records "onPlay"; a null detail, as onError(null) gives, also records the bare name.
        val line = if (detail == null) event else "$event: $detail"
        heard += line
        println("[player] $line")
    }

    override fun playerViewReady(msplayerView: PlayerView?) = hear("playerViewReady")
    override fun onPlay() = hear("onPlay")
    override fun onPause() = hear("onPause")
    override fun onReady() = hear("onReady")
    override fun onEnd() = hear("onEnd")
    override fun onPlayerClosed() = hear("onPlayerClosed")
    override fun onBuffering() = hear("onBuffering")
    override fun onError(error: String?) = hear("onError", error)
    override fun onNext() = hear("onNext")
    override fun onPrevious() = hear("onPrevious")
    /**
     * enteredForPip is not recorded, so every fullscreen entry looks the same in heard.
     */
    override fun onFullscreen(enteredForPip: Boolean) = hear("onFullscreen")
    override fun offFullscreen() = hear("offFullscreen")
    override fun onNewSourceAdded(config: MediastreamPlayerConfig) = hear("onNewSourceAdded", config.id)
    override fun onLocalSourceAdded() = hear("onLocalSourceAdded")
    override fun onAdEvents(type: AdEvent.AdEventType) = hear("onAdEvents", type)
    override fun onAdErrorEvent(error: AdError) = hear("onAdErrorEvent", error.message)
    override fun onConfigChange(config: MediastreamMiniPlayerConfig?) = hear("onConfigChange")
    override fun onCastAvailable(state: Boolean?) = hear("onCastAvailable", state)
    override fun onCastSessionStarting() = hear("onCastSessionStarting")
    override fun onCastSessionStarted() = hear("onCastSessionStarted")
    override fun onCastSessionStartFailed() = hear("onCastSessionStartFailed")
    override fun onCastSessionEnding() = hear("onCastSessionEnding")
    override fun onCastSessionEnded() = hear("onCastSessionEnded")
    override fun onCastSessionResuming() = hear("onCastSessionResuming")
    override fun onCastSessionResumed() = hear("onCastSessionResumed")
    override fun onCastSessionResumeFailed() = hear("onCastSessionResumeFailed")
    override fun onCastSessionSuspended() = hear("onCastSessionSuspended")
    override fun onPlaybackErrors(error: JSONObject?) = hear("onPlaybackErrors", error)
    override fun onEmbedErrors(error: JSONObject?) = hear("onEmbedErrors", error)
    override fun onLiveAudioCurrentSongChanged(data: JSONObject?) = hear("onLiveAudioCurrentSongChanged", data)
    override fun onDismissButton() = hear("onDismissButton")
    override fun onPlayerReload() = hear("onPlayerReload")
    override fun onSwipeToItem(currentId: String) = hear("onSwipeToItem", currentId)
    override fun onEndReached() = hear("onEndReached")
    override fun onLockedEpisode(id: String) = hear("onLockedEpisode", id)
    override fun onVerticalShare(id: String) = hear("onVerticalShare", id)
    /**
     * Only id and isLiked are recorded: id "a1" liked gives "onVerticalLike: a1 true", and
     * episodeId is dropped.
     */
    override fun onVerticalLike(id: String, isLiked: Boolean, episodeId: String?) = hear("onVerticalLike", "$id $isLiked")
}
