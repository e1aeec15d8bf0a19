package am.mediastre.mediastreamplatformsdkandroid.vertical

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.R
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.DynamicMediaProvider
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager.ViewPagerMediaAdapter

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.OptIn
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.util.UnstableApi
import androidx.viewpager2.widget.ViewPager2

/**
 * Manages the YouTube Shorts-style vertical swipe UI for VERTICAL playlist type.
 * Embeds a vertical ViewPager2 directly inside the player container.
 */
@OptIn(UnstableApi::class)
class VerticalPlayerHandler(
    private val context: Context,
    private val parentPlayer: MediastreamPlayer
) : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "VerticalPlayerHandler"
        private const val PRELOAD_DISTANCE = 2
        private const val KEEP_IN_MEMORY = 2
        /**
         * 2 * 2 + 2 = 6 players in the pool: PRELOAD_DISTANCE counted on both sides, plus
         * KEEP_IN_MEMORY.
         */
        private const val NUMBER_OF_PLAYERS = PRELOAD_DISTANCE * 2 + KEEP_IN_MEMORY
        private const val BUSY_RETRY_DELAY_MS = 150L
    }

    private var viewPager: ViewPager2? = null

    /**
     * Root of the inflated `R.layout.reelsv2_view_pager` layout that wraps
     * the ViewPager2. The loading overlay is added as a sibling of this root
     * inside the container, never as a child of it. See [getPipContentView].
     */
    private var pagerRoot: View? = null

    /**
     * Loading overlay shown on top of the pager between [activate] and the
     * first fetch reply; removed by [hideLoadingOverlay].
     */
    private var loadingOverlay: View? = null

    // Owns the player pool and the player instances.
    internal var adapter: ViewPagerMediaAdapter? = null
    private val mediaProvider = DynamicMediaProvider()
    private var contentManager: VerticalContentManager? = null

    private var callbacks: List<MediastreamPlayerCallback>? = null
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Auto-play posted 100ms after a swipe settles on a new page. Cancelled
     * when a new drag starts or playback is paused.
     */
    internal var pendingAutoPlayRunnable: Runnable? = null
    /**
     * Pending retry of [activateOnceBound] while the target page is not yet
     * bound.
     */
    private var pendingActivateRunnable: Runnable? = null
    /**
     * Pending retry task when a forward fetch is requested while another
     * forward fetch is already in flight. Without it, the near-end fetch
     * would be dropped.
     */
    private var pendingForwardRetryRunnable: Runnable? = null
    /**
     * Same idea as [pendingForwardRetryRunnable], but for the backward
     * (top-of-list) prepend fetch.
     */
    private var pendingBackwardRetryRunnable: Runnable? = null
    /**
     * Tracks the pending auto-skip to the next video when an item reports
     * an error, so the user doesn't have to swipe manually.
     */
    private var pendingErrorSwipeRunnable: Runnable? = null
    /**
     * Pending snap-to task after a refresh patch. Cancelled on re-call and
     * on [releaseCurrentSession] so a late refresh can't scroll the
     * ViewPager2 of a torn-down session.
     */
    private var pendingRefreshScrollRunnable: Runnable? = null

    /**
     * Once true, onEndReached is not sent again until a window load or a new session resets this
     * flag.
     */
    @Volatile
    private var isEndReached = false
    private var lastNotifiedPosition = -1

    /**
     * True while the handler is in PiP. Set through [setPipUiMode] and
     * cleared by [release]. While set, [onPause]/[pausePlayback] are no-ops.
     */
    @Volatile
    private var isInPipMode = false

    /**
     * Vertical is portrait-only, so [activate] forces portrait on the host
     * activity and remembers the orientation it had before; [release]
     * restores it.
     */
    private var savedActivityOrientation: Int? = null
    private var hostActivity: Activity? = null

    /**
     * Called when the active reel auto-advances to the next page while the
     * handler is in PiP.
     */
    var onPipPlaybackStateChanged: (() -> Unit)? = null

    /**
     * Builds the vertical pager inside [containerView] and starts loading
     * content from the config's custom playlist origin.
     */
    fun activate(
        containerView: ViewGroup,
        msConfig: MediastreamPlayerConfig?,
        playerCallbacks: List<MediastreamPlayerCallback>?,
    ) {
        try {
            val config = msConfig
            val origin = config?.customPlaylistOrigin

            if (config == null || origin == null) {
                Log.e(TAG, "activate called without customPlaylistOrigin")
                return
            }

            // The vertical path builds MediaItems without a DRM configuration.
            // Report it to the callbacks but keep going.
            if (config.drmData != null) {
                val msg = "VERTICAL does not support DRM: drmData is set but the " +
                    "vertical playback path builds MediaItems without a DRM " +
                    "configuration. Protected episodes will fail to decrypt. Use a " +
                    "non-DRM playlist for VERTICAL."
                Log.e(TAG, msg)
                playerCallbacks?.forEach { it?.onError(msg) }
            }

            // This tears down any previous session first: its pending runnables, player pool and
            // content manager. mediaProvider is a single instance reused across sessions, so it is
            // emptied here and indices restart at 0.
            releaseCurrentSession()

            val activity = containerView.context as? Activity
            hostActivity = activity
            // Remember the host's pre-vertical orientation only once, so a
            // repeat activate doesn't overwrite it with the forced portrait.
            if (savedActivityOrientation == null) {
                savedActivityOrientation = activity?.requestedOrientation
            }
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            // The handler's own context is preferred as lifecycle owner; the container's context
            // is the fallback. If neither is a LifecycleOwner, pause and resume only happen
            // through the public methods.
            if (context is LifecycleOwner) {
                lifecycleOwner = context
                context.lifecycle.addObserver(this)
            } else if (containerView.context is LifecycleOwner) {
                lifecycleOwner = containerView.context as LifecycleOwner
                lifecycleOwner?.lifecycle?.addObserver(this)
            }

            callbacks = playerCallbacks

            // Each forward page asks for PRELOAD_DISTANCE (2) items.
            contentManager = VerticalContentManager(
                context = context,
                playerId = config.playerId ?: "",
                hostedBaseUrl = parentPlayer.EMBED_HOST,
                mediaProvider = mediaProvider,
                customPlaylistOrigin = origin,
                originalConfig = config,
                pageSize = PRELOAD_DISTANCE,
            )

            // Inflate the pager layout. Its root is what [getPipContentView]
            // returns; the loading overlay is added beside it in the container.
            val pagerRoot = LayoutInflater.from(context).inflate(
                R.layout.reelsv2_view_pager,
                containerView,
                false,
            )
            val vp = pagerRoot.findViewById<ViewPager2>(R.id.viewPager)
            vp.orientation = ViewPager2.ORIENTATION_VERTICAL
            // ViewPager2 keeps PRELOAD_DISTANCE pages bound on each side of the current one.
            vp.offscreenPageLimit = PRELOAD_DISTANCE

            adapter = ViewPagerMediaAdapter(
                mediaProvider,
                null,
                NUMBER_OF_PLAYERS,
                context,
                PRELOAD_DISTANCE,
                KEEP_IN_MEMORY,
                callbacks,
                config.autoplay,
                parentPlayer.getPPID(),
                // Dismiss button action.
                { parentPlayer.dismissButton() },
                R.layout.vertical_media_item,
                true,
                config.showVerticalLikeButton,
                config.showVerticalShareButton,
            )

            // When the current item ends: advance if possible; otherwise, if
            // no more content is available, show the replay option.
            adapter?.setOnVideoEnd { endedPosition ->
                if (vp.currentItem != endedPosition) return@setOnVideoEnd
                val nextPos = endedPosition + 1
                if (nextPos < mediaProvider.itemCount) {
                    vp.setCurrentItem(nextPos, true)
                    // Let the host update its PiP window for the new reel.
                    if (isInPipMode) onPipPlaybackStateChanged?.invoke()
                } else if (!(contentManager?.hasMoreContent ?: false)) {
                    adapter?.showReplayAt(endedPosition)
                }
            }

            // When a video errors out, skip to the next item after a short
            // delay so the user doesn't need to swipe manually.
            adapter?.setOnError { erroredPosition ->
                pendingErrorSwipeRunnable?.let { vp.removeCallbacks(it) }
                val runnable = Runnable {
                    pendingErrorSwipeRunnable = null
                    // User may have swiped away during the delay
                    if (vp.currentItem != erroredPosition) return@Runnable
                    val nextPos = erroredPosition + 1
                    if (nextPos < mediaProvider.itemCount) {
                        // Pause all players before swiping so the next video
                        // doesn't overlap with the errored one
                        adapter?.pauseAllPlayers()
                        Log.w(TAG, "Auto-swiping from $erroredPosition to $nextPos due to error")
                        vp.setCurrentItem(nextPos, true)
                    }
                }
                pendingErrorSwipeRunnable = runnable
                // The previous pending skip was removed above, so only one auto-skip is ever
                // queued. It fires 300ms after the latest error.
                vp.postDelayed(runnable, 300)
            }

            // Notify listeners whenever the user scrolls to a new page, then
            // run the pagination triggers.
            adapter?.setOnSwipeToItem { item ->
                callbacks?.forEach { it?.onSwipeToItem(item) }
                // Both pagination triggers run on every page change. Each one returns early when
                // its end of the queue has enough items.
                triggerFetchIfNeeded(vp)
                triggerBackwardFetchIfNeeded(vp)
            }

            vp.adapter = adapter

            // -----------------------------------------------------------
            // Pause-then-play transition
            // -----------------------------------------------------------
            // On drag start: cancel any pending auto-play and remember
            // whether the current reel was playing.
            // On return to idle: if the pager snapped back to the same page,
            // resume it when it was playing; if it landed on a new page,
            // pause everything, select the new page and resume it after
            // 100ms.
            var lastScrollState = ViewPager2.SCROLL_STATE_IDLE
            // This state is local to this session's callback, so a new activate starts from idle
            // with fresh values.
            var lastPosition = vp.currentItem
            var wasPlayingBeforeDrag = false
            var isDragging = false

            vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Page changes during a drag are handled once the scroll
                    // returns to idle.
                    if (!isDragging) {
                        lastPosition = position
                        adapter?.onPageSelected(position)
                    }
                }
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    // A drag is only recorded when it starts from idle. A drag that interrupts a
                    // settle keeps the earlier lastPosition and wasPlayingBeforeDrag.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING &&
                        lastScrollState == ViewPager2.SCROLL_STATE_IDLE
                    ) {
                        isDragging = true
                        pendingAutoPlayRunnable?.let {
                            vp.removeCallbacks(it)
                            pendingAutoPlayRunnable = null
                        }
                        wasPlayingBeforeDrag = adapter?.isCurrentPlayerPlaying() == true
                    }
                    if (state == ViewPager2.SCROLL_STATE_IDLE &&
                        lastScrollState != ViewPager2.SCROLL_STATE_IDLE
                    ) {
                        isDragging = false
                        val currentPosition = vp.currentItem
                        // The pager snapped back to the same page. A reel that was paused before
                        // the drag stays paused.
                        if (currentPosition == lastPosition && wasPlayingBeforeDrag) {
                            adapter?.resumeCurrentPlayer()
                        } else if (currentPosition != lastPosition) {
                            // Everything is paused before the new page is selected, so the old
                            // reel can't keep playing under the new one. The new reel resumes
                            // 100ms later unless another drag or a pause cancels it.
                            adapter?.pauseAllPlayers()
                            lastPosition = currentPosition
                            adapter?.onPageSelected(currentPosition)
                            pendingAutoPlayRunnable?.let { vp.removeCallbacks(it) }
                            val runnable = Runnable {
                                adapter?.resumeCurrentPlayer()
                                pendingAutoPlayRunnable = null
                            }
                            pendingAutoPlayRunnable = runnable
                            vp.postDelayed(runnable, 100)
                        }
                        wasPlayingBeforeDrag = false
                    }
                    lastScrollState = state
                }
            })

            // The overlay is added after the pager root, so it is drawn on top of it until
            // hideLoadingOverlay removes it.
            containerView.removeAllViews()
            // Add the pager root, then the loading overlay on top of it until
            // the first fetch replies.
            containerView.addView(pagerRoot)
            this.viewPager = vp
            this.pagerRoot = pagerRoot
            this.loadingOverlay = LayoutInflater.from(context).inflate(
                R.layout.vertical_loading_overlay,
                containerView,
                false,
            )
            containerView.addView(loadingOverlay)

            val startFromMediaId = origin.startFromMediaId
            if (startFromMediaId != null) {
                fetchWindowContent(startFromMediaId)
            } else {
                fetchContent(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error activating VerticalPlayerHandler", e)
        }
    }

    /**
     * Removes the loading overlay from its container. Called on every fetch
     * reply, including empty ones. Idempotent.
     */
    private fun hideLoadingOverlay() {
        val overlay = loadingOverlay
        (overlay?.parent as? ViewGroup)?.removeView(overlay)
        loadingOverlay = null
    }

    private fun fetchContent(lastItemId: String?) {
        val cm = contentManager ?: return
        cm.fetchNextBatch(lastItemId, PRELOAD_DISTANCE) { prevSize, newItemsCount ->
            hideLoadingOverlay()
            if (newItemsCount > 0) {
                // The timeline color is taken once, from the first item. runCatching drops hex
                // strings that Color.parseColor rejects, and the default color stays.
                if (adapter?.timelineColor == null) {
                    mediaProvider.getReelItem(0)?.config?.player?.base_color?.let { hex ->
                        if (hex.isNotEmpty()) {
                            runCatching { Color.parseColor(hex) }.getOrNull()
                                ?.let { adapter?.setTimelineColor(it) }
                        }
                    }
                }
                adapter?.notifyNewItemsInserted(prevSize, newItemsCount)
            } else {
                val current = viewPager?.currentItem ?: 0
                val total = mediaProvider.itemCount
                // The end is only reported when the queue is empty or the user is already on its
                // last item. An empty reply while reels are still ahead stays silent until
                // triggerFetchIfNeeded sees the user reach the end.
                if (!isEndReached && (total == 0 || current >= total - 1)) {
                    isEndReached = true
                    callbacks?.forEach { it?.onEndReached() }
                }
            }
        }
    }

    /**
     * Loads a window of items around [startFromMediaId], replaces the adapter
     * queue and moves the pager to that item.
     */
    private fun fetchWindowContent(startFromMediaId: String) {
        val cm = contentManager ?: return
        cm.fetchWindowBatch(startFromMediaId) { startIdx, newItemsCount ->
            hideLoadingOverlay()
            if (newItemsCount <= 0) {
                isEndReached = true
                callbacks?.forEach { it?.onEndReached() }
                return@fetchWindowBatch
            }
            // Prefer the item's actual position over `startIdx`.
            val targetIdx = (mediaProvider.getItemPositionById(startFromMediaId) ?: startIdx)
                .coerceIn(0, (mediaProvider.itemCount - 1).coerceAtLeast(0))
            if (adapter?.timelineColor == null) {
                mediaProvider.getReelItem(targetIdx)?.config?.player?.base_color?.let { hex ->
                    if (hex.isNotEmpty()) {
                        runCatching { Color.parseColor(hex) }.getOrNull()
                            ?.let { adapter?.setTimelineColor(it) }
                    }
                }
            }
            adapter?.notifyQueueReplaced()
            // The queue was replaced, so an end reported for the old queue no longer applies.
            isEndReached = false

            val vp = viewPager ?: return@fetchWindowBatch
            vp.setCurrentItem(targetIdx, false)
            // The new views may not be bound yet; retry activation until
            // they are.
            activateOnceBound(vp, targetIdx)
            // A window may hold few items past the target, so the forward top-up check runs right
            // away.
            triggerFetchIfNeeded(vp)
        }
    }

    /**
     * The pager is retried every 50ms, up to 10 more times (about 500ms), until the adapter
     * activates the bound page. Retrying stops early if the user leaves the page.
     */
    private fun activateOnceBound(vp: ViewPager2, targetIdx: Int, attemptsLeft: Int = 10) {
        // Bail if the user has already moved to a different page.
        if (vp.currentItem != targetIdx) return

        val activated = adapter?.onPageSelected(targetIdx, true) ?: false
        if (!activated && attemptsLeft > 0) {
            val runnable = Runnable { activateOnceBound(vp, targetIdx, attemptsLeft - 1) }
            pendingActivateRunnable = runnable
            vp.postDelayed(runnable, 50)
        } else {
            pendingActivateRunnable = null
        }
    }

    /**
     * Top-of-list sibling of [triggerFetchIfNeeded]. Fires when the user is
     * on items near index 0 and previous content is available. Keeps
     * calling itself via [pendingBackwardRetryRunnable] while the previous
     * prepend is still in-flight, so rapid backward swipes don't get
     * silently dropped.
     */
    private fun triggerBackwardFetchIfNeeded(vp: ViewPager2) {
        val cm = contentManager ?: return
        if (!cm.hasPreviousContent) return
        val currentIdx = vp.currentItem
        // Backward fetches only run on the first KEEP_IN_MEMORY pages, that is index 0 or 1.
        if (currentIdx >= KEEP_IN_MEMORY) return

        // While a prepend is in flight, the check is re-run every BUSY_RETRY_DELAY_MS. Replacing
        // the pending retry keeps at most one queued.
        if (cm.isFetchingBackwardNow()) {
            pendingBackwardRetryRunnable?.let(vp::removeCallbacks)
            val retry = Runnable { triggerBackwardFetchIfNeeded(vp) }
            pendingBackwardRetryRunnable = retry
            vp.postDelayed(retry, BUSY_RETRY_DELAY_MS)
            return
        }

        val firstItemId = mediaProvider.firstItemId
        if (firstItemId.isNullOrEmpty()) return
        // Capture the current item's id BEFORE the prepend, so we can
        // restore the logical position after the list shifts indices
        // underneath the ViewPager2.
        val anchorItemId = mediaProvider.getReelItem(currentIdx)?.id
        cm.fetchPreviousBatch(firstItemId, KEEP_IN_MEMORY) { newItemsCount ->
            if (newItemsCount > 0) {
                adapter?.notifyNewItemsPrepended(newItemsCount)
                // After prepending, the anchor's index has moved. Find it at
                // its new position and jump there WITHOUT animation so the
                // shift is invisible to the user.
                val restoredIdx = anchorItemId?.let {
                    mediaProvider.getItemPositionById(it)
                } ?: (vp.currentItem + newItemsCount)
                // The jump has no animation, so the index shift isn't shown to the user. It also
                // doesn't go through the drag path, so no pause-then-play cycle runs.
                vp.setCurrentItem(restoredIdx, false)
            }
        }
    }

    fun updateVerticalLike(id: String, isLiked: Boolean) {
        adapter?.updateLikeState(id, isLiked)
    }

    /**
     * Replaces the queue from [mediaId] onward with a refreshed batch, or
     * loads a new window when [mediaId] isn't in the queue.
     */
    fun refreshFrom(mediaId: String) {

        // An id that isn't in the queue can't be patched in place, so a fresh window is loaded
        // around it.
        val targetIdx = mediaProvider.getItemPositionById(mediaId) ?: run {
            fetchWindowContent(mediaId)
            return
        }
        val cm = contentManager ?: return
        cm.fetchRefreshBatch(mediaId) { newItems ->
            if (newItems.isEmpty()) return@fetchRefreshBatch
            // targetIdx was resolved before the fetch started, so the replacement starts at the
            // index the item had when refreshFrom was called.
            mediaProvider.replaceItemsFrom(targetIdx, newItems)
            adapter?.notifyQueueContentChanged()
            // Snap back to the refreshed item on the next frame. Tracked so a
            // later refresh cancels a stale snap, and `releaseCurrentSession`
            // drops it instead of scrolling the next session's pager.
            val vp = viewPager ?: return@fetchRefreshBatch
            pendingRefreshScrollRunnable?.let(vp::removeCallbacks)
            val snap = Runnable {
                pendingRefreshScrollRunnable = null
                // This reads the field rather than the captured vp. After a session teardown it is
                // null and the snap does nothing.
                viewPager?.setCurrentItem(targetIdx, false)
            }
            pendingRefreshScrollRunnable = snap
            vp.post(snap)
        }
    }

    /**
     * Pagination trigger — keeps the content-manager's forward pager topped
     * up as the user swipes through. Relies on the content manager's
     * `hasMoreContent` flag to decide whether more can be loaded.
     */
    private fun triggerFetchIfNeeded(viewPager: ViewPager2) {
        val currentPos = viewPager.currentItem
        val totalItems = mediaProvider.itemCount

        if (contentManager?.hasMoreContent != true) {
            // No more content: report the end once the user is on the last
            // item.
            if (!isEndReached && currentPos >= totalItems - 1) {
                isEndReached = true
                callbacks?.forEach { it?.onEndReached() }
            }
            return
        }

        // Top up when fewer than PRELOAD_DISTANCE items remain ahead.
        val remaining = totalItems - 1 - currentPos
        if (remaining < PRELOAD_DISTANCE) {
            val lastItemId = mediaProvider.lastItemId
            if (lastItemId.isNullOrEmpty()) return
            // A busy forward fetch is retried every BUSY_RETRY_DELAY_MS. Only the latest retry
            // stays queued.
            if (contentManager?.isFetchingForwardNow() == true) {
                // A fetch is already running. Schedule a retry so this
                // near-end trigger isn't lost.
                pendingForwardRetryRunnable?.let(viewPager::removeCallbacks)
                val retry = Runnable { triggerFetchIfNeeded(viewPager) }
                pendingForwardRetryRunnable = retry
                viewPager.postDelayed(retry, BUSY_RETRY_DELAY_MS)
                return
            }
            fetchContent(lastItemId)
        }
    }

    /**
     * Pause all players.
     * Ignored while a PiP session is live (see [isInPipMode]).
     */
    fun onPause() {
        if (isInPipMode) return
        pendingAutoPlayRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingAutoPlayRunnable = null
        adapter?.onPause()
    }

    /** Lifecycle-based pause — same PiP gate as [onPause]. */
    override fun onPause(owner: LifecycleOwner) = onPause()

    /**
     * Puts the handler and its adapter into or out of PiP mode.
     */
    fun setPipUiMode(enabled: Boolean) {
        isInPipMode = enabled
        adapter?.setPipMode(enabled)
    }

    /**
     * The root of the pager layout ([pagerRoot], the `reelsv2_view_pager`
     * layout), without the loading overlay.
     */
    fun getPipContentView(): View? = pagerRoot

    /**
     * Forwards the reparenting flag to the current adapter.
     */
    fun setReparenting(enabled: Boolean) {
        adapter?.setReparenting(enabled)
    }

    fun isInPipMode(): Boolean = isInPipMode

    /**
     * Config of the reel currently on-screen.
     */
    val activeReelConfig: ConfigMain?
        get() = adapter?.getActiveReelConfig()

    /**
     * Player view of the reel currently on-screen.
     */
    val activePlayerView: View?
        get() = adapter?.getActivePlayerView()

    /**
     * `true` when the current reel's player is set to play when ready.
     */
    val isCurrentlyPlaying: Boolean
        get() = adapter?.isCurrentPlayerPlayWhenReady() ?: false

    /**
     * Toggles the current reel's player between play and pause, showing
     * the play/pause indicator.
     */
    fun togglePlayPause() {
        if (adapter?.isCurrentPlayerPlayWhenReady() == true) {
            adapter?.pauseCurrentPlayerWithIndicator()
        } else {
            adapter?.playCurrentPlayerWithIndicator()
        }
    }

    /**
     * Shift the current reel's player by [deltaMs] (rewind/fast-forward).
     * Forwards to [ViewPagerMediaAdapter.seekCurrentPlayerBy].
     */
    fun seekBy(deltaMs: Long) {
        adapter?.seekCurrentPlayerBy(deltaMs)
    }

    /**
     * Pauses the current reel with the pause indicator. Falls back to
     * [onPause] when the adapter reports it couldn't pause.
     *
     * Ignored while a PiP session is live (see [isInPipMode]).
     */
    fun pausePlayback() {
        if (isInPipMode) return
        // Cancel any pending auto-play from a recent settle so it can't
        // resume the player after this pause.
        pendingAutoPlayRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingAutoPlayRunnable = null
        val paused = adapter?.pauseCurrentPlayerWithIndicator() == true
        // The adapter could not pause with the indicator, so the full adapter pause is used
        // instead. pendingAutoPlayRunnable was already cleared above.
        if (!paused) onPause()
    }

    /**
     * Resume the handler through [ViewPagerMediaAdapter.onResume].
     */
    fun onResume() {
        adapter?.onResume()
    }

    /** Lifecycle-based resume. See [resumePlayback] for the host-callback flavour. */
    override fun onResume(owner: LifecycleOwner) = onResume()

    /**
     * Resumes the current reel with the play indicator. Mirror of
     * [pausePlayback]; falls back to [onResume].
     */
    fun resumePlayback() {
        val resumed = adapter?.playCurrentPlayerWithIndicator() == true
        // The adapter could not play with the indicator, so the adapter's general resume is used
        // instead.
        if (!resumed) onResume()
    }

    /**
     * Cancel + release the in-session state (pending runnables, player
     * pool, viewPager, content manager). Used both by [activate] before
     * re-creating the pager and by [release] on full teardown.
     */
    private fun releaseCurrentSession() {
        // Pending runnables are removed through viewPager, so these cancellations must run before
        // viewPager is set to null below; afterwards they could no longer be taken off the old
        // pager's queue.
        pendingAutoPlayRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingAutoPlayRunnable = null
        pendingActivateRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingActivateRunnable = null
        pendingForwardRetryRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingForwardRetryRunnable = null
        pendingBackwardRetryRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingBackwardRetryRunnable = null
        pendingErrorSwipeRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingErrorSwipeRunnable = null
        pendingRefreshScrollRunnable?.let { viewPager?.removeCallbacks(it) }
        pendingRefreshScrollRunnable = null

        // The player pool is released before the adapter is detached from the pager.
        adapter?.release()

        try {
            viewPager?.adapter = null
        } catch (e: Exception) {
            Log.w(TAG, "releaseCurrentSession: could not detach adapter", e)
        }
        contentManager?.release()
        mediaProvider.clear()
        viewPager = null
        pagerRoot = null
        loadingOverlay = null
        adapter = null
        contentManager = null
        isEndReached = false
    }

    /**
     * Full release. Clears the PiP flag, restores the host orientation,
     * notifies callbacks and tears down the session.
     */
    fun release() {
        // The observer is removed first, so no lifecycle pause or resume reaches an adapter being
        // torn down.
        lifecycleOwner?.lifecycle?.removeObserver(this)
        lifecycleOwner = null
        onPipPlaybackStateChanged = null
        // The PiP flag is cleared here, so a later session's onPause and pausePlayback are not
        // ignored.
        isInPipMode = false

        // Give back the host orientation that [activate] replaced.
        savedActivityOrientation?.let { hostActivity?.requestedOrientation = it }
        savedActivityOrientation = null
        hostActivity = null

        try {
            Log.w(TAG, "VerticalPlayerHandler release")
            // Callbacks hear onPlayerClosed before the session is torn down, while the adapter and
            // players still exist.
            callbacks?.forEach { it?.onPlayerClosed() }
            releaseCurrentSession()
            callbacks = null
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing VerticalPlayerHandler", e)
        }
    }
}
