package am.mediastre.mediastreamplatformsdkandroid.reelsv2.models

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import androidx.media3.common.MediaItem

/**
 * Represents a single reel/short video item
 *
 * @property id Unique identifier for the reel
 * @property episodeId The media/episode ID (optional)
 * @property title Reel title
 * @property thumbnail Poster/thumbnail image URL
 * @property videoUrl Video URL
 * @property mediaItem Pre-built MediaItem for the video
 * @property description Reel description (optional)
 * @property contentDetail Content detail text (optional)
 * @property date Date as string (optional)
 * @property tags Tags of the reel (optional)
 * @property order Position order in the list (optional)
 * @property total Total number of items (optional)
 * @property isAd Whether this is an advertisement item
 * @property isLocked Whether this item is locked
 * @property isLiked Whether this item is liked
 * @property showAdTitle Whether to show ad titles (for ad items)
 * @property showAdDescription Whether to show ad descriptions (for ad items)
 * @property config Configuration (optional)
 * @property msConfig Player configuration (optional)
 */
data class ReelItem(
    val id: String,
    val episodeId: String? = null,
    val title: String,
    val thumbnail: String,
    val videoUrl: String,
    val mediaItem: MediaItem,
    val description: String? = null,
    val contentDetail: String? = null,
    val date: String? = null,
    val tags: List<String>? = null,
    val order: Int? = null,
    val total: Int? = null,
    val isAd: Boolean = false,
    val isLocked: Boolean = false,
    var isLiked: Boolean = false,
    val showAdTitle: Boolean = false,
    val showAdDescription: Boolean = false,
    val config: ConfigMain? = null,
    val msConfig: MediastreamPlayerConfig? = null
)
