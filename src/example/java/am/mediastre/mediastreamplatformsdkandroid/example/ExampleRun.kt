/*
 * Runs ExampleActivity under Robolectric against a local PlatformServer, whose base URL goes to
 * the activity as its host extra, while the example.id and example.type system properties choose
 * the content. The player is then driven until its callback has heard onEnd or eight seconds pass,
 * and the activity is destroyed inside the server's use block, so the player is released before
 * the server closes.
 */
package am.mediastre.mediastreamplatformsdkandroid.example

import android.content.Intent
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.platform.PlatformServer

import java.time.Duration

/**
 * Runs [ExampleActivity] under Robolectric (the host) against the platform stand-in, for the README's
 * example command: -Dexample.id and -Dexample.type choose the content (default vod-1, VOD).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        PlatformServer().start().use { server ->
            println("Platform stand-in on ${server.baseUrl}")
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra("host", server.baseUrl)
                .putExtra("id", System.getProperty("example.id", "vod-1"))
                .putExtra("type", System.getProperty("example.type", "VOD"))
            val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
            val end = System.currentTimeMillis() + 8_000
            while (System.currentTimeMillis() < end && "onEnd" !in controller.get().callback.heard) {
                // Robolectric's main looper runs posted work only when idled, so player events
                // arrive here; the sleep lets real time pass for work on background threads, such
                // as the media configuration fetch.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            controller.pause().stop().destroy()
        }
    }
}
