/*
 * Tracks which texture views belong to the covering tile set and tells the subclass when to add,
 * remove or clear them. startTileSet records the expected tile IDs. Each addTile creates a view,
 * shows it and ticks off its ID. When the last expected ID arrives, the views kept from earlier
 * sets are removed.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID

/**
 * Keeps the texture views of the covering tile set. Without double buffer a new set clears the
 * shown views at once. With it the shown views stay until every tile of the new set has arrived,
 * then each of them is removed, so the map never shows an empty area while tiles load.
 *
 * Tiles arrive on other threads than startTileSet, so both are synchronized.
 */
abstract class AbstractTileTextureViewManager<T : TileTextureView>(val useDoubleBuffer: Boolean) {

    /**
     * Mapping used by createTextureView. Must be set before the first addTile.
     */
    @Volatile
    lateinit var mappingInfo: MappingInfo

    // Views added for the current set.
    private val currentViews = mutableListOf<T>()

    // Views of the previous sets, kept by the double buffer until the current set is complete.
    private val oldViews = mutableListOf<T>()

    // Tiles of the current set that have not arrived yet.
    private val missingTileIDs = mutableSetOf<TileID>()

    /**
     * Begins a new covering set.
     */
    @Synchronized
    fun startTileSet(tileIDs: Set<TileID>) {
        // Resets the expected tiles; IDs still missing from the previous set are dropped.
        missingTileIDs.clear()
        missingTileIDs.addAll(tileIDs)
        if (useDoubleBuffer) {
            // If several sets start before one is complete, their views pile up here, and all are
            // removed together.
            oldViews.addAll(currentViews)
        } else {
            // oldViews is emptied as well, since doClear has removed everything that was shown.
            oldViews.clear()
            doClear()
        }
        currentViews.clear()
    }

    @Synchronized
    fun addTile(tileID: TileID, image: Any) {
        // mappingInfo must be set by now, or lateinit throws.
        val view = createTextureView(tileID, image)
        currentViews.add(view)
        doAdd(view)
        // remove returns false for a duplicate or a tile outside the set, so such a tile is shown
        // but does not complete the set. An empty set never reaches this removal.
        if (missingTileIDs.remove(tileID) && missingTileIDs.isEmpty()) {
            oldViews.forEach { doRemove(it) }
            oldViews.clear()
        }
    }

    protected abstract fun doAdd(textureView: T)
    protected abstract fun doRemove(textureView: T)
    protected abstract fun doClear()
    protected abstract fun createTextureView(tileID: TileID, image: Any): T
}
