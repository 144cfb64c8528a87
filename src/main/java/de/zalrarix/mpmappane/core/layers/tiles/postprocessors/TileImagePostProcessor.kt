/*
 * Having a single method lets a lambda serve. AbstractTileManager calls it once per accepted tile,
 * under its lock, with the current scheme settings.
 */
package de.zalrarix.mpmappane.core.layers.tiles.postprocessors

import de.zalrarix.mpcore.gis.tiles.GeoTileSchemeSettings
import de.zalrarix.mpcore.gis.tiles.TileID

/**
 * Changes a tile image in place through its codec, e.g. to tint or dim it. The caller reads the
 * result from the codec's processedImage afterwards.
 */
fun interface TileImagePostProcessor {
    fun process(tileImageCodec: TileImageCodec<*>, tileSchemeSettings: GeoTileSchemeSettings, tileID: TileID)
}
