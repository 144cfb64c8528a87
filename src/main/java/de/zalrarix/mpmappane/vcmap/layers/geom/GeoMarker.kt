/*
 * Draws a path symbol at a geographic location, turned by its azimuth plus the viewport rotation.
 * Viewport and projection callbacks cache the display position in deltaX and deltaY. At render
 * time the code translates to that cached point, rotates and draws markerPath around the origin.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGeoMarker
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

open class GeoMarker(location: GeoCoordinate, val markerPath: VCPath, azimuthDeg: Double, val shapeStyles: List<VCShapeStyle>) : AbstractGeoMarker(), VCGeoGeometry {
    /**
     * These hold the cached display coordinates of worldLocation and stay 0.0 until the first
     * viewport callback.
     */
    private var deltaX: Double = 0.0
    private var deltaY: Double = 0.0

    init {
        this.location = location
        this.azimuthDeg = azimuthDeg
    }

    fun setLocation(location: GeoCoordinate) {
        this.location = location
        updateTranslate()
    }

    fun setAzimuth(azimuthDeg: Double) {
        this.azimuthDeg = azimuthDeg
        updateRotate()
    }

    override protected fun onViewportAndProjectionChange() {
        // updateData reads worldLocation, so the base class handling runs before it.
        super.onViewportAndProjectionChange()
        updateData()
    }
    override protected fun onViewportChange() {
        updateData()
    }
    private fun updateData() {
        val d = viewport.toDisplayCoordinate(worldLocation)
        deltaX = d.x
        deltaY = d.y
    }
    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        // For example, a viewport rotation of 30 with an azimuth of 45 gives 75 degrees about the
        // translated origin.
        val deltaDegrees = viewport.rotation + azimuthDeg
        mapDrawScope.withTranslation(deltaX, deltaY) { withRotation(0.0, 0.0, deltaDegrees) { drawPath(markerPath, globalAlpha, shapeStyles) } }
    }
}
