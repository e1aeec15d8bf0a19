/*
 * Hides the progress bar, the same call as hideProgressBar.
 */
package am.mediastre.mediastreamplatformsdkandroid

internal suspend fun MediastreamPlayer.hideProgressBarOnce() {
    setProgressBarVisibility(false)
}
