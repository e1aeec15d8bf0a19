package am.mediastre.mediastreamplatformsdkandroid.model.config

import org.json.JSONObject

/**
 * What the player needs from the media configuration to build its source: the playable url, the
 * Google DAI asset keys, and the errors the platform reported for the content.
 */
data class MediaInfoConfig(
    val url: String? = null,
    val source_id: String? = null,
    val video_id: String? = null,
    val google_dai_assetKey: String? = null,
    val google_dai_assetKey_dash: String? = null,
    val errorMessage: String? = null,
    val embedErrors: JSONObject? = null,
    val error: Exception? = null,
)
