/*
 * Calls VCTileManager.update directly with a viewport and a local source of 1 x 1 PNGs whose
 * colour encodes the tile's x and y. It then inspects the texture views handed to
 * VCTileTextureViewManager. The last test feeds the view manager by hand to show how startTileSet
 * and addTile replace views, with and without double buffering.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.gis.tiles.GeoTileSchemeSettings
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.gis.tiles.TileScheme
import de.zalrarix.mpcore.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource
import de.zalrarix.mpcore.util.jts.gf.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.internal.MappingInfoImpl
import de.zalrarix.mpmappane.geo
import de.zalrarix.mpmappane.gis
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

private const val E = 20037508.342789244
private const val RED = 0xFFFF0000.toInt()
private val gf = GeometryFactoryExt()
private val scheme = TileScheme(-E, -E, E, E)
private val mercator = gis.projectionFactory.createProjection("EPSG:3857")
private val graphics = java2dcanvas.Java2DGraphics()
private val factory = MapTileDataProviderFactory(OkHttpClient(), "test")
/**
 * x mod 256 goes in the green byte and y mod 256 in the blue byte: x = 300, y = 5 gives
 * 0xFF002C05.
 */
private fun colorOf(t: TileID) = (0xFF shl 24) or (t.x % 256 shl 8) or (t.y % 256)

class VCTileManagerTest {
    @TempDir
    lateinit var dir: Path

    // 1:25000 at 96 DPI picks zoom 15; tiles are written for the covering set and a ring around it
    private val viewport = VCMapPane(geo(13.4, 52.5), 25000.0).mapState.value.viewport
    private val tw = 2 * E / (1 shl 15)
    // Columns run from the view's minX to maxX. Rows run from maxY at the top down to minY, added
    // row by row into an ordered set.
    private val covering = viewport.worldBounds.let { b ->
        val xs = ((b.minX + E) / tw).toInt()..((b.maxX + E) / tw).toInt()
        val ys = ((E - b.maxY) / tw).toInt()..((E - b.minY) / tw).toInt()
        ys.flatMap { y -> xs.map { x -> TileID(15, x, y) } }.toSet()
    }

    private fun source(format: String): LocalMapTileSource {
        // Writes the covering tiles and their eight neighbours. Overlapping neighbours rewrite the
        // same file with the same colour.
        for (t in covering) for (dx in -1..1) for (dy in -1..1) {
            val png = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
            png.setRGB(0, 0, colorOf(TileID(15, t.x + dx, t.y + dy)))
            ImageIO.write(png, "png", dir.resolve("${t.x + dx}_${t.y + dy}.png").toFile())
        }
        // The file template has no zoom, so one file serves each x, y.
        return LocalMapTileSource("t", mercator, scheme, 256, 1, 1.0, "", format, 0, 19, "$dir/{x}_{y}.png")
    }

    @Test
    fun `tiles covering the view become views of their decoded images at their map bounds`() {
        val views = VCTileTextureViewManager(false)
        VCTileManager(source("image/png"), factory, views, gf, graphics).update(viewport)

        // Sorting by row, then column, reproduces the order in which covering was built.
        assertEquals(covering.toList(), views.textureViews.map { it.tileID }.sortedWith(compareBy({ it.y }, { it.x })))
        for (v in views.textureViews.map { it as ImageBitmapTileTextureView }) {
            val t = v.tileID
            assertEquals(listOf(colorOf(t)), v.image.buffer.toList())
            // x0 is the tile's left edge and y0 its bottom edge, E - (y + 1) * tw; width and
            // height are both tw.
            assertArrayEquals(doubleArrayOf(-E + t.x * tw, E - (t.y + 1) * tw, tw, tw),
                doubleArrayOf(v.x0, v.y0, v.prjWidth, v.prjHeight), 1e-6)
        }
    }

    @Test
    fun `vector tiles make no views`() {
        val views = VCTileTextureViewManager(false)
        // A vector-tile format yields no image views.
        VCTileManager(source("application/vnd.mapbox-vector-tile"), factory, views, gf, graphics)
            .update(viewport)

        assertEquals(emptyList<Any>(), views.textureViews)
    }

    @Test
    fun `post processor given to the manager changes the views' pixels`() {
        val views = VCTileTextureViewManager(false)
        // The post-processor turns each tile's single pixel red.
        VCTileManager(source("image/png"), factory, views, gf, graphics) { codec, _, _ -> codec.setArgb(0, 0, RED) }
            .update(viewport)

        assertEquals(List(covering.size) { RED },
            views.textureViews.map { (it as ImageBitmapTileTextureView).image.buffer[0] })
    }

    @Test
    fun `new covering set clears the shown views at once, or with double buffer once it is complete`() {
        val (a, b, c) = listOf(TileID(1, 0, 0), TileID(1, 1, 0), TileID(1, 0, 1))
        // Runs once without double buffering, then once with it.
        val shown = listOf(false, true).map { doubleBuffer ->
            val views = VCTileTextureViewManager(doubleBuffer)
            // Source and map projections are both mercator.
            views.mappingInfo =
                MappingInfoImpl(mercator, mercator, GeoTileSchemeSettings(scheme, mercator, 1, 1), 0.0, gf)
            val image = graphics.imageFromArgb(IntArray(1), 1, 1)
            views.startTileSet(setOf(a))
            views.addTile(a, image)
            views.startTileSet(setOf(b, c))
            // Three snapshots: after the new set starts, after b arrives, and after c arrives.
            listOf({}, { views.addTile(b, image) }, { views.addTile(c, image) })
                .map { it(); views.textureViews.map { v -> v.tileID } }
        }

        // Without double buffering a new set removes a at once, and views appear as tiles arrive.
        assertEquals(listOf(listOf(), listOf(b), listOf(b, c)), shown[0])
        // With double buffering a stays shown until the new set is complete, then b and c replace
        // it.
        assertEquals(listOf(listOf(a), listOf(a, b), listOf(b, c)), shown[1])
    }
}
