/*
 * Builds a one-page vertical feed from the player's current media. activate first tears down any
 * earlier feed, then wraps the player's MediaItem and the configuration into one ReelItem in the
 * DynamicMediaProvider. It inflates the pager layout and gives the pager a ViewPagerMediaAdapter
 * with one player and no preloading, then puts the pager in place of the container's views. The
 * adapter's end and error hooks show the replay button on the page, and swipes are passed to the
 * host callbacks. release frees the adapter's ExoPlayers and empties the provider, so it has to
 * run before the handler is dropped.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.R
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager.ViewPagerMediaAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.media3.common.MediaItem
import androidx.viewpager2.widget.ViewPager2

/**
 * Shows the player's loaded media as a reel: one page of a vertical ViewPager2, played by a
 * ViewPagerMediaAdapter as the vertical feed plays its items.
 */
class ReelsHandler(
    private val context: Context,
    private val parentPlayer: MediastreamPlayer,
) {
    private val mediaProvider = DynamicMediaProvider()
    private var adapter: ViewPagerMediaAdapter? = null
    private var pagerRoot: View? = null

    fun activate(
        config: ConfigMain,
        container: FrameLayout,
        msConfig: MediastreamPlayerConfig?,
        callbacks: List<MediastreamPlayerCallback>?,
    ) {
        // Releasing first means a second activate replaces the earlier pager and its players
        // rather than leaving them attached alongside the new one.
        release()
        val playerConfig = msConfig ?: MediastreamPlayerConfig()
        // When no MediaItem can be built this falls back to MediaItem.EMPTY, whose
        // localConfiguration is null, so the ReelItem's videoUrl below comes out empty.
        val mediaItem = parentPlayer.CreateMediaItem(playerConfig, parentPlayer.mediaInfoConfig) ?: MediaItem.EMPTY
        mediaProvider.addItem(
            ReelItem(
                id = playerConfig.id ?: "",
                title = config.title ?: "",
                thumbnail = config.preview?.jpg ?: "",
                videoUrl = mediaItem.localConfiguration?.uri?.toString() ?: "",
                mediaItem = mediaItem,
                config = config,
                msConfig = msConfig,
            )
        )
        val root = LayoutInflater.from(context).inflate(R.layout.reelsv2_view_pager, container, false)
        val pager = root.findViewById<ViewPager2>(R.id.viewPager)
        pager.orientation = ViewPager2.ORIENTATION_VERTICAL
        // numberOfPlayers 1, preloadDistance 0 and keepInMemory 0: only the current page is given
        // a player, which is all a single-item feed needs.
        val reelsAdapter = ViewPagerMediaAdapter(
            mediaProvider, config, 1, context, 0, 0, callbacks, playerConfig.autoplay, parentPlayer.getPPID(),
            { parentPlayer.dismissButton() }, R.layout.vertical_media_item, playerConfig.showDismissButton,
            playerConfig.showVerticalLikeButton, playerConfig.showVerticalShareButton,
        )
        reelsAdapter.setOnVideoEnd { reelsAdapter.showReplayAt(it) }
        // Unlike the end hook, the error hook is posted to the pager's queue, so the replay button
        // is shown after the player's error listener has returned.
        reelsAdapter.setOnError { position -> pager.post { reelsAdapter.showReplayAt(position) } }
        reelsAdapter.setOnSwipeToItem { id -> callbacks?.forEach { it.onSwipeToItem(id) } }
        pager.adapter = reelsAdapter
        // Removing every child also takes the ordinary player view out of the container while the
        // reel is shown.
        container.removeAllViews()
        container.addView(root)
        adapter = reelsAdapter
        pagerRoot = root
    }

    /**
     * Each step tolerates having nothing active, so release may run before any activate or twice
     * in a row.
     */
    fun release() {
        adapter?.release()
        adapter = null
        (pagerRoot?.parent as? FrameLayout)?.removeView(pagerRoot)
        pagerRoot = null
        mediaProvider.clear()
    }
}
