/*
 * Describes one entry of a vertical playlist as read from JSON through Gson, with each property
 * bound to its JSON key by @SerializedName.
 */
package am.mediastre.mediastreamplatformsdkandroid.vertical.models

import com.google.gson.annotations.SerializedName

/**
 * Only id and title lack defaults, so Kotlin callers must pass them; isLocked and isLiked default
 * to false rather than null.
 */
data class VerticalPlaylistItem(
    @SerializedName("_id")
    val id: String,

    @SerializedName("episodeId")
    val episodeId: String? = null,

    @SerializedName("order")
    val order: Int? = null,

    @SerializedName("accessToken")
    val accessToken: String? = null,

    @SerializedName("title")
    val title: String,

    @SerializedName("thumbnail")
    val thumbnail: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("contentDetail")
    val contentDetail: String? = null,

    @SerializedName("isLocked")
    val isLocked: Boolean = false,

    @SerializedName("isLiked")
    val isLiked: Boolean = false
)
