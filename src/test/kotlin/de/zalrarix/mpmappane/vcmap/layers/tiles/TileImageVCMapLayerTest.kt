/*
 * Runs TileImageVCMapLayer over SimpleMapTileDataManager, using tiles written to a temporary
 * directory or served by a MockWebServer, and inspects the recorded image draws. Every disk tile
 * is one solid colour that encodes its grid offset, so the first pixel of a drawn image finds its
 * TileID in the tiles map. assertPlaced checks that an image's pixel corners land on its tile's
 * corners. The content state's redraw counter serves as a count of delivered tiles. Loading runs
 * on Dispatchers.IO and through OkHttp, so tests render once to start loading, then wait or render
 * again.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.gis.tiles.TileScheme
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource
import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource
import de.zalrarix.mpmappane.RecordingDrawScope
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.geo
import de.zalrarix.mpmappane.render
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.tiles.SimpleMapTileDataManager
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import javax.imageio.ImageIO
import java2dcanvas.Java2DGraphics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.locationtech.jts.geom.Coordinate

/**
 * The scheme below spans -E to E on both projected axes.
 */
private const val E = 20037508.342789244
private const val S = 64 // tile image pixels
/**
 * At zoom 15 each axis is cut into 2^15 = 32768 tiles, so one tile is 2E / 32768 projected units
 * wide.
 */
private const val TW = 2 * E / (1 shl 15) // zoom-15 tile width

class TileImageVCMapLayerTest {

    @TempDir
    lateinit var dir: File

    private val pane = VCMapPane(geo(13.4, 52.5), 25000.0)
    private val mercator = pane.pFact.createProjection("EPSG:3857")
    private val scheme = TileScheme(-E, -E, E, E)
    private val client = OkHttpClient()
    // Read live, so each access reflects redraws requested so far.
    private val redraws get() = pane.mapContentState.value.redrawRequestCounter
    private val tiles = HashMap<Int, TileID>() // colour of a written tile -> its ID

    // Answers 500 for the first tile asked for, every time, and a PNG otherwise.
    private val requests = ConcurrentLinkedQueue<RecordedRequest>()
    // The PNG body is built once. Each request is queued before the comparison, so the very first
    // request is compared with itself and gets 500. Every later request for that same path gets
    // 500 too.
    private val server = MockWebServer().apply {
        val tile = png(Color.GRAY.rgb)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = (request.also { requests += it }.path).let {
                if (requests.first().path == it) MockResponse().setResponseCode(500)
                else MockResponse().setBody(Buffer().write(tile))
            }
        }
    }

    @AfterEach
    fun stopServer() = server.shutdown()

    private fun png(argb: Int) = ByteArrayOutputStream().also {
        val image = BufferedImage(S, S, BufferedImage.TYPE_INT_ARGB)
        // The true flag keeps the alpha byte of argb.
        image.graphics.run { color = Color(argb, true); fillRect(0, 0, S, S) }
        ImageIO.write(image, "png", it)
    }.toByteArray()

    /** Writes the 7 x 7 zoom-15 tiles around the centre, each in its own colour. */
    private fun writeTiles() {
        val c = mercator.toProjectedCoordinate(geo(13.4, 52.5))
        for (i in 0..6) for (j in 0..6) {
            // The column counts from the left edge -E, and the row counts down from the top edge
            // E. i and j in 0..6 give offsets -3..3 around the centre tile.
            val (x, y) = ((c.x + E) / TW).toInt() + i - 3 to ((E - c.y) / TW).toInt() + j - 3
            // Opaque, with i in the green byte and j in the blue byte: i = 2, j = 5 gives
            // 0xFF000205.
            tiles[(0xFF shl 24) or (i shl 8) or j] = TileID(15, x, y)
            // This directory layout matches the {z}/{x}/{y}.png template of localSource.
            File(dir, "15/$x").mkdirs()
            File(dir, "15/$x/$y.png").writeBytes(png((0xFF shl 24) or (i shl 8) or j))
        }
    }

    private fun localSource() =
        LocalMapTileSource("disk", mercator, scheme, 256, 1, 1.0, "", "image/png", 0, 19, "$dir/{z}/{x}/{y}.png")

    private fun webSource(minZoom: Int, maxZoom: Int, prefix: String = "") = WebMapTileSource("web", mercator, scheme,
        256, 1, 1.0, "", "image/png", minZoom, maxZoom, "${server.url("/")}$prefix{z}/{x}/{y}.png")

    private fun tileLayer(id: String, source: MapTileSource<*>, post: TileImagePostProcessor? = null) =
        SimpleMapTileDataManager(client, "mpmappane-test", source, CoroutineScope(Dispatchers.IO)).also {
            // Each layer gets its own 256-entry RAM cache and graphics; post is optional.
            pane.addLayer(id, TileImageVCMapLayer(id, it, RamTileImageCache(256), Java2DGraphics(), post))
        }

    private fun draws(width: Double = 800.0, height: Double = 600.0) =
        RecordingDrawScope().also { pane.render(it, width, height) }.calls

    private fun awaitTiles() {
        val d = client.dispatcher
        // Sleeps 10 ms per check while OkHttp still has running or queued calls, for at most 1001
        // checks. An idle client passes through without sleeping.
        for (i in 0..1000) if (d.runningCallsCount() + d.queuedCallsCount() > 0) Thread.sleep(10)
    }

    /** Image corner (i, j) (j from the top) lands on the display point of that tile corner. */
    private fun assertPlaced(call: RecordingDrawScope.Call, tile: TileID, vararg corners: Pair<Int, Int>) {
        for ((i, j) in corners) {
            val expected = pane.mapState.value.viewport.toDisplayCoordinate(
                mercator.toGeoCoordinate(-E + (tile.x + i) * TW, E - (tile.y + j) * TW))
            // Image pixel corner (S * i, S * j) goes through the recorded transform.
            val actual = call.transform.transform(Coordinate(S * i + 0.0, S * j + 0.0), Coordinate())
            assertEquals(expected.x, actual.x, 0.5, "$tile")
            assertEquals(expected.y, actual.y, 0.5, "$tile")
        }
    }

    @Test
    fun `disk tiles covering the view are read, cached and drawn on their tile bounds`() {
        writeTiles()
        tileLayer("tiles", localSource())
        draws()
        // After the first render the counter equals the number of tiles read, one redraw each.
        val read = redraws
        val calls = draws()
        assertEquals(read, redraws, "a render with every tile cached requests nothing")
        // Each read tile is drawn exactly once.
        assertEquals(read, calls.size.toLong())
        val drawn = calls.map { call -> tiles.getValue(call.image!!.buffer[0]).also {
            assertPlaced(call, it, 0 to 0, 1 to 0, 1 to 1, 0 to 1)
        } }
        // The tiles under the top-left and bottom-right display corners must both be drawn.
        for (corner in listOf(RasterCoordinate(0.0, 0.0), RasterCoordinate(800.0, 600.0))) {
            val w = pane.mapState.value.viewport.toProjectedCoordinate(corner)
            assertTrue(TileID(15, ((w.x + E) / TW).toInt(), ((E - w.y) / TW).toInt()) in drawn, "view covered")
        }
    }

    @Test
    fun `web tiles arrive with the user agent and a failed tile is asked for again`() {
        tileLayer("tiles", webSource(0, 19))
        draws()
        awaitTiles()
        val asked = requests.size
        // Every answered tile except the failed one raises the counter once.
        assertEquals(asked - 1L, redraws, "each tile but the failed one asks for a redraw")
        assertTrue(requests.all { it.getHeader("User-Agent") == "mpmappane-test" })
        // The failed tile is not drawn.
        assertEquals(asked - 1, draws().size)
        awaitTiles()
        // The second render asks again only for the failed tile, and exactly once.
        assertEquals(listOf(requests.first().path), requests.drop(asked).map { it.path })
    }

    @Test
    fun `requested zoom is clamped to the source's min and max zoom`() {
        tileLayer("coarse", webSource(0, 12, "coarse/"))
        tileLayer("fine", webSource(17, 19, "fine/"))
        // A small 200 x 200 view keeps the number of requests low.
        draws(200.0, 200.0)
        awaitTiles()
        // A path such as /coarse/12/x/y.png shortened by two segments leaves /coarse/12.
        val zooms = requests.map { it.path!!.substringBeforeLast('/').substringBeforeLast('/') }
        // The view wants zoom 15. The coarse source is capped at 12 and the fine one raised to 17.
        assertEquals(setOf("/coarse/12", "/fine/17"), zooms.toSet())
    }

    @Test
    fun `setRenderScale to a new scale swaps the source, clears the cache and asks for a redraw`() {
        writeTiles()
        val manager = tileLayer("tiles", localSource())
        draws()
        val read = redraws
        // Setting the current scale again does nothing.
        manager.setRenderScale(1.0)
        assertEquals(read, redraws)
        manager.setRenderScale(2.0)
        // A new scale raises the counter exactly once.
        assertEquals(read + 1, redraws)
        assertEquals(2, manager.intRenderScale)
        draws()
        // Counter = read + 1 + read: the cleared cache means every tile is read again.
        assertTrue(read > 0 && redraws == 2 * read + 1, "every tile is read again")
        // At render scale 2 the tiles count as 512 px, so zoom 14 is asked for, and no files exist
        // for it.
        assertTrue(draws(400.0, 300.0).isEmpty(), "zoom 14 for 512 px tiles")
    }

    @Test
    fun `a post-processor changes the drawn pixels through the codec`() {
        writeTiles()
        // Sets the red byte of every pixel.
        tileLayer("tiles", localSource()) { codec, _, _ ->
            for (x in 0 until codec.imageWidth()) for (y in 0 until codec.imageHeight())
                codec.setArgb(x, y, codec.argb(x, y) or 0xFF0000)
        }
        val calls = draws()
        assertTrue(calls.isNotEmpty())
        for (call in calls) {
            // Masking out the red byte recovers the colour that was written.
            val tile = call.image!!.buffer[0] and 0xFF00FFFF.toInt()
            assertTrue(tile in tiles && call.image!!.buffer.all { it == tile or 0xFF0000 })
        }
    }

    @Test
    fun `over tiles of another projection each tile is drawn as two clipped triangles`() {
        writeTiles()
        // The map projection changes before the layer is added, so the tiles' projection differs
        // from the map's.
        pane.setProjection(pane.pFact.createProjection("EPSG:32633"))
        tileLayer("tiles", localSource())
        val byTile = draws(400.0, 300.0).groupBy { tiles.getValue(it.image!!.buffer[0]) }
        assertTrue(byTile.isNotEmpty())
        for ((tile, calls) in byTile) {
            assertTrue(calls.size == 2 && calls.all { it.clip != null })
            // The triangles are lower-left, upper-left, upper-right and lower-left, lower-right,
            // upper-right, with j counted from the top.
            assertPlaced(calls[0], tile, 0 to 1, 0 to 0, 1 to 0)
            assertPlaced(calls[1], tile, 0 to 1, 1 to 1, 1 to 0)
        }
    }
}
