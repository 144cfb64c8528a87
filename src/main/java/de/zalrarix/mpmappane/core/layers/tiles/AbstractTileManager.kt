/*
 * Picks the tiles that cover a viewport, requests them from a tile data provider, and turns the
 * delivered bytes into images for a texture view manager. update picks a zoom level and installs
 * fresh mapping info. Only when the covering set or the projection changed does it raise the
 * request ID, start a new set in the view manager and ask the provider. accept may run on provider
 * threads. Under the same lock it drops tiles of older requests, then decodes, optionally
 * post-processes and adds the rest. Subclasses supply decoding and pixel access for their image
 * type.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.gis.proj.Projection
import de.zalrarix.mpcore.gis.raster.Viewport
import de.zalrarix.mpcore.gis.tiles.GeoTileSchemeSettings
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider
import de.zalrarix.mpcore.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import de.zalrarix.mpcore.util.jts.gf.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.internal.MappingInfoImpl
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import kotlin.math.abs

/**
 * Tolerance in screen pixels for the mapping, as in TileImageVMapLayer.
 */
private const val ACC_PIX: Double = 0.5

private val log = logging()

/**
 * Loads the tiles covering a viewport and hands their images to a texture view manager. Call
 * update with each new viewport; the tiles arrive through accept, possibly on other threads.
 */
abstract class AbstractTileManager<I : Any>(
    val tileSource: MapTileSource<*>,
    mapTileDataProviderFactory: MapTileDataProviderFactory,
    val textureViewManager: AbstractTileTextureViewManager<*>,
    private val gf: GeometryFactoryExt,
    private val tileImagePostProcessor: TileImagePostProcessor? = null
) : MapTileDataReceiver {

    // Created once for this source, and its minZoom and maxZoom bound every request.
    private val mapTileDataProvider: MapTileDataProvider =
        mapTileDataProviderFactory.createMapTileDataProvider(tileSource)

    // Tile width and height are the nominal size times the integer render scale, e.g. 256 x 1 =
    // 256 px.
    private val defaultTileSchemeSettings = GeoTileSchemeSettings(
        tileSource.tileScheme,
        tileSource.tileProjection,
        tileSource.nominalTileSize * tileSource.intRenderScale,
        tileSource.nominalTileSize * tileSource.intRenderScale
    )

    // Guards the request state below, so a tile of an older request never enters a newer set.
    private val lock = Any()
    // Grows by one for every new set, and accept compares each tile against it.
    private var requestID = 0L
    private var tileSchemeSettings = defaultTileSchemeSettings
    // null until the first update, so the first update always starts a set.
    private var tileIDs: Set<TileID>? = null
    private var mapProjection: Projection? = null

    /**
     * Picks the best zoom level for the viewport, updates the manager's mapping info and, when the
     * covering set (or the map projection, which moves every view) changed, starts the new set and
     * requests its tiles.
     */
    fun update(viewport: Viewport) {
        val bestSettings = defaultTileSchemeSettings
            .withDPI(viewport.dpi)
            .withBestZoomLevel(viewport.scale, tileSource.levelSwitchFactor)
        // The best level is clamped to the provider's range, e.g. a best level of 21 becomes 19
        // when maxZoom is 19.
        val settings = bestSettings.withZoomLevel(
            bestSettings.zoomLevel
                .coerceAtLeast(mapTileDataProvider.minZoom)
                .coerceAtMost(mapTileDataProvider.maxZoom)
        )
        // The tolerance is half a display pixel in map units, e.g. 0.5 x 6.6 = 3.3 m.
        val mappingInfo = MappingInfoImpl(
            viewport.projection,
            tileSource.tileProjection,
            settings,
            ACC_PIX * viewport.worldMetersPerPixel,
            gf
        )
        // Computed outside the lock, since it only reads the viewport and the settings.
        val coveredTileIDs = getCoveredTileIDs(viewport, settings)
        val newRequestID: Long
        synchronized(lock) {
            // Stored on every call, so accept decodes at the latest tile size and new views use
            // the latest mapping even when no new set starts.
            tileSchemeSettings = settings
            textureViewManager.mappingInfo = mappingInfo
            // Same tiles and same projection: return leaves the synchronized block and sends no
            // request.
            if (coveredTileIDs == tileIDs && viewport.projection == mapProjection) return
            tileIDs = coveredTileIDs
            mapProjection = viewport.projection
            // Raised inside the lock, so accept sees either the old ID or the new one together
            // with its set.
            newRequestID = ++requestID
            textureViewManager.startTileSet(coveredTileIDs)
        }
        log.debug { "tileSource: ${tileSource.id}, requestID: $newRequestID, tileIDs: $coveredTileIDs" }
        // An empty set still started a set above, clearing or buffering the shown views, but sends
        // no request.
        if (coveredTileIDs.isNotEmpty()) {
            // Requested after the lock is released; the provider calls accept with newRequestID
            // for each tile.
            mapTileDataProvider.requestTileData(this, newRequestID, coveredTileIDs)
        }
    }

    // The whole body holds the lock, so decoding and adding a tile never interleave with update
    // starting a new set.
    override fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?) = synchronized(lock) {
        // Tiles of an older request, null data and empty arrays are dropped.
        if (requestID != this.requestID || tileData == null || tileData.isEmpty()) return
        // Decoded at the current tile width; a null from doCreateImage skips the tile.
        var image = doCreateImage(tileData, tileSchemeSettings.tileWidth, tileSource.format) ?: return
        if (tileImagePostProcessor != null) {
            // The processor edits the pixels through the codec, and the processed image replaces
            // the decoded one.
            val tileImageCodec = getTileImageCodec(image)
            tileImagePostProcessor.process(tileImageCodec, tileSchemeSettings, tileID)
            image = tileImageCodec.processedImage()
        }
        textureViewManager.addTile(tileID, image)
    }

    /**
     * Decodes the tile's bytes, or returns null for a format that is not drawn.
     */
    protected abstract fun doCreateImage(tileContentBytes: ByteArray, tileSize: Int, format: String): I?

    protected abstract fun getTileImageCodec(image: I): TileImageCodec<I>

    // The viewport's corners are carried into the tile projection, whose box then selects the
    // tiles (as in TileImageVMapLayer).
    private fun getCoveredTileIDs(viewport: Viewport, settings: GeoTileSchemeSettings): Set<TileID> {
        val wb = viewport.worldBounds
        val corners = listOf(wb.minX to wb.minY, wb.minX to wb.maxY, wb.maxX to wb.maxY, wb.maxX to wb.minY)
            .map { (x, y) -> settings.projection.toProjectedCoordinate(viewport.projection.toGeoCoordinate(x, y)) }
        val minX = corners.minOf { it.x }
        val maxX = corners.maxOf { it.x }
        val minY = corners.minOf { it.y }
        val maxY = corners.maxOf { it.y }
        // toSet removes duplicates, so the comparison with tileIDs in update ignores order.
        return settings.getTileIDs(minX, minY, abs(maxX - minX), abs(maxY - minY)).toSet()
    }
}
