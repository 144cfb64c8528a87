/*
 * Shifts by renderOffset and then scales; for example, x=110, offset 100 and scale 2 give 20f.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate

class RenderTrafo(val renderOffset: ProjectedCoordinate, val renderScale: Double) {
    fun transformX(x: Double) = (renderScale * (x - renderOffset.x)).toFloat()
    fun transformY(y: Double) = (renderScale * (y - renderOffset.y)).toFloat()
}
