/*
 * Holds tile images by TileID in an access-ordered LinkedHashMap. Once more than maxSize are
 * stored, it drops the entry that was read or written longest ago. Every public method locks the
 * cache object.
 */
package de.zalrarix.mpmappane.core.layers.tiles.internal.caches

import de.zalrarix.mpcore.gis.tiles.TileID

/**
 * Least-recently-used cache of tile images in memory, holding at most maxSize tiles. All methods
 * are synchronised, because tiles are put from OkHttp's threads while the render thread reads.
 */
class RamTileImageCache<I>(val maxSize: Int) {

    // Access order: get moves a tile to the end, and the eldest entry is dropped past maxSize.
    private val images = object : LinkedHashMap<TileID, I>(16, 0.75f, true) {
        // Checked after each insert: with maxSize 64 the 65th put drops the oldest entry. A
        // maxSize of 0 or less keeps nothing.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<TileID, I>): Boolean = size > maxSize
    }

    /**
     * Does not count as an access, so it does not change the eviction order.
     */
    @Synchronized
    fun contains(tileID: TileID): Boolean = images.containsKey(tileID)

    /**
     * Counts as an access and moves the tile to the newest end.
     */
    @Synchronized
    fun get(tileID: TileID): I? = images[tileID]

    @Synchronized
    fun put(tileID: TileID, image: I) {
        // Replacing a stored tile also marks it as newest.
        images[tileID] = image
    }

    @Synchronized
    fun clear() = images.clear()
}
