// Stand-in for a web tile server, serving drawn tiles to tests and the example; not part of the library.
package tileserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * Serves GET /{z}/{x}/{y}.png on 127.0.0.1 at an ephemeral port with a freshly drawn 256x256 tile
 * (a colour from z/x/y, a border, its label); anything else gets 404. Starts at once.
 */
class TileServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private val counter = AtomicInteger()

    /**
     * The port the server listens on.
     */
    val port: Int get() = server.address.port

    /**
     * Requests received so far, answered or not.
     */
    val requestCount: Int get() = counter.get()

    /**
     * The User-Agent header of the latest request, null when it had none.
     */
    @Volatile
    var lastUserAgent: String? = null
        private set

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        counter.incrementAndGet()
        lastUserAgent = exchange.requestHeaders.getFirst("User-Agent")
        val match = TILE_PATH.matchEntire(exchange.requestURI.path)
        if (exchange.requestMethod != "GET" || match == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val (z, x, y) = match.destructured
        val png = drawTile(z.toInt(), x.toInt(), y.toInt())
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.write(png)
    }

    private fun drawTile(z: Int, x: Int, y: Int): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.DARK_GRAY
        g.fillRect(0, 0, 256, 256)
        g.color = Color.getHSBColor((z * 47 + x * 73 + y * 131).mod(360) / 360f, 0.35f, 0.95f)
        g.fillRect(2, 2, 252, 252)
        g.color = Color.DARK_GRAY
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 24)
        val label = "$z/$x/$y"
        g.drawString(label, (256 - g.fontMetrics.stringWidth(label)) / 2, 128 + g.fontMetrics.ascent / 2)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Stops the server at once.
     */
    fun stop() = server.stop(0)

    override fun close() = stop()

    private companion object {
        val TILE_PATH = Regex("/(\\d{1,9})/(\\d{1,9})/(\\d{1,9})\\.png")
    }

}
