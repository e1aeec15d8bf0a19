package am.mediastre.mediastreamplatformsdkandroid

import android.widget.SeekBar

/**
 * The volume bar (0..100): sets the player's volume, keeps it as the session's and shows the mute
 * thumb at 0. A tap that does not move the bar mutes, or unmutes back to [oldVolume] (a linear
 * volume up to 1, or a percentage above it).
 */
class VolumeSeekBarChangeListener(
    private val mdstrm: MediastreamPlayer?,
    private val seekBar: SeekBar,
    private var oldVolume: Float,
) : SeekBar.OnSeekBarChangeListener {
    private var progressAtTouch = -1

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val volume = progress / 100f
        mdstrm?.msPlayer?.volume = volume
        mdstrm?.setSessionVolume(volume)
        this.seekBar.thumb = this.seekBar.context.getDrawable(
            if (progress == 0) R.drawable.ic_volume_mute else R.drawable.seek_thumb_volume
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        progressAtTouch = seekBar.progress
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (seekBar.progress != progressAtTouch) return
        if (seekBar.progress > 0) {
            oldVolume = seekBar.progress.toFloat()
            seekBar.progress = 0
        } else {
            seekBar.progress = (if (oldVolume <= 1f) oldVolume * 100 else oldVolume).toInt().coerceIn(1, 100)
        }
    }
}
