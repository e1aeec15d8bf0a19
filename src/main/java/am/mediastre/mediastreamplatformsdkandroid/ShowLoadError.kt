/*
 * Hides the progress bar and reports the load failure to every listener, using the exception
 * message or a fallback.
 */
package am.mediastre.mediastreamplatformsdkandroid

internal suspend fun MediastreamPlayer.showLoadError(e: Exception) {
    setProgressBarVisibility(false)
    val errorMsg = e.message ?: msContext?.getString(R.string.error_processing_request) ?: "Error loading config"
    msCallbacks.forEach { it?.onError(errorMsg) }
}
