// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.maps.model.data

import de.zalrarix.mpcore.gis.tiles.TileID

/** Receives the data of one requested tile; null when it could not be had. */
fun interface MapTileDataReceiver {
    fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?)
}

/** Delivers tile data, at once or later, one [MapTileDataReceiver.accept] per requested tile. */
interface MapTileDataProvider {
    val minZoom: Int
    val maxZoom: Int
    fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>)
}
