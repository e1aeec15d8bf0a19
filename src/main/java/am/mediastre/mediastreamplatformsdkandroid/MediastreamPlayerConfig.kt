package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.CustomPlaylistOrigin
import am.mediastre.mediastreamplatformsdkandroid.model.config.DrmData

/**
 * What the host asks the player to play and how the controls look. Every field has a default, so a
 * host sets only what it needs.
 */
class MediastreamPlayerConfig {
    enum class FlagStatus { ENABLE, DISABLE, NONE }

    enum class PlayerType { VIDEO, AUDIO }

    enum class VideoTypes { VOD, LIVE }

    enum class Environment { DEV, PRODUCTION }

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

    var customPlaylistOrigin: CustomPlaylistOrigin? = null
    var drmData: DrmData? = null
    var showVerticalLikeButton: Boolean = false
    var showVerticalShareButton: Boolean = false
}
