/*
 * Requests pages of a vertical playlist by cursor (after, before, around or from) and turns each
 * entry into a ReelItem by reading its media configuration. The reels go into the
 * DynamicMediaProvider or back to the caller. Launches run on a main-dispatcher scope and network
 * work switches to IO, so callbacks and the two content flags change on the main thread. Next,
 * window and refresh share one forward job slot, and previous has its own. Window and refresh
 * cancel the forward job first, but next only replaces it. After release cancels the scope,
 * nothing new runs.
 */
package am.mediastre.mediastreamplatformsdkandroid.vertical

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.mediaConfigurationUrl
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.CustomPlaylistOrigin
import am.mediastre.mediastreamplatformsdkandroid.readMediaInfoConfig
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.DynamicMediaProvider
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import am.mediastre.mediastreamplatformsdkandroid.utils.Http
import am.mediastre.mediastreamplatformsdkandroid.vertical.models.VerticalPlaylistItem
import am.mediastre.mediastreamplatformsdkandroid.vertical.models.VerticalPlaylistResponse

import android.content.Context
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.URLEncoder

/**
 * Pages the vertical playlist of [customPlaylistOrigin] from the platform into [mediaProvider]. Each
 * playlist item becomes a [ReelItem] playing the url of its own media configuration (read with the
 * item's access token); locked items are kept without media. Results are answered on the main thread.
 */
internal class VerticalContentManager(
    context: Context,
    private val playerId: String,
    private val hostedBaseUrl: String,
    private val mediaProvider: DynamicMediaProvider,
    private val customPlaylistOrigin: CustomPlaylistOrigin,
    private val originalConfig: MediastreamPlayerConfig,
    private val pageSize: Int,
) {
    /**
     * Recomputed from startIndex plus item count against total, so a page with no total reads as 0
     * and ends paging.
     */
    var hasMoreContent = true
        private set
    /**
     * Follows page.hasPrevious, where a missing value counts as false.
     */
    var hasPreviousContent = false
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the other fetches in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val gson = Gson()
    private var forwardFetch: Job? = null
    private var backwardFetch: Job? = null

    /**
     * Looks only at the job in the slot, so an earlier next-page job that a later call replaced is
     * not counted.
     */
    fun isFetchingForwardNow(): Boolean = forwardFetch?.isActive == true

    fun isFetchingBackwardNow(): Boolean = backwardFetch?.isActive == true

    /** The page after [lastItemId] (the first page when null), appended; answers (start position, count). */
    fun fetchNextBatch(lastItemId: String?, count: Int, onResult: (prevSize: Int, newItemsCount: Int) -> Unit) {
        forwardFetch = scope.launch {
            // With no last id the cursor is null, and the query asks only for limit items from the
            // start.
            val page = fetchPage(lastItemId?.let { "after" to it }, count)
            if (page == null) {
                // On a failed page the callback still fires, with the current item count and zero
                // added, and both flags stay as they were.
                onResult(mediaProvider.itemCount, 0)
                return@launch
            }
            // Only the first page sets hasPreviousContent; pages after a cursor leave it
            // unchanged.
            if (lastItemId == null) hasPreviousContent = page.hasPrevious == true
            hasMoreContent = page.endsBeforeTotal()
            val (start, added) = mediaProvider.addItems(toReels(page))
            onResult(start, added)
        }
    }

    /** The page before [firstItemId], prepended; answers its count. */
    fun fetchPreviousBatch(firstItemId: String, count: Int, onResult: (newItemsCount: Int) -> Unit) {
        backwardFetch = scope.launch {
            val page = fetchPage("before" to firstItemId, count)
            if (page == null) {
                onResult(0)
                return@launch
            }
            hasPreviousContent = page.hasPrevious == true
            onResult(mediaProvider.prependItems(toReels(page)))
        }
    }

    /** The items around [startFromMediaId] replace the queue; answers the item's index and the count. */
    fun fetchWindowBatch(startFromMediaId: String, onResult: (startIdx: Int, newItemsCount: Int) -> Unit) {
        // Cancels any running forward fetch before starting, so only this window's job occupies
        // the forward slot.
        forwardFetch?.cancel()
        forwardFetch = scope.launch {
            val page = fetchPage("around" to startFromMediaId, pageSize)
            if (page == null) {
                onResult(0, 0)
                return@launch
            }
            val reels = toReels(page)
            hasPreviousContent = page.hasPrevious == true
            hasMoreContent = page.endsBeforeTotal()
            // The provider is cleared only after the page and its media were read, so a failed
            // page leaves the old queue in place.
            mediaProvider.clear()
            mediaProvider.addItems(reels)
            // Example: reels [a, b, c] around b answer (1, 3). If b was dropped because its media
            // failed, the index falls back to 0.
            onResult(reels.indexOfFirst { it.id == startFromMediaId }.coerceAtLeast(0), reels.size)
        }
    }

    /** The items from [mediaId] on, fetched again; the caller puts them in place. */
    fun fetchRefreshBatch(mediaId: String, onResult: (newItems: List<ReelItem>) -> Unit) {
        forwardFetch?.cancel()
        forwardFetch = scope.launch {
            val page = fetchPage("from" to mediaId, pageSize)
            if (page == null) {
                onResult(emptyList())
                return@launch
            }
            // Only hasMoreContent changes here; the provider is left untouched for the caller to
            // update.
            hasMoreContent = page.endsBeforeTotal()
            onResult(toReels(page))
        }
    }

    fun release() {
        scope.cancel()
    }

    /**
     * Example: startIndex 20 with 10 items against total 40 gives 30 < 40, so there is more;
     * against total 30 it gives false.
     */
    private fun VerticalPlaylistResponse.endsBeforeTotal() = (startIndex ?: 0) + medias.size < (total ?: 0)

    private suspend fun fetchPage(cursor: Pair<String, String>?, count: Int): VerticalPlaylistResponse? {
        // Example: cursor ("after", id) with count 10 gives limit=10&after= followed by the
        // URL-encoded id.
        val query = "limit=$count" + (cursor?.let { (name, id) -> "&$name=" + URLEncoder.encode(id, "UTF-8") } ?: "")
        val url = "$hostedBaseUrl/vertical/${customPlaylistOrigin.playlistId}.json?$query"
        return try {
            // Any failure, such as a non-2xx status from Http.get or JSON that cannot be parsed,
            // is logged and becomes null, which each caller answers as an empty result.
            withContext(Dispatchers.IO) { gson.fromJson(Http.get(url), VerticalPlaylistResponse::class.java) }
        } catch (e: Exception) {
            Log.e(TAG, "playlist page not loaded from $url (player $playerId)", e)
            null
        }
    }

    /** The page's items as reels; an unlocked item whose media cannot be read is left out. */
    private suspend fun toReels(page: VerticalPlaylistResponse): List<ReelItem> = withContext(Dispatchers.IO) {
        // Each item's configuration is fetched in its own async on IO and awaited together.
        // Mapping before awaitAll keeps the page order, and filterNotNull drops items that toReel
        // rejected.
        page.medias.map { item -> async { toReel(item, page.total) } }.awaitAll().filterNotNull()
    }

    private fun toReel(item: VerticalPlaylistItem, total: Int?): ReelItem? {
        var config: ConfigMain? = null
        var url = ""
        // Locked items skip the network, keeping an empty url, a null config and MediaItem.EMPTY.
        if (!item.isLocked) {
            try {
                // The same text is parsed twice: into ConfigMain, and through readMediaInfoConfig
                // for the playable url. A null url drops the item.
                val text = Http.get(mediaConfigurationUrl(hostedBaseUrl, MediastreamPlayerConfig.VideoTypes.VOD, item.id, item.accessToken))
                config = gson.fromJson(text, ConfigMain::class.java)
                url = readMediaInfoConfig(JSONObject(text)).url ?: return null
            } catch (e: Exception) {
                Log.e(TAG, "media of ${item.id} not loaded", e)
                return null
            }
        }
        val mediaItem = if (item.isLocked) MediaItem.EMPTY else MediaItem.Builder()
            .setUri(url)
            .setMediaId(item.id)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(item.title).build())
            .build()
        return ReelItem(
            id = item.id, episodeId = item.episodeId, title = item.title, thumbnail = item.thumbnail ?: "",
            videoUrl = url, mediaItem = mediaItem, description = item.description, contentDetail = item.contentDetail,
            order = item.order, total = total, isLocked = item.isLocked, isLiked = item.isLiked,
            config = config, msConfig = originalConfig,
        )
    }

    private companion object {
        const val TAG = "VerticalContentManager"
    }
}
