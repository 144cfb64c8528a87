package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractRectangularImageTileTextureView
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import de.zalrarix.mpmappane.vcgraphics.VCImage

class ImageBitmapTileTextureView(tileID: TileID, mappingInfo: MappingInfo, val image: VCImage) : AbstractRectangularImageTileTextureView(tileID), VCTileTextureView {
    /**
     * Placement in the map: lower-left corner and size in projected map units. Declared before
     * init, which sets them through setMapping.
     */
    var x0: Double = 0.0
        private set
    var y0: Double = 0.0
        private set
    var prjWidth: Double = 0.0
        private set
    var prjHeight: Double = 0.0
        private set

    init {
        // The mapping is fixed once at construction from the given MappingInfo.
        this.setMapping(mappingInfo)
    }

    override fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double) {
        this.x0 = x0
        this.y0 = y0
        this.prjWidth = prjWidth
        this.prjHeight = prjHeight
    }
}
