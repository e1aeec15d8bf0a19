/*
 * Continues setup once the config is ready: hides the progress bar and creates ExoPlayer if
 * needed, then builds only the media item, prepares asynchronously, or reruns setup unless
 * sync-driven.
 */
package am.mediastre.mediastreamplatformsdkandroid

import kotlinx.coroutines.launch

internal suspend fun MediastreamPlayer.setupAfterConfig(isFromSetup: Boolean, skipPrepare: Boolean) {
    setProgressBarVisibility(false)
    if (msPlayer == null) {
        initExoplayer()
    }
    // msConfig must be non-null in every branch, or the !! throws.
    if (isFromSetup && skipPrepare) {
        msMediaItem = CreateMediaItem(msConfig!!, mediaInfoConfig)
        setAudioManager(msConfig!!)
    } else if (isFromSetup) {
        coroutineScope.launch {
            checkAndPreparePlayer(msConfig!!)
        }
    } else if (!isFromSyncService) {
        setup(msConfig!!, false)
    }
}
