/*
 * Wraps one page of vertical playlist entries read through Gson, holding the items as
 * VerticalPlaylistItem values.
 */
package am.mediastre.mediastreamplatformsdkandroid.vertical.models

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so building it with no arguments gives empty medias and null
 * counters.
 */
data class VerticalPlaylistResponse(
    @SerializedName("total")
    val total: Int? = null,

    @SerializedName("medias")
    val medias: List<VerticalPlaylistItem> = emptyList(),

    @SerializedName("startIndex")
    val startIndex: Int? = null,

    @SerializedName("hasPrevious")
    val hasPrevious: Boolean? = null
)
