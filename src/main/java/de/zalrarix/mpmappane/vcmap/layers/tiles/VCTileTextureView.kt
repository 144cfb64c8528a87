/*
 * Narrows TileTextureView to a VC type without adding any members.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpmappane.core.layers.tiles.TileTextureView

interface VCTileTextureView : TileTextureView
