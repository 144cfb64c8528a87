/*
 * Keeps one geo location projected into the current viewport's projection for a marker-like
 * geometry. prepare reprojects only on the first viewport or when the projection changes;
 * otherwise it calls the onViewportChange hook. A subclass calls updateTranslate after setting
 * location, which reprojects at once if a viewport is already known. location must be set before
 * the first prepare.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate
import de.zalrarix.mpcore.gis.raster.Viewport

/**
 * A geometry anchored at one location, optionally turned by an azimuth.
 */
abstract class AbstractGeoMarker : GeoGeometry {

    /**
     * The setter is renamed on the JVM so a subclass may declare its own setLocation.
     */
    @set:JvmName("assignLocation")
    protected lateinit var location: GeoCoordinate

    protected var azimuthDeg: Double = 0.0

    protected lateinit var viewport: Viewport

    /**
     * The location in the viewport's projection.
     */
    protected lateinit var worldLocation: ProjectedCoordinate

    /**
     * The location is projected again only on the first viewport or when the projection changed.
     */
    override fun prepare(viewport: Viewport) {
        // Panning or zooming alone keeps worldLocation, because a projected coordinate depends
        // only on the projection.
        val projectionChanged = !this::viewport.isInitialized || this.viewport.projection != viewport.projection
        this.viewport = viewport
        if (projectionChanged) onViewportAndProjectionChange() else onViewportChange()
    }

    protected open fun onViewportAndProjectionChange() {
        // Throws if location was never set.
        worldLocation = viewport.projection.toProjectedCoordinate(location)
    }

    /**
     * Does nothing by default; a subclass that caches display-dependent values overrides it.
     */
    protected open fun onViewportChange() {
    }

    /**
     * Called after the location changed; before the first viewport there is nothing to update.
     */
    protected fun updateTranslate() {
        if (this::viewport.isInitialized) onViewportAndProjectionChange()
    }

    /**
     * Called after the azimuth changed; rendering reads azimuthDeg, so nothing is cached.
     */
    protected fun updateRotate() {
    }
}
