package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem

import androidx.media3.common.MediaItem

/**
 * Provides a flat, dynamic list of [ReelItem] and their [MediaItem]s.
 *
 * Thread safety is provided by synchronizing on an internal lock object.
 */
class DynamicMediaProvider {

    private val itemsQueue = mutableListOf<ReelItem>()
    /**
     * Every read and write of itemsQueue is synchronized on this lock.
     */
    private val lock = Any()

    /**
     * Appends a single item to the flat queue.
     */
    fun addItem(item: ReelItem) {
        synchronized(lock) { itemsQueue.add(item) }
    }

    /**
     * Appends multiple items to the flat queue.
     *
     * @return A pair of `(startPosition, itemCount)` describing where the items
     *         were placed in the flat queue.
     */
    fun addItems(items: List<ReelItem>): Pair<Int, Int> = synchronized(lock) {
        // startPos is the size before the append. With 4 items, adding 3 returns (4, 3).
        val startPos = itemsQueue.size
        itemsQueue.addAll(items)
        Pair(startPos, items.size)
    }

    /**
     * Returns the [MediaItem] at the given flat-queue index, or null if out of bounds.
     */
    operator fun get(index: Int): MediaItem? = synchronized(lock) {
        itemsQueue.getOrNull(index)?.mediaItem
    }

    /** Total number of items in the flat queue. */
    val itemCount: Int get() = synchronized(lock) { itemsQueue.size }

    /** Total number of non-ad items. */
    val nonAdItemCount: Int get() = synchronized(lock) { itemsQueue.count { !it.isAd } }

    /** The ID of the last non-ad item in the queue. */
    val lastItemId: String? get() = synchronized(lock) { itemsQueue.lastOrNull { !it.isAd }?.id }

    /**
     * Returns the full [ReelItem] metadata at the given flat-queue index.
     */
    fun getReelItem(index: Int): ReelItem? = synchronized(lock) {
        itemsQueue.getOrNull(index)
    }

    /**
     * Returns the position (flat index) of the item with the given [itemId],
     * or null if not found.
     */
    fun getItemPositionById(itemId: String): Int? = synchronized(lock) {
        // If ids repeat, the first match wins.
        itemsQueue.indexOfFirst { it.id == itemId }.takeIf { it >= 0 }
    }

    /**
     * Removes the item at the given flat-queue index from the internal list.
     *
     * @return true if the item was removed, false if the index was out of bounds
     */
    fun removeItemAt(index: Int): Boolean = synchronized(lock) {
        // An out-of-range index returns false instead of throwing. Later items shift down by one.
        if (index < 0 || index >= itemsQueue.size) return@synchronized false
        itemsQueue.removeAt(index)
        true
    }

    /**
     * Clears all items in the provider.
     */
    fun clear() = synchronized(lock) { itemsQueue.clear() }

    /**
     * Prepends items at the beginning of the queue.
     *
     * @return The number of items prepended
     */
    fun prependItems(items: List<ReelItem>): Int {
        // An empty list returns without locking. Otherwise, every existing index shifts up by
        // items.size.
        if (items.isEmpty()) return 0
        return synchronized(lock) {
            itemsQueue.addAll(0, items)
            items.size
        }
    }

    /** The ID of the first non-ad item in the queue. */
    val firstItemId: String? get() = synchronized(lock) { itemsQueue.firstOrNull { !it.isAd }?.id }

    /**
     * Replaces all items starting at the given flat index.
     * Removes all items from [position] to end, then adds the new items.
     *
     * @return The number of items removed
     */
    fun replaceItemsFrom(position: Int, newItems: List<ReelItem>): Int = synchronized(lock) {
        // With size 10 and position 7, three items are removed and 3 is returned. A position at or
        // past the end removes nothing, and the new items are then appended at the end.
        val oldCount = (itemsQueue.size - position).coerceAtLeast(0)
        if (position < itemsQueue.size) {
            itemsQueue.subList(position, itemsQueue.size).clear()
        }
        itemsQueue.addAll(newItems)
        oldCount
    }

    companion object {
        private const val TAG = "ReelsV2DynamicMediaProvider"
    }
}
