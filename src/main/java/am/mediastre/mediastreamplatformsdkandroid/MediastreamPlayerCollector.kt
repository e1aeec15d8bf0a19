package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Http

import android.os.Handler
import android.os.Looper
import android.util.Log

import org.json.JSONObject

import java.util.concurrent.Executors

/**
 * Sends the player's analytics events (play, pause and a periodic playing event) with the position
 * in milliseconds to the collector endpoint, one request at a time off the main thread.
 */
class MediastreamPlayerCollector(
    private val collectorUrl: String,
    private val contentId: String?,
    private val contentType: String,
    private val playerId: String?,
    private val positionMs: () -> Long,
) {
    enum class EventName { PLAY, PLAYING, PAUSE }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "MsCollector").apply { isDaemon = true } }
    private val playingTicker = object : Runnable {
        override fun run() {
            addPlayingEvent(positionMs(), EventName.PLAYING)
            mainHandler.postDelayed(this, PLAYING_INTERVAL_MS)
        }
    }

    fun addPlayEvent(time: Long) = send(EventName.PLAY, time)

    fun addPlayingEvent(time: Long, event: EventName) = send(event, time)

    /** Starts the periodic playing event; the first one goes out after one interval. */
    fun startCollector() {
        mainHandler.postDelayed(playingTicker, PLAYING_INTERVAL_MS)
    }

    fun stopCollector() {
        mainHandler.removeCallbacks(playingTicker)
    }

    private fun send(event: EventName, time: Long) {
        val body = JSONObject()
            .put("event", event.name.lowercase())
            .put("time", time)
            .put("content_id", contentId)
            .put("content_type", contentType)
            .put("player_id", playerId)
            .toString()
        sender.execute {
            try {
                Http.post(collectorUrl, body)
            } catch (e: Exception) {
                Log.w(TAG, "collector event ${event.name} not sent: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "MediastreamCollector"
        const val PLAYING_INTERVAL_MS = 10_000L
    }
}
