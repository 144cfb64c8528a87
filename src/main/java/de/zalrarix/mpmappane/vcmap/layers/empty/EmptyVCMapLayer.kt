/*
 * Provides a map layer that keeps an id and its graphics but draws nothing, since render is empty;
 * the class is open for subclasses.
 */
package de.zalrarix.mpmappane.vcmap.layers.empty

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer

open class EmptyVCMapLayer(id: String, override val graphics: VCGraphics) : AbstractVMapLayer(id), VCMapLayer {

    override fun render(mapDrawScope: VCDrawScope) {
        // nothing to draw
    }

}
