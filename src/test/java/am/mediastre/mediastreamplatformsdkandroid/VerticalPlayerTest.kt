/*
 * Plays playlist "pl-1" as a vertical feed through Host and checks paging, further pages loaded
 * forward and backward, refresh, and the page buttons. The helpers read items through the
 * handler's private mediaProvider by reflection. swipeTo sets the ViewPager2 page directly and
 * waits for the matching onSwipeToItem, so each swipe is confirmed before the next step.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.CustomPlaylistOrigin
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import android.content.pm.ActivityInfo
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.DynamicMediaProvider
import am.mediastre.mediastreamplatformsdkandroid.vertical.VerticalPlayerHandler
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerticalPlayerTest {
    /**
     * Builds a Host whose customPlaylistOrigin starts at startFrom, or at the playlist's first
     * item when startFrom is null, with the like and share buttons shown.
     */
    private fun vertical(startFrom: String? = null) = Host("pl-1", configure = {
        customPlaylistOrigin = CustomPlaylistOrigin("pl-1", startFrom)
        showVerticalLikeButton = true
        showVerticalShareButton = true
    })

    private val Host.pager get() = container.findViewById<ViewPager2>(R.id.viewPager)!!
    private val Host.adapter get() = player.verticalHandler!!.adapter!!
    private val Host.count get() = player.verticalHandler?.adapter?.itemCount ?: 0
    /**
     * Reads the field by its name, so renaming mediaProvider in VerticalPlayerHandler breaks these
     * tests only at run time.
     */
    private fun Host.reel(index: Int): ReelItem = VerticalPlayerHandler::class.java.getDeclaredField("mediaProvider")
        .apply { isAccessible = true }.get(player.verticalHandler).let { (it as DynamicMediaProvider).getReelItem(index)!! }
    private fun Host.ids() = (0 until count).map { reel(it).id }
    private fun Host.swipeTo(index: Int) {
        // Passing false turns off the smooth scroll, so the page changes at once.
        pager.setCurrentItem(index, false)
        idleUntil { heard.any { it == "onSwipeToItem: ${reel(index).id}" } }
    }
    private fun Host.swipes() = heard.filter { it.isEvent("onSwipeToItem") }.map { it.substringAfter(": ") }

    @Test
    fun pagesForwardThroughThePlaylistToItsEnd() = vertical().use { host ->
        host.idleUntil { host.heard.contains("onPlay") && host.count == 4 }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        assertEquals(listOf("ep-1"), host.swipes())
        host.swipeTo(1)
        host.swipeTo(2)
        host.idleUntil { host.count == 6 }
        host.swipeTo(3)
        assertTrue("onLockedEpisode: ep-4" in host.heard)
        assertFalse(host.adapter.isCurrentPlayerPlayWhenReady())
        host.swipeTo(5)
        host.swipeTo(4)
        host.swipeTo(5)
        assertEquals(listOf("ep-1", "ep-2", "ep-3", "ep-4", "ep-6", "ep-5", "ep-6"), host.swipes())
        assertEquals(1, host.heard.count { it == "onEndReached" })
    }

    @Test
    fun startFromMediaIdOpensThereAndEarlierItemsComeBackwards() = vertical(startFrom = "ep-5").use { host ->
        host.idleUntil { host.swipes().isNotEmpty() }
        assertEquals(listOf("ep-3", "ep-4", "ep-5", "ep-6"), host.ids())
        assertEquals(2, host.pager.currentItem)
        assertEquals("ep-5", host.swipes().first())
        host.swipeTo(1)
        host.idleUntil { host.count == 6 }
        host.idleUntil { host.pager.currentItem == 3 }
        assertEquals(listOf("ep-1", "ep-2", "ep-3", "ep-4", "ep-5", "ep-6"), host.ids())
    }

    @Test
    fun refreshReplacesTheItemsFromAnId() = vertical().use { host ->
        host.idleUntil { host.count == 4 }
        host.player.verticalHandler!!.refreshFrom("ep-2")
        host.idleUntil { host.count == 3 }
        assertEquals(listOf("ep-1", "ep-2", "ep-3"), host.ids())
    }

    @Test
    fun likeShareAndPipReachTheCurrentPage() = vertical().use { host ->
        host.idleUntil { host.heard.contains("onPlay") }
        val page = host.adapter.getActivePlayerView()!!.parent as View
        page.findViewById<View>(R.id.vertical_like)!!.performClick()
        page.findViewById<View>(R.id.vertical_share)!!.performClick()
        assertTrue(host.heard.toString(), "onVerticalLike: ep-1 true" in host.heard && "onVerticalShare: ep-1" in host.heard)
        assertTrue(host.reel(0).isLiked)
        host.player.verticalHandler!!.updateVerticalLike("ep-1", false)
        assertFalse(host.reel(0).isLiked)
        host.player.verticalHandler!!.setPipUiMode(true)
        assertEquals(View.GONE, page.findViewById<View>(R.id.vertical_overlay)!!.visibility)
        assertEquals("Episode 1", host.player.verticalHandler!!.activeReelConfig?.title)
    }
}
