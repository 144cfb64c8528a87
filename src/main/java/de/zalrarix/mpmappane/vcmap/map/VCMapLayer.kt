package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vmap.VMapLayer

/**
 * Only layers of this type can be added to a VCMapPane, since its render loop casts every visible
 * layer to it.
 */
interface VCMapLayer : VMapLayer {
    val graphics: VCGraphics
    /**
     * Called by VCMapPane.renderCanvas only while visible is true.
     */
    fun render(mapDrawScope: VCDrawScope)
}
