package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractRectangularImageTileTextureView
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import de.zalrarix.mpmappane.vcgraphics.VCImage

class ImageBitmapTileTextureView(tileID: TileID, mappingInfo: MappingInfo, val image: VCImage) : AbstractRectangularImageTileTextureView(tileID), VCTileTextureView {
    init {
        // The mapping is fixed once at construction from the given MappingInfo.
        this.setMapping(mappingInfo)
    }

    override fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double) {
        TODO("Not yet implemented")
    }
}
