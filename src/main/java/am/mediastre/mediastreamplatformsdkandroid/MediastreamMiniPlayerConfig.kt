/*
 * Holds mutable display settings for the background mini player: titles, artwork, icon,
 * next/previous states and a color. Callers either use the empty constructor and set fields, or
 * pass eight values to the full one.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.graphics.Color

class MediastreamMiniPlayerConfig {
    var albumName: String = ""
    var songName: String = ""
    var description: String = ""
    var imageUrl: String = "https://media.example/img/default-audio.jpg"
    /**
     * Defaults to a drawable resource id, not a link.
     */
    var imageIconUrl: Int = androidx.media3.ui.R.drawable.exo_notification_small_icon
    var setStateNext: Boolean = false
    var setStatePrev: Boolean = false
    var color: Int = Color.BLACK
    var isFromUserEvent = false

    constructor()

    /**
     * Copies each argument into its field; isFromUserEvent is not a parameter, so it stays false.
     */
    constructor(
        albumName: String,
        songName: String,
        description: String,
        imageUrl: String,
        imageIconUrl: Int,
        setStateNext: Boolean,
        setStatePrev: Boolean,
        color: Int,
    ) {
        this.albumName = albumName
        this.songName = songName
        this.description = description
        this.imageUrl = imageUrl
        this.imageIconUrl = imageIconUrl
        this.setStateNext = setStateNext
        this.setStatePrev = setStatePrev
        this.color = color
    }
}
