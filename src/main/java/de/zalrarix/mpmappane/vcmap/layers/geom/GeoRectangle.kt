/*
 * Draws an axis-aligned display rectangle centred on a geographic location, with half-sizes given
 * in meters. On each viewport or projection change, both radii become projected distances at the
 * location. The two opposite projected corners are then mapped to display space, and the
 * normalized box is cached for render.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGeoMarker
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import kotlin.math.abs
import kotlin.math.min

class GeoRectangle(
        location: GeoCoordinate,
        val radiusXMeters: Double,
        val radiusYMeters: Double,
        val shapeStyles: List<VCShapeStyle>,
) : AbstractGeoMarker(), VCGeoGeometry {
    /**
     * These hold the cached display rectangle, which stays zero-sized until the first viewport
     * callback.
     */
    private var x: Double = 0.0
    private var y: Double = 0.0
    private var width: Double = 0.0
    private var height: Double = 0.0

    init {
        this.location = location
    }

    override protected fun onViewportAndProjectionChange() {
        super.onViewportAndProjectionChange()
        updateData()
    }
    override protected fun onViewportChange() {
        updateData()
    }
    private fun updateData() {
        // The projected distance is measured at location, so the same meters can give a different
        // size at a different location.
        val rx = viewport.projection.toProjectedDistance(location, radiusXMeters)
        val ry = viewport.projection.toProjectedDistance(location, radiusYMeters)
        val p1 = viewport.projection.createProjectedCoordinate(worldLocation.x - rx, worldLocation.y - ry)
        val p2 = viewport.projection.createProjectedCoordinate(worldLocation.x + rx, worldLocation.y + ry)
        val d1 = viewport.toDisplayCoordinate(p1)
        val d2 = viewport.toDisplayCoordinate(p2)
        // Taking min and abs keeps the box valid whatever the corner order; for example,
        // d1=(10,80) and d2=(50,20) give x=10, y=20, width=40 and height=60.
        x = min(d1.x, d2.x)
        y = min(d1.y, d2.y)
        width = abs(d1.x - d2.x)
        height = abs(d1.y - d2.y)
    }
    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        mapDrawScope.drawRect(x, y, width, height, globalAlpha, shapeStyles)
    }
}
