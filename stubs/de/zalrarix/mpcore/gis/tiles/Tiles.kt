// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.gis.tiles

import de.zalrarix.mpcore.gis.proj.Projection
import org.locationtech.jts.geom.Envelope
import kotlin.math.ceil
import kotlin.math.floor

/** Highest zoom level [GeoTileSchemeSettings.withBestZoomLevel] picks. */
private const val MAX_ZOOM_LEVEL = 30

/** A tile: at [zoom] the scheme has 2^zoom x 2^zoom tiles, [x] from the left, [y] from the top. */
data class TileID(val zoom: Int, val x: Int, val y: Int)

/** The projected box that zoom level 0 covers with one tile. */
data class TileScheme(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double)

/**
 * A tile scheme in a projection with tile pixel sizes, display DPI and the current zoom level.
 */
data class GeoTileSchemeSettings(
    val tileScheme: TileScheme,
    val projection: Projection,
    val tileWidth: Int,
    val tileHeight: Int,
    val dpi: Double = 96.0,
    val zoomLevel: Int = 0
) {
    fun withDPI(dpi: Double): GeoTileSchemeSettings = copy(dpi = dpi)

    fun withZoomLevel(zoomLevel: Int): GeoTileSchemeSettings = copy(zoomLevel = zoomLevel)

    /**
     * The smallest zoom level whose tile resolution (world units per tile pixel) is at most the
     * display resolution at [scale] times [levelSwitchFactor].
     */
    fun withBestZoomLevel(scale: Double, levelSwitchFactor: Double): GeoTileSchemeSettings {
        val limit = scale * 0.0254 / dpi * levelSwitchFactor
        val width = tileScheme.maxX - tileScheme.minX
        var z = 0
        while (z < MAX_ZOOM_LEVEL && width / (1L shl z) / tileWidth > limit) z++
        return withZoomLevel(z)
    }

    /** The tiles of [zoomLevel] that meet the given projected rectangle, clipped to the grid. */
    fun getTileIDs(minX: Double, minY: Double, width: Double, height: Double): List<TileID> {
        val n = 1L shl zoomLevel
        val tw = (tileScheme.maxX - tileScheme.minX) / n
        val th = (tileScheme.maxY - tileScheme.minY) / n
        val xs = cells((minX - tileScheme.minX) / tw, (minX + width - tileScheme.minX) / tw, n)
        val ys = cells((tileScheme.maxY - minY - height) / th, (tileScheme.maxY - minY) / th, n)
        if (xs == null || ys == null) return emptyList()
        return ys.flatMap { y -> xs.map { x -> TileID(zoomLevel, x, y) } }
    }

    /** The projected bounds of [tileID] (at its own zoom). */
    fun getTileBounds(tileID: TileID): Envelope {
        val n = (1L shl tileID.zoom).toDouble()
        val tw = (tileScheme.maxX - tileScheme.minX) / n
        val th = (tileScheme.maxY - tileScheme.minY) / n
        val minX = tileScheme.minX + tileID.x * tw
        val maxY = tileScheme.maxY - tileID.y * th
        return Envelope(minX, minX + tw, maxY - th, maxY)
    }

    /** Grid indices covered by the span [from, to] (in tile units), clipped to 0..n-1; null when none. */
    private fun cells(from: Double, to: Double, n: Long): IntRange? {
        val first = floor(from)
        val last = maxOf(first, ceil(to) - 1)
        if (first.isNaN() || last.isNaN() || last < 0 || first > n - 1) return null
        return first.coerceAtLeast(0.0).toInt()..last.coerceAtMost((n - 1).toDouble()).toInt()
    }
}
