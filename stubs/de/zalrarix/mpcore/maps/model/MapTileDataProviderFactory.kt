// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.maps.model

import de.zalrarix.mpcore.maps.internal.data.LocalMapTileDataProvider
import de.zalrarix.mpcore.maps.internal.data.WebMapTileDataProvider
import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource
import de.zalrarix.mpcore.maps.model.sources.MapTileSource
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource
import okhttp3.OkHttpClient

/** Makes the provider that fits a tile source; web providers share [client] and [userAgent]. */
class MapTileDataProviderFactory(private val client: OkHttpClient, private val userAgent: String) {
    fun createMapTileDataProvider(source: MapTileSource<*>): MapTileDataProvider = when (source) {
        is LocalMapTileSource -> LocalMapTileDataProvider(source)
        is WebMapTileSource -> WebMapTileDataProvider(source, client, userAgent)
        else -> throw IllegalArgumentException("Unsupported tile source type: ${source::class.java.name}")
    }
}
