package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractTileTextureViewManager
import de.zalrarix.mpmappane.vcgraphics.VCImage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * useDoubleBuffer is only passed on to the base manager.
 */
class VCTileTextureViewManager(useDoubleBuffer: Boolean) : AbstractTileTextureViewManager<VCTileTextureView>(useDoubleBuffer) {
    // Tiles are added on OkHttp's threads while the render thread reads.
    private val views = CopyOnWriteArrayList<VCTileTextureView>()

    /**
     * Snapshot of the shown views in the order they were added, for a caller to draw.
     */
    val textureViews: List<VCTileTextureView>
        get() = views.toList()

    override fun doAdd(textureView: VCTileTextureView) {
        views.add(textureView)
    }

    override fun doRemove(textureView: VCTileTextureView) {
        views.remove(textureView)
    }

    override fun doClear() {
        views.clear()
    }

    override fun createTextureView(tileID: TileID, image: Any): VCTileTextureView {
        return ImageBitmapTileTextureView(tileID, mappingInfo, image as VCImage)
    }
}
