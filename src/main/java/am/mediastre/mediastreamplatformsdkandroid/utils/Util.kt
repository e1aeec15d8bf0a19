package am.mediastre.mediastreamplatformsdkandroid.utils

object Util {
    /**
     * This starts as an empty string, not null.
     */
    var finalPlayableVideoUrl: String? = ""

    /**
     * A property of the media item.
     */
    const val MEDIA_ITEM = "media_item"
    const val CONFIG_ID = "config_id"
    const val APPLICATION_M3U8_APPLE = "application/vnd.apple.mpegurl"

    /**
     * Both HLS spellings are listed: application/x-mpegURL and the Apple MIME type.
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

    // Track types: 0 default, 1 audio, 2 video, 3 text, 5 metadata, 6 camera motion, -2 none.
    fun getDefaultBufferSize(trackType: Int): Int {
        // Sizes are in bytes: 256, 54 and 200 blocks of 64 KiB, and 128 KiB for text, metadata and
        // camera motion. Type -2 gets 0, and any unlisted type, such as 4, throws.
        return when (trackType) {
            0 -> 16777216
            1 -> 3538944
            2 -> 13107200
            3, 5, 6 -> 131072

            -2 -> 0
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
                // The match is exact and case-sensitive, and an unknown key returns null. Each
                // call scans a fresh values() array.
                return values().firstOrNull { it.key == key }
            }
        }
    }
}
