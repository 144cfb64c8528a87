/*
 * Maps tile IDs of one zoom level onto envelopes in the map projection. When the map and tile
 * projections are equal it copies the tile's bounds. Otherwise it carries each corner through geo
 * coordinates into the map projection and returns the box around the results.
 */
package de.zalrarix.mpmappane.core.layers.tiles.internal

import de.zalrarix.mpcore.gis.proj.Projection
import de.zalrarix.mpcore.gis.tiles.GeoTileSchemeSettings
import de.zalrarix.mpcore.gis.tiles.TileID
import de.zalrarix.mpcore.util.jts.gf.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import org.locationtech.jts.geom.Envelope

/**
 * accuracy is a tolerance in map units (the callers pass half a display pixel); gf is the factory
 * the caller shares with its geometries.
 */
class MappingInfoImpl(
    val mapProjection: Projection,
    val tileProjection: Projection,
    val tileSchemeSettings: GeoTileSchemeSettings,
    val accuracy: Double,
    private val gf: GeometryFactoryExt
) : MappingInfo {

    // Projections are equal when their CRS names are, so this is fixed for the instance.
    private val compatible = mapProjection == tileProjection

    override fun hasCompatibleProjections(): Boolean = compatible

    /**
     * With compatible projections the tile's own bounds; otherwise the box around its four corners
     * carried through geo coordinates into the map projection.
     */
    override fun getMapTileBounds(tileID: TileID): Envelope {
        val tileBounds = tileSchemeSettings.getTileBounds(tileID)
        // JTS's Envelope(Envelope) copies, so a caller that changes the result leaves the scheme's
        // bounds unchanged.
        if (compatible) return Envelope(tileBounds)
        // A new JTS Envelope starts null, so the first expandToInclude sets it to that one point.
        val mapBounds = Envelope()
        for ((x, y) in listOf(
            tileBounds.minX to tileBounds.minY,
            tileBounds.minX to tileBounds.maxY,
            tileBounds.maxX to tileBounds.maxY,
            tileBounds.maxX to tileBounds.minY
        )) {
            // Each corner goes from tile projection to geo coordinate to map projection.
            val p = mapProjection.toProjectedCoordinate(tileProjection.toGeoCoordinate(x, y))
            mapBounds.expandToInclude(p.x, p.y)
        }
        return mapBounds
    }
}
