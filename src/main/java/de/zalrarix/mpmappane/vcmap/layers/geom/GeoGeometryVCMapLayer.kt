/*
 * A map layer that stores geo geometries in its base class and draws each of them on a VCGraphics
 * draw scope using the layer's opacity.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.geom.GeoGeometryVMapLayer

open class GeoGeometryVCMapLayer(id: String, override val graphics: VCGraphics) : GeoGeometryVMapLayer(id), VCMapLayer {
    fun addGeoGeometry(geoGeometry: VCGeoGeometry) = super.addGeoGeometry(geoGeometry)
    fun removeGeoGeometry(geoGeometry: VCGeoGeometry) = super.removeGeoGeometry(geoGeometry)

    /**
     * Every stored geometry is cast to VCGeoGeometry, so entries must arrive through the typed add
     * methods above; opacity is converted to the alpha passed to each render.
     */
    override fun render(mapDrawScope: VCDrawScope) = getGeoGeometries().forEach { (it as VCGeoGeometry).render(mapDrawScope, opacity.toDouble()) }
}
