/*
 * Updates the play/pause label as playback starts or stops, but only while the play/pause button
 * has focus. A null button counts as unfocused. Text comes from the localized context, else the
 * player view's context, else an English fallback.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.widget.ImageButton
import android.widget.TextView

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

internal class NormalButtonsPlayListener(
    private val playPauseButton: ImageButton?,
    private val localizedContext: Context?,
    private val playerView: PlayerView?,
    private val txtPlayPause: TextView?,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (playPauseButton?.hasFocus() != true) return
        val ctx = localizedContext ?: playerView?.context
        txtPlayPause?.text = if (isPlaying) ctx?.getString(R.string.pause) ?: "Pause" 
                            else ctx?.getString(R.string.play) ?: "Play"
    }
}
