package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerControlView

import java.util.Formatter
import java.util.concurrent.TimeUnit

/**
 * Custom PlayerControlView that shows a time bar for both DVR and regular live streams
 * Adds a "DVR"/"LIVE" label next to the duration depending on the current mode
 */
class MediastreamCustomPlayerControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerControlView(context, attrs, defStyleAttr) {

    private var liveIndicator: TextView? = null
    private var timeBar: DefaultTimeBar? = null
    /**
     * Bound to the main looper so the repeating update runs on the UI thread, where touching views
     * is allowed.
     */
    private var updateHandler = Handler(Looper.getMainLooper())
    private var updateRunnable: Runnable? = null

    // State variables
    private var isDvrMode = false
    private var totalDvrDuration = 0L // in milliseconds

    /**
     * Updates start at construction, before any player is attached; each tick returns early until
     * a player is set.
     */
    init {
        setupCustomViews()
        startProgressUpdates()
    }

    private fun setupCustomViews() {
        // Time bar is already configured in the XML, we just get a reference to it
        timeBar = findViewById(androidx.media3.ui.R.id.exo_progress)

        // Add our indicator DVR/LIVE next to time labels
        setupLiveIndicator()
    }

    private fun setupLiveIndicator() {
        // Find the duration position in the XML
        val durationView = findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)

        // Insert before duration in its parent
        val parent = durationView?.parent as? ViewGroup
        // If the layout has no duration label, no indicator is created and setDvrMode only changes
        // the mode and window.
        if (parent != null) {
            // Create our TextView
            liveIndicator = TextView(context).apply {
                id = R.id.live_indicator
                text = this.context.getString(R.string.live)
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0xFFFF0000.toInt())
                setPadding(16, 8, 16, 8)
                textSize = 12f
                visibility = VISIBLE
            }

            // Inserting at the duration's own index shifts the duration one slot right, so the
            // indicator sits just before it.
            val durationIndex = parent.indexOfChild(durationView)
            parent.addView(liveIndicator, durationIndex)
        }
    }

    /**
     * Configures the mode and visual label
     * @param enabled true for DVR mode, false for live mode
     * @param dvrWindowHours total window in hours (only used in DVR mode)
     */
    fun setDvrMode(enabled: Boolean, dvrWindowHours: Int = 24) {
        isDvrMode = enabled
        // Computed even when DVR is off, but only read in DVR mode. Example: the default 24 hours
        // gives 86,400,000 ms.
        totalDvrDuration = TimeUnit.HOURS.toMillis(dvrWindowHours.toLong())

        liveIndicator?.apply {
            if (enabled) {
                // DVR style: gray background, shows "DVR"
                text = context.getString(R.string.dvr)
                setBackgroundColor(0xFF888888.toInt()) // Gray
            } else {
                // Live style: red background, shows "LIVE"
                text = context.getString(R.string.live)
                setBackgroundColor(0xFFFF0000.toInt()) // Red
            }
        }

        updateCustomProgress()
    }

    /**
     * Starts updating progress every second
     */
    private fun startProgressUpdates() {
        // Reposts itself every 1000 ms while the view lives; removed in onDetachedFromWindow and
        // posted again in onAttachedToWindow.
        updateRunnable = object : Runnable {
            override fun run() {
                updateCustomProgress()
                updateHandler.postDelayed(this, 1000)
            }
        }
        updateHandler.post(updateRunnable!!)
    }

    /**
     * Updates the time bar based on current mode
     */
    private fun updateCustomProgress() {
        // With no player attached there is nothing to read, so the time bar and labels keep their
        // last values.
        val player = player ?: return

        if (isDvrMode) {
            // DVR mode: whole DVR window with current position
            updateDvrProgress(player)
        } else {
            // Normal live mode: traditional live position
            updateLiveProgress(player)
        }
    }

    /**
     * Updates time bar in DVR mode (0 to the DVR window)
     */
    private fun updateDvrProgress(player: Player) {
        val currentPosition = player.currentPosition
        timeBar?.apply {
            setPosition(currentPosition)
            // The bar spans the configured DVR window, not the player's reported duration.
            setDuration(totalDvrDuration)
        }

        updateTimeDisplays(currentPosition, totalDvrDuration)
    }

    /**
     * Updates time bar in normal live stream mode
     */
    private fun updateLiveProgress(player: Player) {
        // In live streams, maintain traditional timebar
        val currentPosition = player.currentPosition
        val duration = player.duration

        // Outside live windows or during ads the custom update is skipped, and the bar keeps
        // whatever values it already has.
        if (player.isCurrentWindowLive && !player.isPlayingAd) {
            timeBar?.apply {
                setPosition(currentPosition)
                setDuration(duration)
            }
            updateTimeDisplays(currentPosition, duration)
        }
    }

    /**
     * Updates time labels
     */
    private fun updateTimeDisplays(position: Long, duration: Long) {
        val positionText = findViewById<TextView>(androidx.media3.ui.R.id.exo_position)
        val durationText = findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)

        // Example: 3,725,000 ms formats as "1:02:05"; under an hour it shows minutes and seconds
        // only.
        positionText?.text = Util.getStringForTime(
            StringBuilder(),
            Formatter(),
            position
        )
        if (isDvrMode) {
            durationText?.visibility = VISIBLE
            durationText?.text = Util.getStringForTime(
                StringBuilder(),
                Formatter(),
                duration
            )
        } else {
            // Live mode shows only the position, so the duration label is hidden.
            durationText?.visibility = GONE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateRunnable?.let { updateHandler.removeCallbacks(it); updateHandler.post(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // updateRunnable is assigned in init, so it is never null here.
        updateHandler.removeCallbacks(updateRunnable!!)
    }
}
