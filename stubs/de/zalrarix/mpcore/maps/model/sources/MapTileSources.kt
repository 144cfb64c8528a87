// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.maps.model.sources

import de.zalrarix.mpcore.gis.proj.Projection
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.gis.tiles.TileScheme
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Describes a set of map tiles: their projection and scheme, nominal pixel size, the integer
 * render scale they are fetched at, data [format] (a MIME type) and zoom range.
 */
abstract class MapTileSource<T : MapTileSource<T>>(
    val id: String,
    val tileProjection: Projection,
    val tileScheme: TileScheme,
    val nominalTileSize: Int,
    val intRenderScale: Int,
    val levelSwitchFactor: Double,
    val attribution: String,
    val format: String,
    val minZoom: Int,
    val maxZoom: Int
) {
    /** This source when max(1, round(renderScale)) is its [intRenderScale], else a copy with it. */
    abstract fun withRenderScale(renderScale: Double): T
}

/** The integer render scale for [renderScale]. */
internal fun intRenderScaleOf(renderScale: Double): Int = max(1, renderScale.roundToInt())

/** Fills {z}, {x} and {y} of [template] from [tileID]. */
internal fun fillTemplate(template: String, tileID: TileID): String = template
    .replace("{z}", tileID.zoom.toString())
    .replace("{x}", tileID.x.toString())
    .replace("{y}", tileID.y.toString())

/** Tiles read from files; [pathTemplate] takes {z}, {x}, {y}. */
class LocalMapTileSource(
    id: String, tileProjection: Projection, tileScheme: TileScheme, nominalTileSize: Int, intRenderScale: Int,
    levelSwitchFactor: Double, attribution: String, format: String, minZoom: Int, maxZoom: Int,
    val pathTemplate: String
) : MapTileSource<LocalMapTileSource>(
    id, tileProjection, tileScheme, nominalTileSize, intRenderScale, levelSwitchFactor, attribution, format, minZoom, maxZoom
) {
    override fun withRenderScale(renderScale: Double): LocalMapTileSource {
        val scale = intRenderScaleOf(renderScale)
        return if (scale == intRenderScale) this else LocalMapTileSource(
            id, tileProjection, tileScheme, nominalTileSize, scale, levelSwitchFactor, attribution, format,
            minZoom, maxZoom, pathTemplate
        )
    }
}

/** Tiles fetched over HTTP; [urlTemplate] takes {z}, {x}, {y}. */
class WebMapTileSource(
    id: String, tileProjection: Projection, tileScheme: TileScheme, nominalTileSize: Int, intRenderScale: Int,
    levelSwitchFactor: Double, attribution: String, format: String, minZoom: Int, maxZoom: Int,
    val urlTemplate: String
) : MapTileSource<WebMapTileSource>(
    id, tileProjection, tileScheme, nominalTileSize, intRenderScale, levelSwitchFactor, attribution, format, minZoom, maxZoom
) {
    override fun withRenderScale(renderScale: Double): WebMapTileSource {
        val scale = intRenderScaleOf(renderScale)
        return if (scale == intRenderScale) this else WebMapTileSource(
            id, tileProjection, tileScheme, nominalTileSize, scale, levelSwitchFactor, attribution, format,
            minZoom, maxZoom, urlTemplate
        )
    }
}
