/*
 * Draws a circle of fixed ground radius around a geographic location. On a viewport change, and on
 * a viewport-and-projection change after the superclass handler, updateData turns the location
 * into display coordinates and the radius from meters into pixels. render only draws these cached
 * values, which stay zero until updateData first runs.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGeoMarker
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

/**
 * A [GeoCircle] is used to display a circle on the map.
 */

class GeoCircle(location: GeoCoordinate, val radiusMeters: Double,
                val shapeStyles: List<VCShapeStyle>) : AbstractGeoMarker(), VCGeoGeometry {

    private var x: Double = 0.0

    private var y: Double = 0.0

    private var radius: Double = 0.0

    init {
        this.location = location
    }

    override fun onViewportChange() {
        updateData()
    }

    override fun onViewportAndProjectionChange() {
        super.onViewportAndProjectionChange()
        updateData()
    }

    private fun updateData() {
        val r = viewport.projection.toProjectedDistance(this.location, radiusMeters)
        val d = viewport.toDisplayCoordinate(this.worldLocation)
        x = d.x
        y = d.y
        // Projected distance divided by meters per pixel gives pixels; for example, 500 projected
        // meters at 2 meters per pixel give a radius of 250.
        radius = r / viewport.worldMetersPerPixel
    }

    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        mapDrawScope.drawCircle(x,y,radius,globalAlpha,shapeStyles)
    }

}
