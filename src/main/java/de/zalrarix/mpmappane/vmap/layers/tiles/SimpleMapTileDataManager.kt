/*
 * Wraps one MapTileSource and the data provider built from it, exposing the source's grid,
 * projection, scale and format as live getters. Tile requests are passed straight to the provider;
 * the zoom limits come from the provider, not the source. setRenderScale is the only way the
 * source changes: it derives a scaled source, and if that is a different object it rebuilds the
 * provider for it and fires NEW. Listeners such as TileImageVMapLayer then drop cached images made
 * at the old scale. The OkHttp client and user agent are used only when a web provider is built.
 */
package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.gis.proj.Projection
import de.zalrarix.mpcore.gis.tiles.GeoTileSchemeSettings
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.gis.tiles.TileScheme
import de.zalrarix.mpcore.maps.internal.data.LocalMapTileDataProvider
import de.zalrarix.mpcore.maps.internal.data.WebMapTileDataProvider
import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider
import de.zalrarix.mpcore.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource
import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

private val log = logging()

class SimpleMapTileDataManager(
    private val sharedClient: OkHttpClient,
    private val userAgent: String,
    private var tileSource: MapTileSource<*>,
    private val coroutineScope: CoroutineScope
) : MapTileDataManager {
    override var onDataChanged: Consumer<DataChange>? = null
    override val tileProjection: Projection
        get() = tileSource.tileProjection
    override val tileScheme: TileScheme
        get() = tileSource.tileScheme
    // Computed from the current tileSource, so it follows setRenderScale. For example, a nominal
    // size of 256 and intRenderScale 2 give 512 x 512 pixel tiles.
    override val defaultTileSchemeSettings get() = GeoTileSchemeSettings(
        tileSource.tileScheme,
        tileSource.tileProjection,
        tileSource.nominalTileSize * tileSource.intRenderScale,
        tileSource.nominalTileSize * tileSource.intRenderScale
    )
    override val nominalTileSize
        get() = tileSource.nominalTileSize
    override val intRenderScale
        get() = tileSource.intRenderScale
    // Built from the constructor's tileSource during construction and rebuilt whenever
    // setRenderScale swaps the source. It must always match tileSource, because requests and zoom
    // limits go through it.
    private var mapTileDataProvider = createMapTileDataProvider()
    override val levelSwitchFactor
        get() = tileSource.levelSwitchFactor
    override val minZoom
        get() = mapTileDataProvider.minZoom
    override val maxZoom
        get() = mapTileDataProvider.maxZoom
    override val attribution: String
        get() = tileSource.attribution
    override val tileDataFormat: String
        get() = tileSource.format

    // Any source that is not a LocalMapTileSource is cast to WebMapTileSource, so that cast
    // requires it to be one.
    private fun createMapTileDataProvider(): MapTileDataProvider {
        return if (tileSource is LocalMapTileSource) LocalMapTileDataProvider(tileSource as LocalMapTileSource)
        else WebMapTileDataProvider(tileSource as WebMapTileSource, sharedClient, userAgent)
    }

    override fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>) {
        log.debug { "tileSourceClass: ${tileSource::class.java.name}, tileSource: ${tileSource.id}, requestID: $requestID, tileIDs: $tileIDs" }
        mapTileDataProvider.requestTileData(receiver, requestID, tileIDs)
    }

    // Changes are detected by identity. If withRenderScale returns the same instance, nothing
    // happens; a new instance always rebuilds the provider and fires NEW, even when its settings
    // are equal.
    override fun setRenderScale(renderScale: Double) {
        val newTileSource = tileSource.withRenderScale(renderScale)
        if (tileSource !== newTileSource) {
            tileSource = newTileSource
            mapTileDataProvider = createMapTileDataProvider()
            onDataChanged?.accept(DataChange.NEW)
        }
    }

}
