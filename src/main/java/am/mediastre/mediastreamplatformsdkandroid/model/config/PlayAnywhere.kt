package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * Configuration for the PlayAnywhere overlay (EaseLive SDK integration).
 */
data class PlayAnywhere(
    val accountId: String?,
    val projectId: String?,
    val programId: String?,
    val alwaysVisible: Boolean = false,
    val env: String?,
)
