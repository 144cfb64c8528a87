/*
 * Holds the viewport plus the ref-point and orientation flags, and derives every pan, zoom,
 * rotation, resize and reprojection from them as a new value. All changes go through changed,
 * which returns this when the result equals the current state. Zoom, rotation and translation
 * around a pivot go through keepAt. It applies the change, finds where the pivot's world point now
 * lands, then shifts the world ref point so that point lands where it should. While the north-up
 * lock holds, every rotation returns this.
 */
package de.zalrarix.mpmappane.core.map

import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate
import de.zalrarix.mpcore.gis.proj.Projection
import de.zalrarix.mpcore.gis.raster.RasterBounds
import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpcore.gis.raster.RelativePosition
import de.zalrarix.mpcore.gis.raster.Viewport

/**
 * Immutable view state of a map pane: every with* call returns a new state, or this same instance
 * when nothing changes, so the pane can skip notifying its layers.
 */
data class MapState(
    val viewport: Viewport,
    val relativeDisplayRefPoint: RelativePosition,
    val useRelativeDisplayRefPoint: Boolean,
    val mapOrientationNorthUp: Boolean
) {

    /**
     * Moves the display ref point; the world ref point stays, so the map shifts with it.
     */
    fun withDisplayRefPoint(displayRefPoint: RasterCoordinate) =
        changed(viewport = viewport.copy(displayRefPoint = displayRefPoint))

    /**
     * Stores the relative ref point and puts the display ref point there within the bounds.
     */
    fun withRasterDisplayRefPoint(relativeDisplayRefPoint: RelativePosition) = changed(
        viewport = viewport.copy(displayRefPoint = toRaster(viewport.displayBounds, relativeDisplayRefPoint)),
        relativeDisplayRefPoint = relativeDisplayRefPoint
    )

    /**
     * While the relative ref point is in use, the display ref point follows it into the new bounds.
     */
    fun withDisplayBounds(displayBounds: RasterBounds) = changed(
        viewport = viewport.copy(
            displayBounds = displayBounds,
            displayRefPoint = if (useRelativeDisplayRefPoint) toRaster(displayBounds, relativeDisplayRefPoint)
            else viewport.displayRefPoint
        )
    )

    /**
     * Turning it on does not move the display ref point yet; the next withDisplayBounds or
     * withRasterDisplayRefPoint does.
     */
    fun withUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint: Boolean) =
        changed(useRelativeDisplayRefPoint = useRelativeDisplayRefPoint)

    /**
     * Anchors both ref points at the given display point without moving the map.
     */
    fun withBothRefPoints(relativeDisplayRefPoint: RelativePosition) =
        withBothRefPoints(toRaster(viewport.displayBounds, relativeDisplayRefPoint))

    /**
     * The world point is read from the current viewport before the copy, so both ref points name
     * the same place.
     */
    fun withBothRefPoints(displayRefPoint: RasterCoordinate) = changed(
        viewport = viewport.copy(
            worldRefPoint = viewport.toProjectedCoordinate(displayRefPoint),
            displayRefPoint = displayRefPoint
        )
    )

    /**
     * Centres the map on the given world point: it is shown at the relative ref point.
     */
    fun withBothRefPoints(worldRefPoint: ProjectedCoordinate) = changed(
        viewport = viewport.copy(
            worldRefPoint = worldRefPoint,
            displayRefPoint = toRaster(viewport.displayBounds, relativeDisplayRefPoint)
        )
    )

    /**
     * Keeps the display ref point, so the given world point moves to wherever that display point
     * is.
     */
    fun withWorldRefPoint(worldRefPoint: ProjectedCoordinate) =
        changed(viewport = viewport.copy(worldRefPoint = worldRefPoint))

    /**
     * scale is a denominator: withScaleBy divides it to zoom in, so a larger value shows more
     * area.
     */
    fun withScale(scale: Double) = changed(viewport = viewport.copy(scale = scale))

    fun withDPI(dpi: Double) = changed(viewport = viewport.copy(dpi = dpi))

    /**
     * The world ref point is carried into the new projection, so the same place stays put.
     */
    fun withProjection(projection: Projection): MapState {
        // The same projection returns this, so the ref point is not rounded through geo
        // coordinates.
        if (projection == viewport.projection) return this
        val geoRefPoint = viewport.projection.toGeoCoordinate(viewport.worldRefPoint.x, viewport.worldRefPoint.y)
        return changed(
            viewport = viewport.copy(
                projection = projection,
                worldRefPoint = projection.toProjectedCoordinate(geoRefPoint)
            )
        )
    }

    /**
     * A factor above 1 zooms in: the scale denominator is divided by it.
     */
    fun withScaleBy(factor: Double) = withScale(viewport.scale / factor)

    /**
     * Example: factor 2 at scale 25000 gives 12500, and the world point under pivot is shifted
     * back under pivot.
     */
    fun withScaleBy(factor: Double, pivot: RasterCoordinate) =
        keepAt(viewport.copy(scale = viewport.scale / factor), pivot, pivot)

    /**
     * Degrees are added as given; this code does not wrap them at 360.
     */
    fun withRotationBy(deltaDeg: Double) =
        if (mapOrientationNorthUp) this else changed(viewport = viewport.copy(rotation = viewport.rotation + deltaDeg))

    /**
     * The world point under pivot stays under pivot while the map turns.
     */
    fun withRotationBy(deltaDeg: Double, pivot: RasterCoordinate) =
        if (mapOrientationNorthUp) this
        else keepAt(viewport.copy(rotation = viewport.rotation + deltaDeg), pivot, pivot)

    /**
     * Moves the map content by the given display pixels.
     */
    fun withTranslationBy(deltaX: Double, deltaY: Double) = changed(viewport = translated(viewport, deltaX, deltaY))

    /**
     * from and to differ by the delta, so the world point under pivot ends up deltaX, deltaY
     * pixels further on.
     */
    fun withTranslationBy(deltaX: Double, deltaY: Double, pivot: RasterCoordinate) =
        keepAt(viewport, pivot, RasterCoordinate(pivot.x + deltaX, pivot.y + deltaY))

    /**
     * Sets the rotation outright, unlike withRotationBy, which adds to it.
     */
    fun withMapOrientation(mapOrientation: Double) =
        if (mapOrientationNorthUp) this else changed(viewport = viewport.copy(rotation = mapOrientation))

    /**
     * Turning the lock on sets north up; while it holds, rotations change nothing.
     */
    fun withMapOrientationNorthUp(mapOrientationNorthUp: Boolean) = changed(
        viewport = if (mapOrientationNorthUp) viewport.copy(rotation = 0.0) else viewport,
        mapOrientationNorthUp = mapOrientationNorthUp
    )

    /**
     * Applies the new viewport and shifts it so that the world point shown at from in the current
     * viewport is shown at to.
     */
    private fun keepAt(newViewport: Viewport, from: RasterCoordinate, to: RasterCoordinate): MapState {
        // landed is where the old pivot's world point falls in the new viewport. Example: landed
        // (430, 310) with to (400, 300) gives a shift of (-30, -10).
        val landed = newViewport.toDisplayCoordinate(viewport.toProjectedCoordinate(from))
        return changed(viewport = translated(newViewport, to.x - landed.x, to.y - landed.y))
    }

    /**
     * For a delta of (10, 0), the world point shown 10 px left of the display ref point becomes
     * the world ref point, so the content moves 10 px to the right.
     */
    private fun translated(viewport: Viewport, deltaX: Double, deltaY: Double) = viewport.copy(
        worldRefPoint = viewport.toProjectedCoordinate(
            RasterCoordinate(viewport.displayRefPoint.x - deltaX, viewport.displayRefPoint.y - deltaY)
        )
    )

    private fun changed(
        viewport: Viewport = this.viewport,
        relativeDisplayRefPoint: RelativePosition = this.relativeDisplayRefPoint,
        useRelativeDisplayRefPoint: Boolean = this.useRelativeDisplayRefPoint,
        mapOrientationNorthUp: Boolean = this.mapOrientationNorthUp
    ): MapState {
        val newMapState = MapState(viewport, relativeDisplayRefPoint, useRelativeDisplayRefPoint, mapOrientationNorthUp)
        // Data-class equality compares all four fields, and returning this for an equal state lets
        // callers test identity to see that nothing changed.
        return if (newMapState == this) this else newMapState
    }

    companion object {

        val RELATIVE_CENTER_POINT = RelativePosition(0.5, 0.5)

        /**
         * Example: bounds (0, 0, 800, 600) with (0.5, 0.5) give (400, 300).
         */
        private fun toRaster(bounds: RasterBounds, position: RelativePosition) =
            RasterCoordinate(bounds.x + position.x * bounds.width, bounds.y + position.y * bounds.height)

        /**
         * Web Mercator at 96 DPI, north up, with the world origin at the centre of 800 x 600 pixels.
         */
        val DEFAULT: MapState = GISContext.get().let { gis ->
            val bounds = gis.viewportFactory.createRasterBounds(0.0, 0.0, 800.0, 600.0)
            val projection = gis.projectionFactory.createProjection("EPSG:3857")
            // true turns on the relative ref point, so a resize keeps the world origin centred;
            // false leaves rotation unlocked.
            MapState(
                Viewport(
                    projection, bounds, 96.0, 50_000_000.0, 0.0,
                    projection.createProjectedCoordinate(0.0, 0.0), toRaster(bounds, RELATIVE_CENTER_POINT)
                ),
                RELATIVE_CENTER_POINT, true, false
            )
        }
    }
}
