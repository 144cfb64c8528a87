/*
 * Implementations cache projected data in prepare and rebuild only as much as the new viewport
 * needs.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.mpcore.gis.raster.Viewport

/**
 * Something placed on the map by geo coordinates; a layer prepares it for each new viewport before
 * it is drawn.
 */
interface GeoGeometry {
    fun prepare(viewport: Viewport)
}
