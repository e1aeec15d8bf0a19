package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The media configuration the platform serves for one content id, read with Gson. Field names
 * follow the JSON keys.
 */
data class ConfigMain(
    val title: String? = null,
    val player: PlayerConfig? = null,
    val preview: Preview? = null,
    val playAnywhere: PlayAnywhere? = null,
    val comscore: Comscore? = null,
    val comscore_customs: HashMap<String, String>? = null,
)
