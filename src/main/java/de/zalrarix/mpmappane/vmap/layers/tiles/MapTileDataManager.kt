/*
 * Gives a tile layer the tile grid, projection, scale and zoom limits of a tile source, delivers
 * tile bytes asynchronously to a receiver keyed by request ID, and reports source changes through
 * onDataChanged. The shown implementation sends only NEW, from setRenderScale.
 */
package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.mpcore.gis.proj.Projection
import de.zalrarix.mpcore.gis.tiles.GeoTileSchemeSettings
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.gis.tiles.TileScheme
import de.zalrarix.mpcore.maps.model.data.MapTileDataReceiver
import java.util.function.Consumer

interface MapTileDataManager {
    val tileProjection: Projection
    val tileScheme: TileScheme
    val defaultTileSchemeSettings: GeoTileSchemeSettings
    val nominalTileSize: Int
    val intRenderScale: Int
    val levelSwitchFactor: Double
    val minZoom: Int
    val maxZoom: Int
    val attribution: String
    val tileDataFormat: String

    fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>)
    fun setRenderScale(renderScale: Double)

    /**
     * A single listener slot: assigning it replaces any earlier listener.
     */
    var onDataChanged: Consumer<DataChange>?
}
