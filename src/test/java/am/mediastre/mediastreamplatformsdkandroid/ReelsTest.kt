/*
 * Plays "vod-1" with isReels on and checks the result: a one-item ViewPager2 appears in the
 * container, the player view is taken out of the container, the page shows the title, the replay
 * button is visible after the end, and the usual callbacks still fire, including onSwipeToItem for
 * the item.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReelsTest {
    @Test
    fun reelContentPlaysInThePagerWithItsCallbacks() = Host("vod-1", configure = { isReels = true }).use { host ->
        host.idleUntilHeard("onEnd")
        val pager = host.container.findViewById<ViewPager2>(R.id.viewPager)!!
        assertEquals(1, pager.adapter!!.itemCount)
        assertNull(host.playerView.parent)
        assertEquals("Demo VOD", pager.findViewById<TextView>(R.id.vertical_title)!!.text.toString())
        assertTrue(host.heard.toString(), host.heard.containsAll(listOf("onNewSourceAdded: vod-1", "onSwipeToItem: vod-1", "onPlay")))
        assertEquals(View.VISIBLE, pager.findViewById<View>(R.id.vertical_replay)!!.visibility)
    }
}
