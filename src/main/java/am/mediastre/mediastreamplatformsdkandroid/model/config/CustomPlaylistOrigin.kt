package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * A platform playlist to play as a vertical feed, optionally opened at [startFromMediaId].
 */
data class CustomPlaylistOrigin(
    val playlistId: String,
    val startFromMediaId: String? = null,
)
