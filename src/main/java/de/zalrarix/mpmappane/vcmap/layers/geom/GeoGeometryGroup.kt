package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.raster.Viewport
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope

/**
 * The [GeoGeometryGroup] can group GeoGeometries for display. Geometries can be any
 * geometries that implement the [VCGeoGeometry] interface.
 */

class GeoGeometryGroup(val geometries: List<VCGeoGeometry>) : VCGeoGeometry {

    /**
     * Hands the same viewport to every member, in list order.
     */
    override fun prepare(viewport: Viewport) {
        geometries.forEach { g -> g.prepare(viewport) }
    }

    /**
     * Members draw in list order with a shared globalAlpha; an empty group draws nothing.
     */
    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        geometries.forEach { g -> g.render(mapDrawScope, globalAlpha) }
    }

}
