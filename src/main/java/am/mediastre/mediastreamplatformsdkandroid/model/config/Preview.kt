package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * Trick-play preview of the media configuration; jpg is the URL of the preview image.
 */
data class Preview(
    val jpg: String? = null,
)
