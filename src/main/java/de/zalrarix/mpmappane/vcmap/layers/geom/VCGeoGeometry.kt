/*
 * A geo geometry that draws itself onto a VCDrawScope with a given alpha.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpmappane.core.layers.geom.GeoGeometry
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope

interface VCGeoGeometry : GeoGeometry {
    fun render(mapDrawScope: VCDrawScope, globalAlpha: Double)
}
