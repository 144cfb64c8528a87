/*
 * Places one tile's texture by its envelope in the map projection. setMapping asks the MappingInfo
 * for that envelope and passes its corner and size to apply, so a subclass only has to position
 * its texture.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID

/**
 * A tile image placed as an axis-parallel rectangle in map coordinates.
 */
abstract class AbstractRectangularImageTileTextureView(override val tileID: TileID) : TileTextureView {

    /**
     * Places the view at the tile's map bounds taken from mappingInfo.
     */
    fun setMapping(mappingInfo: MappingInfo) {
        // The envelope depends on the zoom level and the projections held by mappingInfo, so it is
        // read anew on each call.
        val bounds = mappingInfo.getMapTileBounds(tileID)
        apply(bounds.minX, bounds.minY, bounds.width, bounds.height)
    }

    /**
     * Receives the lower-left corner (x0, y0) and the size of the tile in projected map units.
     */
    protected abstract fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double)
}
