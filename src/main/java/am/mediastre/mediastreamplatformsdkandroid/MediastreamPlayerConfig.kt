package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.CustomPlaylistOrigin
import am.mediastre.mediastreamplatformsdkandroid.model.config.DrmData

import androidx.core.util.Consumer

/**
 * What the host asks the player to play and how the controls look. Every field has a default, so a
 * host sets only what it needs.
 */
class MediastreamPlayerConfig {
    enum class FlagStatus { ENABLE, DISABLE, NONE }

    enum class PlayerType { VIDEO, AUDIO }

    enum class VideoTypes { VOD, LIVE }

    enum class Environment { DEV, PRODUCTION }

    /** The content to play: its id on the platform, with [type] (VOD or LIVE). */
    var id: String? = null
    var playerId: String? = null
    var type: VideoTypes = VideoTypes.VOD
    var playerType: PlayerType = PlayerType.VIDEO
    var environment: Environment = Environment.PRODUCTION
    var autoplay: Boolean = true
    var volume: Float = -1f
    var baseColor: Int = -1
    var notificationImageUrl: String? = null

    var dvr: Boolean = false
    var dvrStart: String? = null
    var dvrEnd: String? = null

    var showControls: Boolean = true
    var showTitle: FlagStatus = FlagStatus.NONE
    var showSubtitles: FlagStatus = FlagStatus.NONE
    var showFullScreenButton: Boolean = true
    var showDismissButton: Boolean = false
    var showBrightnessBar: Boolean = false
    var applyEdgeSafeMargins: Boolean = false
    var needReload: Boolean = false
    /** Replace the player's own fullscreen switch when set. */
    var onFullscreenOnClick: Consumer<MediastreamPlayer>? = null
    var onFullscreenOffClick: Consumer<MediastreamPlayer>? = null

    var customPlaylistOrigin: CustomPlaylistOrigin? = null
    var drmData: DrmData? = null
    var showVerticalLikeButton: Boolean = false
    var showVerticalShareButton: Boolean = false
    /** Shows the content as a reel: one page of a vertical pager, in place of the player view. */
    var isReels: Boolean = false
    /** Publisher-provided id for ad requests. */
    var ppid: String? = null

    /** Base URL of the platform that serves the media configuration (the player's EMBED_HOST). */
    var embedHost: String = "https://embed.media.example"
    /** Base URL of the Google DAI stream API that resolves DAI asset keys. */
    var daiHost: String = "https://dai.google.com"
    /** Base URL of the analytics collector that takes the player's events. */
    var collectorHost: String = "https://collector.media.example"
}
