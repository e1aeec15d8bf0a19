/*
 * Exercises the SDK's integrations one at a time under Robolectric, without the full player. The
 * Comscore analytics manager is driven by direct notify calls and checked through what
 * ComscoreStandIn recorded (its calls and metadata). The PlayAnywhere overlay component and its
 * ExoPlayer plugin adapter are checked against a real ExoPlayer and PlayerView, and the Cast
 * options provider is checked for its receiver ids and activities. The Comscore tests reset
 * ComscoreStandIn first, because its call list is shared across the process, and they wait with
 * awaitComscore because calls arrive in real time. The PlayAnywhere tests idle the main looper
 * after each change before asserting.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.analytics.comscore.ComscoreAnalyticsManager
import am.mediastre.mediastreamplatformsdkandroid.model.config.Comscore
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.PlayAnywhere
import am.mediastre.mediastreamplatformsdkandroid.playanywhere.PlayAnywhereComponent
import am.mediastre.mediastreamplatformsdkandroid.playanywhere.PlayAnywherePlayerPluginAdapter
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.comscore.ComscoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.easelive.easelivesdk.model.PlayerState

@RunWith(RobolectricTestRunner::class)
class IntegrationsTest {
    @Test
    fun comscoreSessionMetadataAndDedupedPlayPause() {
        // Clears what ComscoreStandIn recorded in earlier tests, so the exact call list asserted
        // below starts with this test's calls.
        ComscoreStandIn.reset()
        val manager = ComscoreAnalyticsManager(RuntimeEnvironment.getApplication())
        // The query supplies the c2 publisher id and an ns_st_pr label. The asserts expect
        // ns_st_pr to reach the metadata, while ns_ap_an from the same query must not appear.
        val url = "https://sb.scorecardresearch.com/p?c1=2&c2=1234567&ns_ap_an=App&ns_st_pr=FromUrl"
        // Custom labels are passed both to initialize and to the session, and both keys are
        // expected back in the metadata unchanged.
        val customs = hashMapOf("ns_st_ct" to "vc99", "genre" to "news")
        manager.initialize(Comscore(true, url), customs, ConfigMain(title = "Title"))
        // Content id, type and length in ms. They are expected back as ns_st_ci "c-1", as ns_st_ty
        // lowercased to "vod", and as ns_st_cl in its string form "700000".
        manager.notifyPlaybackSessionCreated(ConfigMain(title = "Title"), customs, "c-1", "VOD", 700_000)
        // Play, play, pause, pause, play: the expected list has a single notifyPlay, then a single
        // notifyPause, then a notifyPlay. So a repeat of the current state is dropped, and only
        // the play at 40, a real change, is kept.
        manager.notifyPlay(0); manager.notifyPlay(10)
        manager.notifyPause(20); manager.notifyPause(30)
        manager.notifyPlay(40)
        // Replay closes the first session. The expected list shows notifyEnd followed by a second
        // createPlaybackSession, and the play at 50 becomes that session's notifyPlay.
        manager.notifyReplay()
        manager.notifyPlay(50)
        // Release gives the second notifyEnd, and isReady is expected to be false afterwards.
        manager.release()
        // awaitComscore polls for up to five seconds. Two notifyEnd calls mark that both sessions
        // have been reported before the list is read.
        awaitComscore { calls -> calls.count { it == "notifyEnd" } == 2 }
        // The process-wide Analytics setup (publisher id, start) happens once, in whichever test comes first.
        val calls = ComscoreStandIn.calls.toList()
        // The filter drops addClient, setApplicationName and start, so the comparison does not
        // depend on test order. setMetadata is expected only in the first session, not after the
        // replay.
        assertEquals(listOf("createPlaybackSession", "setMetadata", "notifyPlay", "notifyPause", "notifyPlay", "notifyEnd",
            "createPlaybackSession", "notifyPlay", "notifyEnd"),
            calls.filter { !it.startsWith("addClient") && !it.startsWith("setApplicationName") && it != "start" })
        val labels = ComscoreStandIn.metadata
        assertEquals("c-1", labels["ns_st_ci"])
        assertEquals("vod", labels["ns_st_ty"])
        assertEquals("700000", labels["ns_st_cl"])
        assertEquals("vc99", labels["ns_st_ct"])
        // ns_st_pr comes from the URL query, and custom labels such as genre sit beside it in the
        // same metadata map.
        assertEquals("FromUrl", labels["ns_st_pr"])
        assertEquals("news", labels["genre"])
        assertFalse(labels.containsKey("ns_ap_an"))
        assertFalse(manager.isReady())
    }

    /**
     * A query with c1 but no c2 leaves the manager off, and so does a config whose first argument
     * is false even though it carries c2. Neither records any call.
     */
    @Test
    fun comscoreStaysOffWithoutAPublisherId() {
        ComscoreStandIn.reset()
        val manager = ComscoreAnalyticsManager(RuntimeEnvironment.getApplication())
        manager.initialize(Comscore(true, "https://sb.scorecardresearch.com/p?c1=2"), null, null)
        // Session and end calls on a manager that never became ready are expected to leave no
        // trace, as the empty call list shows.
        manager.notifyPlaybackSessionCreated(contentId = "x")
        manager.notifyEnd()
        manager.initialize(Comscore(false, "https://sb.scorecardresearch.com/p?c2=1"), null, null)
        // A fixed real-time wait is used here instead of awaitComscore, because the expected
        // result is an absence of calls, which has no condition to poll for.
        Thread.sleep(200)
        assertEquals(emptyList<String>(), ComscoreStandIn.calls.toList())
        assertFalse(manager.isReady())
    }

    /**
     * The overlay is added to playerView.overlayFrameLayout when the component reports "enabled"
     * and removed on release. A config with a null second field and env "nowhere" ends inactive
     * and reports "disabled".
     */
    @Test
    fun playAnywhereOverlayFollowsItsStatusAndFatalErrors() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val playerView = PlayerView(activity)
        activity.setContentView(playerView)
        val player = ExoPlayer.Builder(activity).build()
        val statuses = mutableListOf<String>()
        val component = PlayAnywhereComponent(activity, FrameLayout(activity), { statuses += it }, {})
        // init alone makes the component active. The status and the overlay child are checked only
        // after onPlayerReady and an idle of the main looper.
        component.init(PlayAnywhere("acc", "proj", "prog", env = null), playerView)
        assertTrue(component.isActive)
        component.onPlayerReady(player)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("enabled"), statuses)
        assertEquals(1, playerView.overlayFrameLayout!!.childCount)
        component.release()
        assertEquals(0, playerView.overlayFrameLayout!!.childCount)

        // The second component shares statuses and playerView, so its failure shows as an appended
        // "disabled" and an overlay child count still at zero.
        val failing = PlayAnywhereComponent(activity, FrameLayout(activity), { statuses += it }, {})
        failing.init(PlayAnywhere("acc", null, "prog", env = "nowhere"), playerView)
        failing.onPlayerReady(player)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(failing.isActive)
        assertEquals(listOf("enabled", "disabled"), statuses)
        assertEquals(0, playerView.overlayFrameLayout!!.childCount)
        player.release()
    }

    /**
     * Volume is an integer percent mapped onto ExoPlayer's 0..1 volume: 40 becomes 0.4f, and 150
     * is clamped to 1f. Unmuting restores the 0.4f that was set before muting.
     */
    @Test
    fun playAnywherePluginAdapterDrivesAndReportsTheExoPlayer() {
        val context = RuntimeEnvironment.getApplication()
        val player = ExoPlayer.Builder(context).build()
        val adapter = PlayAnywherePlayerPluginAdapter(context, null)
        adapter.attach(player)
        // Attaching a new, unprepared ExoPlayer is enough for isPlayerReady, and its state reads
        // PAUSED.
        assertTrue(adapter.isPlayerReady)
        assertEquals(PlayerState.PAUSED, adapter.playerState)
        adapter.setVolume(40)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.4f, player.volume, 0.001f)
        assertEquals(40, adapter.playerVolume)
        adapter.setMute(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(adapter.playerMuted)
        adapter.setMute(false)
        assertEquals(0.4f, player.volume, 0.001f)
        adapter.setVolume(150)
        assertEquals(1f, player.volume, 0.001f)
        adapter.setSpeed(1.5f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1.5f, adapter.playerSpeed)
        adapter.setState(PlayerState.PLAYING)
        // PLAYING is expected to set playWhenReady at once, with no looper idle before the check.
        assertTrue(player.playWhenReady)
        adapter.detach()
        player.release()
    }

    /**
     * The receiver id is APP_ID_DEFAULT until saveIsEurope(context, true) is called, after which
     * the next getCastOptions call returns APP_ID_EU. The options also name the expanded controls
     * and notification activities.
     */
    @Test
    fun castOptionsPickTheReceiverByRegion() {
        val context = RuntimeEnvironment.getApplication()
        val provider = MediastreamCastOptionsProvider()
        assertEquals(MediastreamCastOptionsProvider.APP_ID_DEFAULT, provider.getCastOptions(context).receiverApplicationId)
        MediastreamCastOptionsProvider.saveIsEurope(context, true)
        val options = provider.getCastOptions(context)
        assertEquals(MediastreamCastOptionsProvider.APP_ID_EU, options.receiverApplicationId)
        assertEquals(MediastreamExpandedControlsActivity::class.java.name,
            options.castMediaOptions!!.expandedControllerActivityClassName)
        assertEquals(MediastreamCastNotificationActivity::class.java.name,
            options.castMediaOptions!!.notificationOptions!!.targetActivityClassName)
        assertTrue(provider.getAdditionalSessionProviders(context).isEmpty())
        // MediastreamCastNotificationActivity is expected to be finishing right after setup, so it
        // does not stay on screen.
        assertTrue(Robolectric.buildActivity(MediastreamCastNotificationActivity::class.java).setup().get().isFinishing)
    }
}
