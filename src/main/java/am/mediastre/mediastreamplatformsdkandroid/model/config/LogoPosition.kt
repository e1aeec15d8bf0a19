package am.mediastre.mediastreamplatformsdkandroid.model.config

/** Where the logo overlay sits; see [Logo.positionEnum]. */
enum class LogoPosition {
    CONTROL_BAR,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
