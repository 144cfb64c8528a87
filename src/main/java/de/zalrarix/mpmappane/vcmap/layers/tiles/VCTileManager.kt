/*
 * Turns downloaded tile bytes into VCImage values for the tile manager base class and supplies the
 * pixel codec used for post-processing. Decoding and image creation both go through the shared
 * graphics object.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import de.zalrarix.mpcore.util.jts.gf.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.AbstractTileManager
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage

class VCTileManager(
    tileSource: MapTileSource<*>,
    mapTileDataProviderFactory: MapTileDataProviderFactory,
    textureViewManager: VCTileTextureViewManager,
    gf: GeometryFactoryExt,
    val graphics: VCGraphics,
    tileImagePostProcessor: TileImagePostProcessor? = null
) : AbstractTileManager<VCImage>(tileSource, mapTileDataProviderFactory, textureViewManager, gf, tileImagePostProcessor) {

    /**
     * PNG and JPEG both decode through graphics.imageFromBytes, and tileSize is ignored. Mapbox
     * vector tiles and any other format give null, so such tiles get no image.
     */
    override fun doCreateImage(tileContentBytes: ByteArray, tileSize: Int, format: String): VCImage? {
        return when (format) {
            "image/png" -> graphics.imageFromBytes(tileContentBytes)
            "image/jpeg" -> graphics.imageFromBytes(tileContentBytes)
            // vector tiles are not rendered yet
            "application/vnd.mapbox-vector-tile" -> null
            else -> null
        }
    }

    /**
     * Each call wraps the given image's buffer in a new codec.
     */
    override fun getTileImageCodec(image: VCImage): TileImageCodec<VCImage> {
        return VCTileImageCodec(image, graphics)
    }

}
