/*
 * Tests plain helpers without the player: the live-edge catch-up decision and its drift check, the
 * ad mute parameter added to ad URLs, Util lookups, logo position parsing and the safe top margin,
 * Gson reading of a vertical playlist page, and the queue operations of DynamicMediaProvider. Each
 * helper is called directly with literal inputs, and its result is compared with a fixed value.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.Logo
import am.mediastre.mediastreamplatformsdkandroid.model.config.LogoPosition
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.DynamicMediaProvider
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import am.mediastre.mediastreamplatformsdkandroid.utils.AdMuteParam
import am.mediastre.mediastreamplatformsdkandroid.utils.LiveEdgeCatchUp
import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import am.mediastre.mediastreamplatformsdkandroid.vertical.computeSafeTopMarginPx
import am.mediastre.mediastreamplatformsdkandroid.vertical.models.VerticalPlaylistResponse
import androidx.media3.common.MediaItem
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plain rules the player's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Wraps LiveEdgeCatchUp.evaluate with defaults that make content eligible: live video with an
     * ad break, behind the edge, not done, and no ad playing. The fourth argument is false in
     * every case.
     */
    private fun decide(
        live: Boolean = true, audio: Boolean = false, dvrConfigured: Boolean = false, dai: Boolean = false,
        adBreak: Boolean = true, behind: Boolean = true, done: Boolean = false, adNow: Boolean = false,
    ) = LiveEdgeCatchUp.evaluate(live, audio, dvrConfigured, false, dai, adBreak, behind, done, adNow).reason

    @Test
    fun liveEdgeCatchUpChecksInOrder() {
        assertEquals(LiveEdgeCatchUp.REASON_ELIGIBLE, decide())
        assertEquals(LiveEdgeCatchUp.REASON_NOT_LIVE, decide(live = false, audio = true))
        // isDvrConfigured is true for a non-null third argument such as "x", even with false and 0
        // as the first two arguments, and false when the third and fourth are both null.
        assertEquals(LiveEdgeCatchUp.REASON_DVR, decide(dvrConfigured = LiveEdgeCatchUp.isDvrConfigured(false, 0, "x", null)))
        assertEquals(LiveEdgeCatchUp.REASON_DAI, decide(dai = true))
        assertEquals(LiveEdgeCatchUp.REASON_NOT_BEHIND, decide(behind = false, done = true))
        assertEquals(LiveEdgeCatchUp.REASON_AD_IN_PROGRESS, decide(adNow = true))
        assertFalse(LiveEdgeCatchUp.isDvrConfigured(false, 0, null, null))
        // No uncover for an ad while not catching up, even with an ad playing now.
        assertFalse(LiveEdgeCatchUp.shouldUncoverForAd(isCatchingUp = false, isPlayingAdNow = true))
    }

    @Test
    fun behindLiveEdgeHasADriftMargin() {
        assertFalse(LiveEdgeCatchUp.isBehindLiveEdge(1_000, 30_000, 20_000))
        assertTrue(LiveEdgeCatchUp.isBehindLiveEdge(1_000, 30_001, 20_000))
        assertTrue(LiveEdgeCatchUp.isBehindLiveEdge(-1, LiveEdgeCatchUp.C_TIME_UNSET, 20_000))
        assertFalse(LiveEdgeCatchUp.isBehindLiveEdge(1_000, LiveEdgeCatchUp.C_TIME_UNSET, 20_000))
    }

    @Test
    fun adMuteParamIsAddedOnceUnderTheHostsName() {
        assertEquals("https://pubads.g.doubleclick.net/gampad/ads?iu=1&vpmute=1",
            AdMuteParam.appendTo("https://pubads.g.doubleclick.net/gampad/ads?iu=1", true))
        assertEquals("https://ads.example/vast?custom.vpmute=0", AdMuteParam.appendTo("https://ads.example/vast", false))
        assertEquals("https://ads.example/v?u=doubleclick.net&custom.vpmute=1",
            AdMuteParam.appendTo("https://ads.example/v?u=doubleclick.net", true))
        assertEquals("https://a.example/v?cust=vpmute%3D1", AdMuteParam.appendTo("https://a.example/v?cust=vpmute%3D1", false))
        assertEquals("https://a.example/v?x=1&custom.vpmute=1", AdMuteParam.appendTo("https://a.example/v?x=1&", true))
        assertEquals(" ", AdMuteParam.appendTo(" ", true))
    }

    @Test
    fun utilLookups() {
        assertEquals(Util.AdTagParameter.PPID, Util.AdTagParameter.fromKey("ppid"))
        assertNull(Util.AdTagParameter.fromKey("PPID"))
        assertEquals(0, Util.getDefaultBufferSize(-2))
        assertThrows(IllegalArgumentException::class.java) { Util.getDefaultBufferSize(4) }
        assertTrue(Util.APPLICATION_M3U8_APPLE in Util.AD_MEDIA_MIME_TYPES)
    }

    @Test
    fun logoPositionAndSafeMargin() {
        // positionEnum ignores case and hyphens as written ("Top-Left", "control-bar") and is null
        // when there is no position. computeSafeTopMarginPx gives 40 for (24, 40, 16) and falls
        // back to 16 when the first two are 0.
        assertEquals(LogoPosition.TOP_LEFT, Logo(position = "Top-Left").positionEnum)
        assertEquals(LogoPosition.CONTROL_BAR, Logo(position = "control-bar").positionEnum)
        assertNull(Logo().positionEnum)
        assertEquals(40, computeSafeTopMarginPx(24, 40, 16))
        assertEquals(16, computeSafeTopMarginPx(0, 0, 16))
    }

    @Test
    fun verticalPlaylistJsonReadsWithGson() {
        val page = Gson().fromJson(
            """{"total":7,"startIndex":2,"medias":[{"_id":"a","title":"A","isLiked":true},{"_id":"b","title":"B","order":3}]}""",
            VerticalPlaylistResponse::class.java)
        assertEquals(7, page.total)
        assertNull(page.hasPrevious)
        assertEquals(listOf("a", "b"), page.medias.map { it.id })
        assertTrue(page.medias[0].isLiked)
        assertFalse(page.medias[1].isLocked)
        assertEquals(3, page.medias[1].order)
    }

    /**
     * A minimal ReelItem with an empty thumbnail and URL; only id and isAd matter to the provider
     * checks below.
     */
    private fun reel(id: String, ad: Boolean = false) =
        ReelItem(id = id, title = id, thumbnail = "", videoUrl = "", mediaItem = MediaItem.EMPTY, isAd = ad)

    @Test
    fun dynamicMediaProviderKeepsTheFlatQueue() {
        val provider = DynamicMediaProvider()
        assertEquals(0 to 2, provider.addItems(listOf(reel("a"), reel("b"))))
        assertEquals(2 to 1, provider.addItems(listOf(reel("ad", ad = true))))
        assertEquals("b", provider.lastItemId)
        assertEquals(1, provider.prependItems(listOf(reel("z"))))
        assertEquals(0, provider.prependItems(emptyList()))
        assertEquals("z", provider.firstItemId)
        assertEquals(2, provider.getItemPositionById("b"))
        assertEquals(3, provider.nonAdItemCount)
        assertEquals(2, provider.replaceItemsFrom(2, listOf(reel("c"))))
        assertEquals(listOf("z", "a", "c"), (0 until provider.itemCount).map { provider.getReelItem(it)?.id })
        assertFalse(provider.removeItemAt(3))
        assertNull(provider[5])
    }
}
