/*
 * Drives the pages of a vertical pager, each with its own view holder, and shares a small pool of
 * ExoPlayers between them. Binding a page within preloadDistance of currentPosition gets it a
 * player from acquirePlayer: an idle one, a new one while the pool is short, or one taken from a
 * page far enough away. The player is then prepared paused. onPageSelected makes a page current:
 * it pauses the other players, attaches the nearby pages, reports the swipe once per item id,
 * restarts the progress ticker and lets the page play. Each player's listener finds its page by
 * identity when an event arrives and reports play, pause and end only for the current page.
 * currentPosition, activeItemId and replayPosition are shared by all of these and must be shifted
 * or cleared when the queue changes, and release must be called to free the players.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.R
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.DynamicMediaProvider
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

import org.json.JSONObject

import kotlin.math.abs

/**
 * The pages of a vertical ViewPager2, one per [ReelItem] of [mediaProvider], drawn from [itemLayout].
 * It owns a pool of at most [numberOfPlayers] ExoPlayers, bound to the pages within [preloadDistance]
 * of the current one and kept on pages up to [keepInMemory] further; the current page's player plays
 * (when [autoplay]) and reports to [callbacks]. [defaultConfig] stands for items without a config of
 * their own; [ppid] is the publisher-provided id for the ad requests of ad items.
 */
@OptIn(UnstableApi::class)
internal class ViewPagerMediaAdapter(
    private val mediaProvider: DynamicMediaProvider,
    private val defaultConfig: ConfigMain?,
    private val numberOfPlayers: Int,
    private val context: Context,
    private val preloadDistance: Int,
    private val keepInMemory: Int,
    private val callbacks: List<MediastreamPlayerCallback>?,
    private val autoplay: Boolean,
    private val ppid: String?,
    private val onDismiss: () -> Unit,
    @LayoutRes private val itemLayout: Int,
    private val showDismissButton: Boolean,
    private val showLikeButton: Boolean,
    private val showShareButton: Boolean,
) : RecyclerView.Adapter<ViewPagerMediaAdapter.Page>() {

    /**
     * item and player are filled in by binding and attachPlayer; player stays null while the page
     * holds none, for example for a locked item.
     */
    class Page(view: View) : RecyclerView.ViewHolder(view) {
        val playerView: PlayerView = view.findViewById(R.id.vertical_player_view)
        val title: TextView = view.findViewById(R.id.vertical_title)
        val description: TextView = view.findViewById(R.id.vertical_description)
        val like: ImageButton = view.findViewById(R.id.vertical_like)
        val share: ImageButton = view.findViewById(R.id.vertical_share)
        val dismiss: ImageButton = view.findViewById(R.id.vertical_dismiss)
        val replay: ImageButton = view.findViewById(R.id.vertical_replay)
        val lockedCover: View = view.findViewById(R.id.vertical_locked_cover)
        val indicator: ImageView = view.findViewById(R.id.vertical_play_pause_indicator)
        val timeBar: DefaultTimeBar = view.findViewById(R.id.vertical_time_bar)
        val overlay: View = view.findViewById(R.id.vertical_overlay)
        /**
         * One Runnable per page, so showIndicator can cancel the pending hide before posting a new
         * one.
         */
        val hideIndicator = Runnable { indicator.visibility = View.GONE }
        var item: ReelItem? = null
        var player: ExoPlayer? = null
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * players holds every player created until release; idlePlayers holds those currently detached
     * from any page, so an idle player is in both.
     */
    private val players = mutableListOf<ExoPlayer>()
    private val idlePlayers = ArrayDeque<ExoPlayer>()
    /**
     * Pages bound and not yet recycled; their positions are read through bindingAdapterPosition
     * each time, so they follow insertions.
     */
    private val pages = mutableSetOf<Page>()
    private var currentPosition = 0
    /**
     * Id of the item last activated; onPageSelected compares with it so that rebinding the same
     * page does not report the swipe again or restart it.
     */
    private var activeItemId: String? = null
    /**
     * -1 means no page shows the replay button.
     */
    private var replayPosition = -1
    private var pipMode = false
    /**
     * While set, pages leaving the window keep playing instead of being paused.
     */
    private var reparenting = false
    private var onVideoEnd: ((Int) -> Unit)? = null
    private var onError: ((Int) -> Unit)? = null
    private var onSwipeToItem: ((String) -> Unit)? = null

    var timelineColor: Int? = null
        private set

    /**
     * Refreshes only the current page's time bar, every PROGRESS_INTERVAL_MS, and keeps
     * rescheduling itself until release clears the handler; an unknown duration is shown as 0.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            currentPage()?.let { page ->
                page.player?.let {
                    page.timeBar.setDuration(it.duration.takeIf { d -> d != C.TIME_UNSET } ?: 0L)
                    page.timeBar.setPosition(it.currentPosition)
                    page.timeBar.setBufferedPosition(it.bufferedPosition)
                }
            }
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    fun setOnVideoEnd(listener: (position: Int) -> Unit) {
        onVideoEnd = listener
    }

    fun setOnError(listener: (position: Int) -> Unit) {
        onError = listener
    }

    fun setOnSwipeToItem(listener: (itemId: String) -> Unit) {
        onSwipeToItem = listener
    }

    /**
     * Bound pages are repainted here, and pages bound later get the colour through paintTimeBar in
     * onBindViewHolder.
     */
    fun setTimelineColor(color: Int) {
        timelineColor = color
        pages.forEach { paintTimeBar(it) }
    }

    override fun getItemCount(): Int = mediaProvider.itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Page {
        val page = Page(LayoutInflater.from(parent.context).inflate(itemLayout, parent, false))
        // The like state is flipped on the item itself before the callbacks hear the new value, so
        // the icon changes without waiting for the host.
        page.like.setOnClickListener {
            val item = page.item ?: return@setOnClickListener
            item.isLiked = !item.isLiked
            showLike(page, item)
            callbacks?.forEach { it.onVerticalLike(item.id, item.isLiked, item.episodeId) }
        }
        page.share.setOnClickListener { page.item?.let { item -> callbacks?.forEach { it.onVerticalShare(item.id) } } }
        page.dismiss.setOnClickListener { onDismiss() }
        // Clearing replayPosition keeps a later rebind of this page from showing the button again.
        page.replay.setOnClickListener {
            page.replay.visibility = View.GONE
            replayPosition = -1
            page.player?.let { it.seekTo(0); it.play() }
        }
        // Tests playWhenReady rather than isPlaying, so a buffering player counts as playing. Both
        // branches act on the current page's player, not necessarily on the tapped page.
        page.playerView.setOnClickListener {
            if (page.player?.playWhenReady == true) pauseCurrentPlayerWithIndicator() else playCurrentPlayerWithIndicator()
        }
        return page
    }

    override fun onBindViewHolder(page: Page, position: Int) {
        val item = mediaProvider.getReelItem(position) ?: return
        pages += page
        // A holder reused for a different media item returns its old player to the pool; the same
        // media item keeps its prepared player.
        if (page.item?.mediaItem != item.mediaItem) detachPlayer(page)
        page.item = item
        page.title.text = item.title
        page.description.text = item.description ?: ""
        page.lockedCover.visibility = if (item.isLocked) View.VISIBLE else View.GONE
        page.like.visibility = if (showLikeButton) View.VISIBLE else View.GONE
        page.share.visibility = if (showShareButton) View.VISIBLE else View.GONE
        page.dismiss.visibility = if (showDismissButton) View.VISIBLE else View.GONE
        page.replay.visibility = if (position == replayPosition) View.VISIBLE else View.GONE
        page.overlay.visibility = if (pipMode) View.GONE else View.VISIBLE
        showLike(page, item)
        paintTimeBar(page)
        // For example, with preloadDistance 0 only the page at currentPosition is given a player.
        if (abs(position - currentPosition) <= preloadDistance) attachPlayer(page)
        // The current page (the first one of a new feed) is activated once it is bound.
        if (position == currentPosition && item.id != activeItemId) mainHandler.post { onPageSelected(position) }
    }

    override fun onViewRecycled(page: Page) {
        detachPlayer(page)
        pages -= page
    }

    override fun onViewDetachedFromWindow(page: Page) {
        // While the views move to another parent (picture in picture), playback goes on.
        if (!reparenting) page.player?.pause()
    }

    /**
     * Makes [position] the current page: its player plays (when autoplay and not locked) and the
     * others pause. Answers false while that page is not bound yet.
     */
    fun onPageSelected(position: Int, force: Boolean = false): Boolean {
        // Stored before the lookup, so when the page is not bound yet, onBindViewHolder activates
        // it later on reaching this position.
        currentPosition = position
        val page = pages.firstOrNull { it.bindingAdapterPosition == position } ?: return false
        val item = page.item ?: return false
        // force re-runs the selection for the item that is already active.
        if (!force && item.id == activeItemId) return true
        // Compared by identity, so only the selected page's player is left running.
        players.forEach { if (it !== page.player) it.pause() }
        pages.filter { abs(it.bindingAdapterPosition - position) <= preloadDistance }.forEach { attachPlayer(it) }
        if (item.id != activeItemId) {
            activeItemId = item.id
            onSwipeToItem?.invoke(item.id)
        }
        // Removing before posting keeps a single ticker running however often pages are selected.
        mainHandler.removeCallbacks(progressTicker)
        mainHandler.post(progressTicker)
        // attachPlayer gives locked items no player, so a locked page is only reported and never
        // played.
        if (item.isLocked) {
            callbacks?.forEach { it.onLockedEpisode(item.id) }
            return true
        }
        page.player?.playWhenReady = autoplay
        return true
    }

    fun showReplayAt(position: Int) {
        // Stored so that a page bound later at this position also shows the button.
        replayPosition = position
        pages.firstOrNull { it.bindingAdapterPosition == position }?.replay?.visibility = View.VISIBLE
    }

    fun pauseAllPlayers() = players.forEach { it.pause() }

    fun isCurrentPlayerPlaying(): Boolean = currentPage()?.player?.isPlaying == true

    fun isCurrentPlayerPlayWhenReady(): Boolean = currentPage()?.player?.playWhenReady == true

    fun resumeCurrentPlayer() {
        val page = currentPage() ?: return
        // Comparing with false also skips a page with no item.
        if (page.item?.isLocked == false) page.player?.play()
    }

    fun pauseCurrentPlayerWithIndicator(): Boolean {
        val page = currentPage() ?: return false
        val player = page.player ?: return false
        player.pause()
        showIndicator(page, playing = false)
        return true
    }

    fun playCurrentPlayerWithIndicator(): Boolean {
        val page = currentPage()?.takeIf { it.item?.isLocked == false } ?: return false
        val player = page.player ?: return false
        player.play()
        showIndicator(page, playing = true)
        return true
    }

    fun seekCurrentPlayerBy(deltaMs: Long) {
        val player = currentPage()?.player ?: return
        // With an unknown duration the upper bound is Long.MAX_VALUE, so only 0 limits the seek:
        // 3000 ms minus 10000 ms lands at 0.
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, duration))
    }

    fun onPause() = pauseAllPlayers()

    fun onResume() = resumeCurrentPlayer()

    /** In picture in picture only the video shows: the overlays are hidden. */
    fun setPipMode(enabled: Boolean) {
        pipMode = enabled
        pages.forEach { it.overlay.visibility = if (enabled) View.GONE else View.VISIBLE }
    }

    fun setReparenting(enabled: Boolean) {
        reparenting = enabled
    }

    /**
     * Falls back to defaultConfig when no page is current or the current item has no config of its
     * own.
     */
    fun getActiveReelConfig(): ConfigMain? = currentPage()?.item?.config ?: defaultConfig

    fun getActivePlayerView(): View? = currentPage()?.playerView

    fun updateLikeState(id: String, isLiked: Boolean) {
        (0 until mediaProvider.itemCount).mapNotNull { mediaProvider.getReelItem(it) }.filter { it.id == id }.forEach { it.isLiked = isLiked }
        pages.filter { it.item?.id == id }.forEach { page -> page.item?.let { showLike(page, it) } }
    }

    fun notifyNewItemsInserted(startPosition: Int, count: Int) = notifyItemRangeInserted(startPosition, count)

    fun notifyNewItemsPrepended(count: Int) {
        // Prepending shifts every index: with current page 2 and three items prepended the current
        // page becomes 5. activeItemId is kept, so the page is not activated again.
        currentPosition += count
        if (replayPosition >= 0) replayPosition += count
        notifyItemRangeInserted(0, count)
    }

    /** The queue was replaced: no page is current until one is selected. */
    fun notifyQueueReplaced() {
        // Players go back to the idle pool before the rebind, and with currentPosition -1 no bind
        // activates a page on its own.
        pages.forEach { detachPlayer(it) }
        currentPosition = -1
        activeItemId = null
        replayPosition = -1
        notifyDataSetChanged()
    }

    fun notifyQueueContentChanged() {
        // Clearing activeItemId makes the rebind of the current page activate it again and report
        // the swipe.
        activeItemId = null
        notifyDataSetChanged()
    }

    fun release() {
        // Stops the progress ticker and any pending onPageSelected posts.
        mainHandler.removeCallbacksAndMessages(null)
        // Views are cut from their players before the players are released.
        pages.forEach { it.playerView.player = null }
        players.forEach { it.release() }
        players.clear()
        idlePlayers.clear()
        pages.clear()
    }

    private fun currentPage(): Page? = pages.firstOrNull { it.bindingAdapterPosition == currentPosition }

    private fun attachPlayer(page: Page) {
        val item = page.item ?: return
        // A page that already holds a player keeps it and its buffered media.
        if (item.isLocked || page.player != null) return
        val player = acquirePlayer(page) ?: return
        page.player = player
        player.setMediaItem(item.mediaItem)
        // Prepared paused so that neighbours only buffer; onPageSelected decides which one plays.
        player.playWhenReady = false
        player.prepare()
        page.playerView.player = player
    }

    private fun detachPlayer(page: Page) {
        val player = page.player ?: return
        page.player = null
        page.playerView.player = null
        // Stopping and clearing leaves the player empty for the next page's setMediaItem; it joins
        // the back of the idle queue, and acquirePlayer takes from the front.
        player.stop()
        player.clearMediaItems()
        idlePlayers.addLast(player)
    }

    /** A free player, a new one while the pool is not full, or the one of the page furthest away. */
    private fun acquirePlayer(forPage: Page): ExoPlayer? {
        idlePlayers.removeFirstOrNull()?.let { return it }
        if (players.size < numberOfPlayers) return newPlayer()
        // Only a page beyond preloadDistance + keepInMemory gives up its player: with current page
        // 5, preloadDistance 1 and keepInMemory 1, a page at 8 (distance 3) does, a page at 7
        // (distance 2) does not, and the new page then stays without a player.
        val furthest = pages.filter { it !== forPage && it.player != null }
            .maxByOrNull { abs(it.bindingAdapterPosition - currentPosition) }
            ?.takeIf { abs(it.bindingAdapterPosition - currentPosition) > preloadDistance + keepInMemory }
            ?: return null
        detachPlayer(furthest)
        // The idle queue was empty, so this returns the player detachPlayer just queued.
        return idlePlayers.removeFirstOrNull()
    }

    private fun newPlayer(): ExoPlayer {
        val player = ExoPlayer.Builder(context).build()
        player.addListener(object : Player.Listener {
            // Looked up by identity each time, so events from a detached player, which has no
            // page, are ignored by all three handlers.
            private fun page() = pages.firstOrNull { it.player === player }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (page()?.bindingAdapterPosition != currentPosition) return
                callbacks?.forEach { if (isPlaying) it.onPlay() else it.onPause() }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val position = page()?.bindingAdapterPosition ?: return
                // Only the end of the current page is reported to the callbacks and onVideoEnd.
                if (playbackState != Player.STATE_ENDED || position != currentPosition) return
                callbacks?.forEach { it.onEnd() }
                onVideoEnd?.invoke(position)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors are reported for any bound page, not just the current one.
                val position = page()?.bindingAdapterPosition ?: return
                val details = JSONObject().put("code", error.errorCodeName).put("message", error.message)
                callbacks?.forEach { it.onPlaybackErrors(details) }
                onError?.invoke(position)
            }
        })
        players += player
        return player
    }

    private fun showLike(page: Page, item: ReelItem) {
        page.like.setImageResource(if (item.isLiked) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    private fun paintTimeBar(page: Page) {
        timelineColor?.let {
            page.timeBar.setPlayedColor(it)
            page.timeBar.setScrubberColor(it)
        }
    }

    private fun showIndicator(page: Page, playing: Boolean) {
        // The icon shows the new state: play after resuming, pause after pausing.
        page.indicator.setImageResource(if (playing) androidx.media3.ui.R.drawable.exo_icon_play else androidx.media3.ui.R.drawable.exo_icon_pause)
        page.indicator.visibility = View.VISIBLE
        page.indicator.removeCallbacks(page.hideIndicator)
        page.indicator.postDelayed(page.hideIndicator, INDICATOR_MS)
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 500L
        const val INDICATOR_MS = 600L
    }
}
