package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractTileTextureViewManager

/**
 * useDoubleBuffer is only passed on to the base manager.
 */
class VCTileTextureViewManager(useDoubleBuffer: Boolean) : AbstractTileTextureViewManager<VCTileTextureView>(useDoubleBuffer) {
    override fun doAdd(textureView: VCTileTextureView) {
        TODO("Not yet implemented")
    }

    override fun doRemove(textureView: VCTileTextureView) {
        TODO("Not yet implemented")
    }

    override fun doClear() {
        TODO("Not yet implemented")
    }

    override fun createTextureView(tileID: TileID, image: Any): VCTileTextureView {
        TODO("Not yet implemented")
    }
}
