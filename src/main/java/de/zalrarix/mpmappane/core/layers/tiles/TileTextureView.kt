/*
 * Exposes only the tile ID; placement and drawing belong to the implementations.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.mpcore.gis.tiles.TileID

/**
 * One tile shown as a texture, managed by an AbstractTileTextureViewManager.
 */
interface TileTextureView {
    val tileID: TileID
}
