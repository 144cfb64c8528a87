/*
 * Draws a raster tile layer. On each map state change it picks a zoom level for the viewport
 * scale. placeTileImages then finds the tiles covering the viewport, asks the MapTileDataManager
 * for those missing from the RAM cache, and places the cached ones at their display corners. Tile
 * bytes arrive later through accept, where they are decoded, optionally post-processed, cached and
 * followed by a redraw request, so a view fills in over several passes. A NEW data change clears
 * the cache; subclasses supply the image type and its decoding, codec and drawing.
 */
package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpcore.gis.tiles.GeoTileSchemeSettings
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpcore.util.jts.gf.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import de.zalrarix.mpmappane.core.layers.tiles.internal.MappingInfoImpl
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer
import java.util.function.Consumer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Half a display pixel. createMappingInfo scales it by worldMetersPerPixel, so 20 m per pixel
 * gives 10 world meters.
 */
private const val ACC_PIX: Double = 0.5

private val log = logging()

/**
 * One GeometryFactoryExt shared by the mapping info of every layer instance.
 */
private val gf = GeometryFactoryExt()

abstract class TileImageVMapLayer<I>(
    id: String,
    val mapTileDataManager: MapTileDataManager,
    val ramTileImageCache: RamTileImageCache<I>,
    val tileImagePostProcessor: TileImagePostProcessor? = null
) : AbstractVMapLayer(id), MapTileDataReceiver {
    // Pre-incremented per request, so the first request sends 1. accept only logs the ID it gets
    // back.
    private var requestID = 0L
    private var tileSchemeSettings: GeoTileSchemeSettings
    protected var mappingInfo: MappingInfo
        private set

    // Takes over the manager's single onDataChanged slot. tileSchemeSettings must be set before
    // createMappingInfo, which reads it.
    init {
        mapTileDataManager.onDataChanged = Consumer {
            if (it == DataChange.NEW) ramTileImageCache.clear()
            onRedrawRequested?.invoke()
        }
        this.tileSchemeSettings = mapTileDataManager.defaultTileSchemeSettings
        this.mappingInfo = createMappingInfo()
    }

    // Settings are rebuilt from the manager defaults each time, so an earlier zoom choice never
    // carries over. The best zoom is then clamped to the provider range, e.g. best 20 with maxZoom
    // 18 gives 18. If minZoom exceeded maxZoom, maxZoom would win, since it is applied last.
    override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
        super.mapStateChanged(oldMapState, newMapState)
        tileSchemeSettings = mapTileDataManager.defaultTileSchemeSettings
            .withDPI(mapState.viewport.dpi)
            .withBestZoomLevel(mapState.viewport.scale, mapTileDataManager.levelSwitchFactor)
        tileSchemeSettings = tileSchemeSettings
            .withZoomLevel(
                tileSchemeSettings.zoomLevel
                    .coerceAtLeast(mapTileDataManager.minZoom)
                    .coerceAtMost(mapTileDataManager.maxZoom)
            )
        mappingInfo = createMappingInfo()
    }

    // Maps from the viewport projection to the tile projection, with ACC_PIX converted to world
    // meters at the current scale.
    private fun createMappingInfo() = with(mapState.viewport) {
        MappingInfoImpl(
            this.projection,
            mapTileDataManager.tileProjection,
            tileSchemeSettings,
            ACC_PIX * this.worldMetersPerPixel,
            gf
        )
    }

    protected abstract fun imageFromBytes(tileData: ByteArray): I
    // Gets the four display corners in the order built by getTargetTileBoundary.
    protected abstract fun placeTileImage(image: I, targetTileBoundary: List<RasterCoordinate>)

    // Missing tiles are requested first and simply skipped in this pass; they appear after accept
    // caches them and requests a redraw. A failure placing one tile is logged and does not stop
    // the others.
    protected fun placeTileImages() {
        val coveredTileIDs = getCoveredTileIDs(tileSchemeSettings)
        requestMissingTiles(coveredTileIDs)
        for (tileID in coveredTileIDs) {
            val image = getTileImage(tileID)
            try {
                if (image != null) placeTileImage(image, getTargetTileBoundary(tileID))
            } catch (e: Exception) { // Cannot place tile image.
                log.debug { "Cannot place tile image for tile ID: $tileID" }
            }
        }
    }

    // The set removes duplicate IDs. When every tile is cached, no request is sent and requestID
    // stays unchanged.
    private fun requestMissingTiles(tileIDs: List<TileID>) {
        val requestSet = tileIDs
            .filterNot(ramTileImageCache::contains)
            .toMutableSet()
        if (!requestSet.isEmpty()) mapTileDataManager.requestTileData(this, ++requestID, requestSet)
    }

    protected abstract fun getTileImageCodec(image: I): TileImageCodec<I>

    // Null or empty data leaves no cache entry, so that tile is requested again on the next
    // placement. If post-processing throws, the unprocessed decoded image is cached, because image
    // is only reassigned after process succeeds.
    override fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?) {
        log.debug { "requestID = $requestID, tileID = $tileID, tileData is null or empty = ${tileData.isNullOrEmpty()}" }
        if (!tileData.isNullOrEmpty()) {
            var image = imageFromBytes(tileData)
            if (tileImagePostProcessor != null) {
                try {
                    val tileImageCodec = getTileImageCodec(image)
                    tileImagePostProcessor.process(tileImageCodec, tileSchemeSettings, tileID)
                    image = tileImageCodec.processedImage()
                } catch (e: Exception) {
                    log.error(e) { "Could not process tile image." }
                }
            }
            ramTileImageCache.put(tileID, image)
            onRedrawRequested?.invoke()
        }
    }

    private fun getTileImage(tileID: TileID): I? {
        return ramTileImageCache.get(tileID)
    }

    // The four viewport corners are converted via geographic coordinates into the tile projection,
    // because their box there need not be axis-aligned. minX comes from the two left corners, maxX
    // from the right ones, minY from the lower ones and maxY from the upper ones. The abs calls
    // keep width and height non-negative.
    private fun getCoveredTileIDs(currentTileSchemeSettings: GeoTileSchemeSettings): List<TileID> {
        val dll = currentTileSchemeSettings.projection.toProjectedCoordinate(
            mapState.viewport.projection.toGeoCoordinate(
                mapState.viewport.worldBounds.minX,
                mapState.viewport.worldBounds.minY
            )
        )
        val dul = currentTileSchemeSettings.projection.toProjectedCoordinate(
            mapState.viewport.projection.toGeoCoordinate(
                mapState.viewport.worldBounds.minX,
                mapState.viewport.worldBounds.maxY
            )
        )
        val dur = currentTileSchemeSettings.projection.toProjectedCoordinate(
            mapState.viewport.projection.toGeoCoordinate(
                mapState.viewport.worldBounds.maxX,
                mapState.viewport.worldBounds.maxY
            )
        )
        val dlr = currentTileSchemeSettings.projection.toProjectedCoordinate(
            mapState.viewport.projection.toGeoCoordinate(
                mapState.viewport.worldBounds.maxX,
                mapState.viewport.worldBounds.minY
            )
        )
        val minX = min(dll.x, dul.x)
        val maxX = max(dlr.x, dur.x)
        val minY = min(dll.y, dlr.y)
        val maxY = max(dul.y, dur.y)
        return currentTileSchemeSettings.getTileIDs(minX, minY, abs(maxX - minX), abs(maxY - minY))
    }

    // Each tile corner is projected to display coordinates separately, so the result can be a
    // general quadrilateral. The order is (minX,minY), (minX,maxY), (maxX,maxY), (maxX,minY).
    private fun getTargetTileBoundary(tileID: TileID): List<RasterCoordinate> {
        val nativeTileBounds = tileSchemeSettings.getTileBounds(tileID)
        val dll = mapState.viewport.toDisplayCoordinate(
            tileSchemeSettings.projection.toGeoCoordinate(
                nativeTileBounds.minX,
                nativeTileBounds.minY
            )
        )
        val dul = mapState.viewport.toDisplayCoordinate(
            tileSchemeSettings.projection.toGeoCoordinate(
                nativeTileBounds.minX,
                nativeTileBounds.maxY
            )
        )
        val dur = mapState.viewport.toDisplayCoordinate(
            tileSchemeSettings.projection.toGeoCoordinate(
                nativeTileBounds.maxX,
                nativeTileBounds.maxY
            )
        )
        val dlr = mapState.viewport.toDisplayCoordinate(
            tileSchemeSettings.projection.toGeoCoordinate(
                nativeTileBounds.maxX,
                nativeTileBounds.minY
            )
        )
        return listOf(dll, dul, dur, dlr)
    }

}
