package am.mediastre.mediastreamplatformsdkandroid.vertical

/**
 * Safe top margin for the overlay, in pixels. Takes the largest of the status bar inset,
 * the display cutout top inset, and a minimal fallback.
 *
 * @param statusBarInsetTop Status bar inset top in pixels.
 * @param displayCutoutInsetTop Display cutout top inset in pixels.
 * @param minSafeMarginPx Minimum safe margin as a fallback in pixels.
 * @return Safe top margin in pixels.
 */
fun computeSafeTopMarginPx(
    statusBarInsetTop: Int,
    displayCutoutInsetTop: Int,
    minSafeMarginPx: Int
): Int {
    // A zero inset never lowers the result. For example, 24, 0 and 16 give 24.
    return maxOf(statusBarInsetTop, displayCutoutInsetTop, minSafeMarginPx)
}
