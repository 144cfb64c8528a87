/*
 * Adds in-memory PNG images to an ImageVCMapLayer on a pane at 1:25000. Placement is checked two
 * ways: in real Java2D pixels over a green background, and through recorded draw calls with their
 * transforms and clips. The tests also cover the circular hole through which the map shows beneath
 * the images, and the layer's event handler, which toggles, drags and resizes that hole.
 */
package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.RecordingDrawScope
import de.zalrarix.mpmappane.geo
import de.zalrarix.mpmappane.points
import de.zalrarix.mpmappane.render
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import java2dcanvas.Java2DCanvas
import java2dcanvas.Java2DGraphics
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Coordinate
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private val RED = Color.RED.rgb
private val GREEN = Color.GREEN.rgb

class ImageVCMapLayerTest {
    private val ul = geo(13.385, 52.508)
    private val ll = geo(13.385, 52.492)
    private val lr = geo(13.415, 52.492)
    private val ur = geo(13.415, 52.508)
    /**
     * The corners run upper-left, lower-left, lower-right, upper-right and span an axis-aligned
     * box around the centre.
     */
    private val corners = GeoImageCorners(ul, ll, lr, ur)
    private val centre = geo(13.4, 52.5)
    private val layer = ImageVCMapLayer("img", Java2DGraphics())
    /**
     * The initial render sets the display bounds before any viewport is read.
     */
    private val pane = VCMapPane(centre, 25000.0).apply { addLayer("img", layer); render(RecordingDrawScope()) }
    /**
     * Read again on each use, because pane operations replace the map state.
     */
    private val vp get() = pane.mapState.value.viewport

    private fun addRedImage() = layer.addGeoImage("red", png(200, 160), corners, true)

    private fun png(w: Int, h: Int, argb: (Int, Int) -> Int = { _, _ -> RED }) = ByteArrayOutputStream().also {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        // Every pixel is set from argb(x, y), so each image is a known colour pattern.
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, argb(x, y))
        ImageIO.write(img, "png", it)
    }.toByteArray()

    /** Renders over a green map. */
    private fun colourAt(d: RasterCoordinate, dx: Double = 0.0, dy: Double = 0.0): Int {
        // A new canvas for each query, filled green first, so any pixel the image leaves uncovered
        // reads GREEN.
        val canvas = Java2DCanvas(800, 600)
        canvas.image.createGraphics().apply { color = Color.GREEN; fillRect(0, 0, 800, 600) }
        pane.render(canvas)
        // The sample point is truncated to whole pixels.
        return canvas.image.getRGB((d.x + dx).toInt(), (d.y + dy).toInt())
    }

    private fun radiusPx(at: GeoCoordinate, meters: Double) =
        vp.projection.toProjectedDistance(at, meters) / vp.worldMetersPerPixel

    /** Green within [meters] of [at], red beyond; null: no hole. */
    private fun assertHole(at: GeoCoordinate, meters: Double?) {
        val d = vp.toDisplayCoordinate(at)
        if (meters == null) return assertEquals(RED, colourAt(d))
        // The samples sit 5% inside and 5% outside the hole's edge, along the display x axis.
        assertEquals(GREEN, colourAt(d, 0.95 * radiusPx(at, meters)), "inside")
        assertEquals(RED, colourAt(d, 1.05 * radiusPx(at, meters)), "outside")
    }

    /** Each of [geos] is within half a pixel of one of the display [points]. */
    private fun assertReaches(points: List<Coordinate>, vararg geos: GeoCoordinate) = geos.forEach { g ->
        val d = vp.toDisplayCoordinate(g)
        assertTrue(points.any { it.distance(Coordinate(d.x, d.y)) < 0.5 }, "$d in $points")
    }

    private fun drawn() = RecordingDrawScope().also { pane.render(it) }.calls

    private fun RecordingDrawScope.Call.display(x: Double, y: Double) =
        transform.transform(Coordinate(x, y), Coordinate())

    @Test
    fun `an added image covers its geo corners on the canvas`() {
        val blue = Color.BLUE.rgb
        // Red only in the upper-left quarter, 100 x 80 pixels, and blue elsewhere.
        layer.addGeoImage("photo", png(200, 160) { x, y -> if (x < 100 && y < 80) RED else blue }, corners)
        val (upperLeft, lowerRight) = vp.toDisplayCoordinate(ul) to vp.toDisplayCoordinate(lr)
        // Stepping (8, 3) from a corner moves into the image; stepping (-8, -3) moves onto the map
        // outside it.
        assertEquals(RED, colourAt(upperLeft, 8.0, 3.0))
        assertEquals(GREEN, colourAt(upperLeft, -8.0, -3.0))
        assertEquals(blue, colourAt(lowerRight, -8.0, -3.0))
        assertEquals(GREEN, colourAt(lowerRight, 8.0, 3.0))
    }

    @Test
    fun `a hole of the set meters shows the map beneath the image`() {
        addRedImage()
        layer.setHoleRadius(400.0)
        layer.setHoleAt(13.4, 52.5)
        assertHole(centre, 400.0)
    }

    @Test
    fun `images land on their geo corners in one draw or two clipped triangles, at layer opacity`() {
        // The layer's opacity must reach every draw call as its alpha.
        layer.opacity = 0.4f
        addRedImage()
        val skewed = geo(13.418, 52.49)
        // Moving the lower-right corner makes the quad non-rectangular. No single affine draw can
        // fit it, so this image is drawn as two triangles, each clipped.
        layer.addGeoImage("triangles", png(200, 160), GeoImageCorners(ul, ll, skewed, ur))
        val calls = drawn()
        // One plain draw for the red image, plus two clipped draws for the skewed one.
        assertEquals(3, calls.size)
        calls.forEach { assertEquals(0.4, it.alpha, 1e-6) }
        assertNull(calls[0].clip)
        // Image pixels (0, 160), (0, 0) and (200, 0) are its lower-left, upper-left and
        // upper-right corners.
        val imageCorners = with(calls[0]) { listOf(display(0.0, 160.0), display(0.0, 0.0), display(200.0, 0.0)) }
        assertReaches(imageCorners, ll, ul, ur)
        // Together, the clip outlines of the two triangles must reach all four geo corners.
        assertReaches(calls.drop(1).flatMap { it.points(it.clip).first }, ll, ul, ur, skewed)
    }

    @Test
    fun `removeGeoImage and clearGeoImages take images off`() {
        addRedImage()
        layer.addGeoImage("small", png(100, 80), corners, true)
        layer.removeGeoImage("red")
        // Only the 100-pixel-wide image is left.
        assertEquals(listOf(100), drawn().map { it.image!!.width })
        layer.clearGeoImages()
        assertEquals(0, drawn().size)
    }

    @Test
    fun `event handler - action toggles, move drags from inside only, radii stay within 10 to 500 m`() {
        addRedImage()
        layer.setHoleRadius(200.0)
        val handler = layer.eventHandler!!
        val c = vp.toDisplayCoordinate(centre)
        val r = radiusPx(centre, 200.0)
        // east() builds the location, projected and display triple that the handler takes, for a
        // display point px pixels east of the centre.
        fun east(px: Double) = RasterCoordinate(c.x + px, c.y).let { d ->
            vp.toProjectedCoordinate(d).let { CoordinateTriple(vp.projection.toGeoCoordinate(it.x, it.y), it, d) }
        }
        val inside = east(0.8 * r)
        // The first action turns the hole on, and it appears at the centre.
        handler.action(east(0.0))
        assertHole(centre, 200.0)
        // A move that starts at 1.2 radii, outside the hole, is refused.
        assertFalse(handler.move(east(1.2 * r), 0.0, 0.0, 0))
        // A move starting inside is taken and leaves the hole centred on that point.
        assertTrue(handler.move(inside, 0.0, 0.0, 0))
        assertHole(inside.location, 200.0)
        // Scaling by 2 takes the radius to 400 m.
        assertTrue(handler.scale(inside, 2.0))
        handler.scale(inside, 1.5)
        layer.setHoleRadius(9.9)
        // Scaling by 1.5 would give 600 m, and 9.9 m falls below 10 m. Neither change is applied,
        // so the radius stays 400 m.
        assertHole(inside.location, 400.0)
        // A second action turns the hole off, so the image is solid red again.
        handler.action(east(0.0))
        assertHole(inside.location, null)
    }
}
