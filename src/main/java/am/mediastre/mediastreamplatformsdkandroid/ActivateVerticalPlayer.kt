/*
 * Activates the vertical handler in the container with current config and callbacks; no-op without
 * handler.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.widget.FrameLayout

internal suspend fun MediastreamPlayer.activateVerticalPlayer(container: FrameLayout) {
    verticalHandler?.activate(
        container,
        msConfig,
        msCallbacks
    )
}
