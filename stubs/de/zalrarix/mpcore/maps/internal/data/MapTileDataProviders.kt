// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.maps.internal.data

import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider
import de.zalrarix.mpcore.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource
import de.zalrarix.mpcore.maps.model.sources.fillTemplate
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/** Reads each tile file at once and answers it (null when missing or unreadable). */
class LocalMapTileDataProvider(private val source: LocalMapTileSource) : MapTileDataProvider {
    override val minZoom: Int get() = source.minZoom
    override val maxZoom: Int get() = source.maxZoom

    override fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>) {
        for (tileID in tileIDs) {
            val data = try {
                File(fillTemplate(source.pathTemplate, tileID)).takeIf { it.isFile }?.readBytes()
            } catch (e: IOException) {
                null
            }
            receiver.accept(tileID, requestID, data)
        }
    }
}

/** GETs each tile asynchronously with OkHttp; answers the body, or null on an error status or failure. */
class WebMapTileDataProvider(
    private val source: WebMapTileSource,
    private val client: OkHttpClient,
    private val userAgent: String
) : MapTileDataProvider {
    override val minZoom: Int get() = source.minZoom
    override val maxZoom: Int get() = source.maxZoom

    override fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>) {
        for (tileID in tileIDs) {
            val request = try {
                Request.Builder().url(fillTemplate(source.urlTemplate, tileID)).header("User-Agent", userAgent).build()
            } catch (e: IllegalArgumentException) {
                receiver.accept(tileID, requestID, null)
                continue
            }
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = receiver.accept(tileID, requestID, null)

                override fun onResponse(call: Call, response: Response) {
                    val data = try {
                        response.use { if (it.isSuccessful) it.body?.bytes() else null }
                    } catch (e: IOException) {
                        null
                    }
                    receiver.accept(tileID, requestID, data)
                }
            })
        }
    }
}
