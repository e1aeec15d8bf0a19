package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.content.Context
import android.widget.SeekBar

/**
 * The brightness bar (0..100): sets the host window's brightness and keeps it as the session's.
 */
class BrightnessSeekBarChangeListener(
    private val context: Context?,
    private val mdstrm: MediastreamPlayer?,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        (context as? Activity)?.window?.let { window ->
            val attributes = window.attributes
            // At least 0.01: a window brightness of 0 would turn the screen off.
            attributes.screenBrightness = progress.coerceIn(1, 100) / 100f
            window.attributes = attributes
        }
        mdstrm?.setSessionBrightness(progress / 100f)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
