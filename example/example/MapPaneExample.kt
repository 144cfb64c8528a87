/*
 * Builds a map pane with four layers, renders it off screen and saves the picture as a PNG. A
 * local tile server runs inside a use block while tiles may be requested. Tiles come over HTTP
 * through OkHttp from a data manager on the IO dispatcher, so the first render only starts their
 * requests. The code then polls the pane's redraw counter until it stops changing, and renders
 * again into the canvas whose image is saved. The OkHttp client is shut down before the server
 * closes, and the file is written after the block ends.
 */
package example

import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpcore.gis.tiles.TileScheme
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcmap.layers.empty.EmptyVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoCircle
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoLine
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoMarker
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoPolygon
import de.zalrarix.mpmappane.vcmap.layers.images.GeoImageCorners
import de.zalrarix.mpmappane.vcmap.layers.images.ImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.tiles.TileImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.tiles.SimpleMapTileDataManager
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.util.concurrent.TimeUnit
import java2dcanvas.Java2DCanvas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import tileserver.TileServer

/** Half the EPSG:3857 world extent in meters. */
private const val MERCATOR_EXTENT = 20037508.342789244

/**
 * Opens a map pane at Berlin, 1:25000, with tiles from the local tile server stand-in, an image
 * with a hole, and a few geometries on top; draws it through the Java2D canvas stand-in at
 * 800 x 600 pixels and writes the PNG named by the first argument.
 */
fun main(args: Array<String>) {
    // Without an argument the PNG goes to map.png, relative to the working directory.
    val output = File(args.getOrElse(0) { "map.png" })
    val width = 800
    val height = 600
    // Only this canvas is saved, and its graphics object is the one every layer, colour and style
    // below is built from.
    val canvas = Java2DCanvas(width, height)
    val graphics = canvas.graphics
    val gis = GISContext.get()
    val wgs84 = gis.getEllipsoidFactory().createWGS84()
    val center = wgs84.createGeoCoordinate(13.4, 52.5)
    val pane = VCMapPane(center, 25000.0)

    TileServer().use { tileServer ->
        val client = OkHttpClient()
        // The tile scheme covers the square from minus to plus MERCATOR_EXTENT on both axes, and
        // the URL template carries the server's port, so each {z}/{x}/{y} request reaches the
        // server opened by use.
        val tileSource = WebMapTileSource(
            "local", gis.projectionFactory.createProjection("EPSG:3857"),
            TileScheme(-MERCATOR_EXTENT, -MERCATOR_EXTENT, MERCATOR_EXTENT, MERCATOR_EXTENT),
            256, 1, 1.0, "tile server stand-in", "image/png", 0, 19,
            "http://127.0.0.1:${tileServer.port}/{z}/{x}/{y}.png"
        )
        // Downloads run in a coroutine scope on Dispatchers.IO, so tiles arrive after the render
        // call that asked for them has returned.
        val tileDataManager = SimpleMapTileDataManager(client, "mpmappane-example", tileSource, CoroutineScope(Dispatchers.IO))
        // The cache keeps at most 64 tile images.
        pane.addLayer("tiles", TileImageVCMapLayer("tiles", tileDataManager, RamTileImageCache<VCImage>(64), graphics))

        val imageLayer = ImageVCMapLayer("image", graphics)
        // 0.8 lets the tiles below show through the overlay.
        imageLayer.opacity = 0.8f
        imageLayer.addGeoImage(
            "overlay", overlayImagePng(),
            GeoImageCorners(
                wgs84.createGeoCoordinate(13.375, 52.515), wgs84.createGeoCoordinate(13.375, 52.49),
                wgs84.createGeoCoordinate(13.405, 52.49), wgs84.createGeoCoordinate(13.405, 52.515)
            ),
            true
        )
        // The hole centre (13.39, 52.503) lies inside the overlay's corner range of 13.375 to
        // 13.405 and 52.49 to 52.515.
        imageLayer.setHoleRadius(250.0)
        imageLayer.setHoleAt(13.39, 52.503)
        pane.addLayer("image", imageLayer)

        val red = graphics.colorFromArgb(220, 30, 30)
        val blue = graphics.colorFromArgb(30, 60, 200)
        val geometryLayer = GeoGeometryVCMapLayer("geometries", graphics)
        // Three corners with GEODESIC legs, and a style list holding a fill and a black stroke of
        // width 2.0.
        geometryLayer.addGeoGeometry(
            GeoPolygon(
                listOf(
                    wgs84.createGeoCoordinate(13.408, 52.488), wgs84.createGeoCoordinate(13.422, 52.49),
                    wgs84.createGeoCoordinate(13.418, 52.497)
                ),
                GeoLineType.GEODESIC,
                listOf(graphics.fillStyle(graphics.colorFromArgb(255, 200, 0, 120)), graphics.strokeStyle(graphics.colors.black, 2.0)),
                graphics
            )
        )
        // The far end lies more than a degree from center, and at 1:25000 and 96 DPI one pixel
        // covers about 6.6 m, so 800 pixels span about 5.3 km and only the start of the line falls
        // inside the picture.
        geometryLayer.addGeoGeometry(
            GeoLine(
                center, wgs84.createGeoCoordinate(10.0, 53.55), GeoLineType.GEODESIC,
                listOf(graphics.strokeStyle(blue, 4.0)), graphics
            )
        )
        geometryLayer.addGeoGeometry(
            GeoCircle(center, 300.0, listOf(graphics.fillStyle(graphics.colorFromArgb(220, 30, 30, 90)), graphics.strokeStyle(red, 3.0)))
        )
        // The arrow is built around the origin and handed to GeoMarker with center as its
        // location: tip at y -24, base corners at x ±14 and y 14, and a notch back up at y 6.
        val arrow = graphics.path()
        arrow.moveTo(0.0, -24.0)
        arrow.lineTo(14.0, 14.0)
        arrow.lineTo(0.0, 6.0)
        arrow.lineTo(-14.0, 14.0)
        arrow.close()
        geometryLayer.addGeoGeometry(
            GeoMarker(center, arrow, 45.0, listOf(graphics.fillStyle(red), graphics.strokeStyle(graphics.colors.white, 2.0)))
        )
        pane.addLayer("geometries", geometryLayer)
        pane.addLayer("empty", EmptyVCMapLayer("empty", graphics))

        // The first render asks for the tiles; each arriving tile asks for a redraw.
        render(pane, Java2DCanvas(width, height))
        // Returns once no new redraw requests come in, which means the tiles have arrived, or
        // after the timeout.
        waitForRedrawsToSettle(pane)
        // This second render, with the tiles now present, is the one that is saved.
        render(pane, canvas)
        // Stops OkHttp's dispatcher threads and closes pooled connections before use closes the
        // tile server.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
    ImageIO.write(canvas.image, "png", output)
    println("wrote ${output.path}")
    // The data class prints its viewport and its three flags.
    println(pane.mapState.value)
}

/**
 * Renders at 96 DPI at the canvas's own size, from the pane's state values as they are at the
 * moment of the call.
 */
private fun render(pane: VCMapPane, canvas: Java2DCanvas) = canvas.draw {
    pane.renderCanvas(this, pane.mapState.value, pane.mapContentState.value, 96.0, canvas.width.toDouble(), canvas.height.toDouble())
}

/**
 * Returns when two readings of the counter taken 500 ms apart are equal, or after 10 seconds.
 * Because last starts at -1, the first pass normally sleeps.
 */
private fun waitForRedrawsToSettle(pane: VCMapPane) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    var last = -1L
    while (System.nanoTime() < deadline) {
        val now = pane.mapContentState.value.redrawRequestCounter
        if (now == last) return
        last = now
        Thread.sleep(500)
    }
}

/** A 300 x 430 gradient picture, encoded as PNG, to lay over the map (its pixels come out square there). */
private fun overlayImagePng(): ByteArray {
    // TYPE_INT_ARGB keeps an alpha channel, which the PNG carries.
    val image = BufferedImage(300, 430, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    // The gradient runs from (0, 0) to (300, 430), the image's opposite corners.
    g.paint = GradientPaint(0f, 0f, Color(40, 120, 60), 300f, 430f, Color(200, 230, 120))
    g.fillRect(0, 0, 300, 430)
    g.color = Color.WHITE
    // Java2D places the text baseline at y, so the label starts 110 px from the left with its
    // baseline 30 px from the top.
    g.drawString("overlay image", 110, 30)
    g.dispose()
    // Encodes the image in memory, and addGeoImage receives the bytes directly.
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
