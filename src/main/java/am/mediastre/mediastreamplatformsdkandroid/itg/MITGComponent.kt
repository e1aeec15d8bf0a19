package am.mediastre.mediastreamplatformsdkandroid.itg

import android.content.Context
import android.view.ViewGroup

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

import tv.itg.sdk.ItgOverlayView

/**
 * The ITG interactive overlay over the player view. Its view decides which remote-control keys it
 * takes before the player's controls do.
 */
@OptIn(UnstableApi::class)
class MITGComponent(context: Context, playerView: PlayerView?) {
    var itgOverlayView: ItgOverlayView? = ItgOverlayView(context)
        private set

    init {
        playerView?.overlayFrameLayout?.addView(itgOverlayView)
    }

    fun release() {
        itgOverlayView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        itgOverlayView = null
    }
}
