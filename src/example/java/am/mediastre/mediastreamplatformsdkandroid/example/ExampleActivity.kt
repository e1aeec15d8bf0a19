package am.mediastre.mediastreamplatformsdkandroid.example

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

import androidx.media3.ui.PlayerView

/**
 * A host app's screen: plays the content id of the intent's "id" extra (default "vod-1") from the
 * platform at the "host" extra, and prints what the player reports.
 */
class ExampleActivity : Activity() {
    val callback = PrintingCallback()
    lateinit var player: MediastreamPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        val playerView = PlayerView(this)
        container.addView(playerView)
        setContentView(container)

        val config = MediastreamPlayerConfig().apply {
            id = intent.getStringExtra("id") ?: "vod-1"
            type = MediastreamPlayerConfig.VideoTypes.valueOf(intent.getStringExtra("type") ?: "VOD")
            intent.getStringExtra("host")?.let { embedHost = it; daiHost = it; collectorHost = it }
        }
        player = MediastreamPlayer(this, config, container, playerView)
        player.addPlayerCallback(callback)
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
