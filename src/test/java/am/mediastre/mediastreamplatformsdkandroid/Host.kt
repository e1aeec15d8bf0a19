package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.example.PrintingCallback
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.comscore.ComscoreStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.platform.PlatformServer
import java.time.Duration

/** A host app as the README describes it: an activity that creates the player for content of the stand-in. */
class Host(
    id: String,
    type: MediastreamPlayerConfig.VideoTypes = MediastreamPlayerConfig.VideoTypes.VOD,
    val server: PlatformServer = PlatformServer().start(),
    activityClass: Class<out Activity> = Activity::class.java,
    configure: MediastreamPlayerConfig.() -> Unit = {},
) : AutoCloseable {
    val activity: Activity = Robolectric.buildActivity(activityClass).setup().get()
    val container = FrameLayout(activity)
    val playerView = PlayerView(activity)
    val callback = PrintingCallback()
    val heard: List<String> get() = synchronized(callback.heard) { callback.heard.toList() }
    val config = MediastreamPlayerConfig().apply {
        this.id = id
        this.type = type
        embedHost = server.baseUrl
        daiHost = server.baseUrl
        collectorHost = server.baseUrl
        configure()
    }
    val player: MediastreamPlayer

    init {
        container.addView(playerView)
        activity.setContentView(container)
        player = MediastreamPlayer(activity, config, container, playerView)
        player.addPlayerCallback(callback)
    }

    /** Idles the main looper (advancing its clock by [step]) until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, step: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; heard $heard" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(10)
        }
    }

    fun idleUntilHeard(event: String) = idleUntil { heard.any { it.isEvent(event) } }

    override fun close() {
        player.release()
        server.close()
    }
}

/** True when this heard line is [event], with or without its detail ("onError: text"). */
fun String.isEvent(event: String) = this == event || startsWith("$event:")

/** Waits (in real time: Comscore works on its own thread) until the stand-in's calls satisfy [predicate]. */
fun awaitComscore(predicate: (List<String>) -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!predicate(synchronized(ComscoreStandIn.calls) { ComscoreStandIn.calls.toList() })) {
        check(System.currentTimeMillis() < end) { "comscore calls: ${ComscoreStandIn.calls}" }
        Thread.sleep(10)
    }
}
