package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID
import org.locationtech.jts.geom.Envelope

/**
 * How the tiles of one zoom level lie in the map's projection.
 */
interface MappingInfo {
    /**
     * True when tiles and map share one projection, so a tile maps onto the map by one affine map.
     */
    fun hasCompatibleProjections(): Boolean

    /**
     * Bounds of the tile in map (projected) coordinates.
     */
    fun getMapTileBounds(tileID: TileID): Envelope
}
