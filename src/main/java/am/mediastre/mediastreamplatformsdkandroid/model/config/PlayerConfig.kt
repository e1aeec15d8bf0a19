package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The "player" block of the media configuration: look and behaviour chosen on the platform.
 * volume is a percentage (0..100).
 */
data class PlayerConfig(
    val base_color: String? = null,
    val show_title: Boolean? = null,
    val subtitles: Boolean? = null,
    val volume: Int? = null,
    val adblock_detector: Boolean? = null,
    val logo: Logo? = null,
)
