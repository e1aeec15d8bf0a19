/*
 * Holds logo display settings. positionEnum lowercases position before matching, so "Top-Left"
 * gives TOP_LEFT, while the empty default or any unrecognised text gives null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Logo(
    val enabled: Boolean = false,
    val isSVG: Boolean = false,
    val position: String = "",
    val url: String? = null,
) {
    /** Parses [position] into a [LogoPosition] enum value. Returns `null` for unknown values. */
    val positionEnum: LogoPosition?
        get() = when (position.lowercase()) {
            "control-bar"  -> LogoPosition.CONTROL_BAR
            "top-left"     -> LogoPosition.TOP_LEFT
            "top-right"    -> LogoPosition.TOP_RIGHT
            "bottom-left"  -> LogoPosition.BOTTOM_LEFT
            "bottom-right" -> LogoPosition.BOTTOM_RIGHT
            else           -> null
        }
}
