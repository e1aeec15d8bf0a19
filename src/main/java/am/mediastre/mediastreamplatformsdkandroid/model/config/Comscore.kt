package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The "comscore" block of the media configuration. base_measurement_url carries the c1, c2,
 * ns_ap_an, ns_st_mp ... parameters as its query.
 */
data class Comscore(
    val enabled: Boolean = false,
    val base_measurement_url: String? = null,
)
