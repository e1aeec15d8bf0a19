/*
 * Holds shared constants for media items and ad playback, a default buffer size chosen by track
 * type, and an enum of ad tag query keys that fromKey resolves from a raw key string. Because Util
 * is a singleton, finalPlayableVideoUrl is one mutable value shared by every caller.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import androidx.media3.common.C

object Util {
    /**
     * Starts as an empty string rather than null, but the type allows null, so readers must handle
     * both.
     */
    var finalPlayableVideoUrl: String? = ""

    /**
     * A property of the media item.
     */
    const val MEDIA_ITEM = "media_item"
    const val CONFIG_ID = "config_id"
    const val APPLICATION_M3U8_APPLE = "application/vnd.apple.mpegurl"

    /**
     * Lists both the x-mpegURL type and the Apple HLS type, so either spelling of HLS matches.
     */
    val AD_MEDIA_MIME_TYPES = listOf(
        "video/3gpp",
        "video/webm",
        "video/ogg",
        "video/mp4",
        "application/dash+xml",
        "application/x-mpegURL",
        APPLICATION_M3U8_APPLE
    )

    fun getDefaultBufferSize(trackType: Int): Int {
        // Sizes are in bytes: 256, 54 and 200 blocks of 64 KiB, and 128 KiB for text, metadata and
        // camera motion. TRACK_TYPE_NONE gets 0, and any unlisted type, such as TRACK_TYPE_IMAGE,
        // throws.
        return when (trackType) {
            C.TRACK_TYPE_DEFAULT -> 16777216
            C.TRACK_TYPE_AUDIO -> 3538944
            C.TRACK_TYPE_VIDEO -> 13107200
            C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA, C.TRACK_TYPE_CAMERA_MOTION -> 131072

            C.TRACK_TYPE_NONE -> 0
            else -> throw IllegalArgumentException()
        }
    }
    enum class AdTagParameter(val key: String) {
        IU("iu"),
        CUST_PARAMS("cust_params"),
        SZ("sz"),
        TFCD("tfcd"),
        DESCRIPTION_URL("description_url"),
        CIU_SZS("ciu_szs"),
        MPT("mpt"),
        MPV("mpv"),
        PTPL("ptpl"),
        PTPLN("ptpln"),
        AN("an"),
        LTD("ltd"),
        RDID("rdid"),
        IDTYPE("idtype"),
        IS_LAT("is_lat"),
        TRT("trt"),
        VCONP("vconp"),
        VPA("vpa"),
        VPMUTE("vpmute"),
        NPA("npa"),
        OMID_P("omid_p"),
        GDPR("gdpr"),
        GDPR_CONSENT("gdpr_consent"),
        GIVN("givn"),
        PALN("paln"),
        ADDTL_CONSENT("addtl_consent"),
        RDP("rdp"),
        SDK_APIS("sdk_apis"),
        SID("sid"),
        WTA("wta"),
        PPID("ppid");

        companion object {
            fun fromKey(key: String): AdTagParameter? {
                // The match is exact and case-sensitive, so "VPMUTE" or a key with surrounding
                // spaces returns null, and values() builds a new array on each call.
                return values().firstOrNull { it.key == key }
            }
        }
    }
}
