/*
 * Hides the progress bar by setting its visibility false.
 */
package am.mediastre.mediastreamplatformsdkandroid

internal suspend fun MediastreamPlayer.hideProgressBar() {
    setProgressBarVisibility(false)
}
