/*
 * Adds a geodetic line type to AbstractGeoPath and uses it to pick both line generators. Each
 * generator is looked up again on every call from the current viewport's projection, so it matches
 * whatever projection is set at that moment.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.EllipsoidFactory
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineGenerator
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpcore.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

/**
 * Base class for line paths with a geodetic [GeoLineType].
 */

abstract class AbstractGeoLinePath(points: List<GeoCoordinate>, closed: Boolean,
    val geoLineType: GeoLineType, shapeStyles: List<VCShapeStyle>, graphics: VCGraphics
) : AbstractGeoPath(points, closed, shapeStyles,graphics) {

    override fun getGeoLineGenerator(): GeoLineGenerator {
        // The shared EllipsoidFactory supplies the generator for this line type on the
        // projection's ellipsoid.
        return EllipsoidFactory.get().getGeoLineGenerator(viewport.projection.ellipsoid, geoLineType)
    }

    override fun getProjectedLineGenerator(): ProjectedLineGenerator {
        // The projection itself supplies the generator for the same line type in projected
        // coordinates.
        return viewport.projection.getProjectedLineGenerator(geoLineType)
    }

}
