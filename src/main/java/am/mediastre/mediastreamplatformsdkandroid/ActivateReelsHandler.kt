/*
 * Hands reels activation to the reels handler with the container, current config and callbacks;
 * does nothing when no handler is set.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain

import android.widget.FrameLayout

internal suspend fun MediastreamPlayer.activateReelsHandler(config: ConfigMain, container: FrameLayout) {
    reelsHandler?.activate(
        config,
        container,
        msConfig,
        msCallbacks
    )
}
