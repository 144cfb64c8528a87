/*
 * Draws tile images for a VC map by mapping each image's pixel corners onto the tile's target
 * boundary with JTS affine transformations. render keeps the draw scope in a field before calling
 * placeTileImages, so placeTileImage, which takes no scope, draws into it. Calling placeTileImage
 * before the first render fails on the uninitialized lateinit field. Tile bytes are decoded
 * through graphics, and post-processors get a VCTileImageCodec for pixel edits.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.tiles.MapTileDataManager
import de.zalrarix.mpmappane.vmap.layers.tiles.TileImageVMapLayer
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformationBuilder

open class TileImageVCMapLayer(
    id: String,
    mapTileDataManager: MapTileDataManager,
    ramTileImageCache: RamTileImageCache<VCImage>,
    override val graphics: VCGraphics,
    tileImagePostProcessor: TileImagePostProcessor?=null
) : TileImageVMapLayer<VCImage>(id, mapTileDataManager, ramTileImageCache, tileImagePostProcessor), VCMapLayer {

    private lateinit var mapDrawScope: VCDrawScope

    override fun render(mapDrawScope: VCDrawScope) {
        this.mapDrawScope = mapDrawScope
        placeTileImages()
    }

    override fun imageFromBytes(tileData: ByteArray): VCImage {
        return graphics.imageFromBytes(tileData)
    }

    override fun placeTileImage(
        image: VCImage,
        targetTileBoundary: List<RasterCoordinate>,
    ) {
        // The boundary needs at least four points, and all four are read even when only three are
        // used: image corner (0, height) goes to [0], (0, 0) to [1], (width, 0) to [2] and (width,
        // height) to [3].
        val dll = targetTileBoundary[0]
        val dul = targetTileBoundary[1]
        val dur = targetTileBoundary[2]
        val dlr = targetTileBoundary[3]

        // Source points sit eps pixels inside the image corners but map to the exact target
        // corners, so the drawn image spills slightly past the boundary. For example, a 256-pixel
        // image on a 256-unit tile is scaled by 256/255.84, about 0.08 units over each edge.
        val eps = 0.08
        val s0 = Coordinate(0.0 + eps,           image.height - eps)
        val s1 = Coordinate(0.0 + eps,           0.0 + eps)
        val s2 = Coordinate(image.width - eps,   0.0 + eps)
        val t0 = dll.toCoordinate()
        val t1 = dul.toCoordinate()
        val t2 = dur.toCoordinate()
        val sToT1 = AffineTransformationBuilder(s0, s1, s2, t0, t1, t2).transformation
        // Three point pairs fix an affine map exactly, so one transform suffices here: [3] is not
        // used, and the fourth corner lands wherever sToT1 sends it.
        if (mappingInfo.hasCompatibleProjections()) {
            mapDrawScope.withTransformation(sToT1) {
                mapDrawScope.drawImage(image, opacity.toDouble())
            }
        } else {
            // Incompatible projections: draw the tile as two triangles, each with its own affine mapping
            val clipPath1 = graphics.path()
            clipPath1.moveTo(0.0, image.height.toDouble())
            clipPath1.lineTo(0.0, 0.0)
            clipPath1.lineTo(image.width.toDouble(), 0.0)
            clipPath1.close()
            mapDrawScope.withTransformation(sToT1) {
                mapDrawScope.withClipPath(clipPath1) {
                    mapDrawScope.drawImage(image, opacity.toDouble())
                }
            }
            // The second triangle has corners [0], [3] and [2]. It shares the diagonal from (0,
            // height) to (width, 0) with the first, so the two clip paths meet along that line.
            val s3 = Coordinate(image.width - eps,   image.height - eps)
            val t3 = dlr.toCoordinate()
            val sToT2 = AffineTransformationBuilder(s0, s3, s2, t0, t3, t2).transformation
            val clipPath2 = graphics.path()
            clipPath2.moveTo(0.0, image.height.toDouble())
            clipPath2.lineTo(image.width.toDouble(), image.height.toDouble())
            clipPath2.lineTo(image.width.toDouble(), 0.0)
            clipPath2.close()
            mapDrawScope.withTransformation(sToT2) {
                mapDrawScope.withClipPath(clipPath2) {
                    mapDrawScope.drawImage(image, opacity.toDouble())
                }
            }
        }
    }

    private fun RasterCoordinate.toCoordinate() = Coordinate(this.x, this.y)

    override fun getTileImageCodec(image: VCImage): TileImageCodec<VCImage> {
        return VCTileImageCodec(image, graphics)
    }
}
