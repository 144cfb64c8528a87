/*
 * Draws one open geo path between an interpolator's two endpoints. The geographic shape comes from
 * a line generator that the ellipsoid builds from the interpolator, and the projection's
 * straight-line generator projects it.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.EllipsoidFactory
import de.zalrarix.mpcore.gis.geo.GeoLineGenerator
import de.zalrarix.mpcore.gis.geo.GeoLineInterpolator
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpcore.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

class GeoInterpolatedLine(interpolatedGeoLine: GeoLineInterpolator, shapeStyles: List<VCShapeStyle>, graphics: VCGraphics) : AbstractGeoPath(listOf(interpolatedGeoLine.from, interpolatedGeoLine.to), false, shapeStyles, graphics) {
    /**
     * Created once per instance from whatever EllipsoidFactory.get() returns at construction time.
     */
    private val geoInterpolatedLineGenerator = EllipsoidFactory.get().createGeoLineGenerator(interpolatedGeoLine)

    override protected fun getGeoLineGenerator() = geoInterpolatedLineGenerator
    /**
     * This is read from viewport.projection on every call, so it follows projection changes.
     */
    override protected fun getProjectedLineGenerator() = viewport.projection.getProjectedLineGenerator(GeoLineType.STRAIGHT)
}
