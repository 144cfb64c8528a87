/*
 * Adapts GenericGeoPathRenderer to VCPath. New paths come from graphics, and every moveTo and
 * lineTo coordinate is mapped through renderTrafo before being forwarded.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpmappane.core.util.GenericGeoPathRenderer
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath

class PathRenderer(val graphics: VCGraphics, val renderTrafo: RenderTrafo?) : GenericGeoPathRenderer<VCPath>() {
    override fun newPath() = graphics.path()
    override fun clear(path: VCPath) = path.clear()
    override fun close(path: VCPath) = path.close()
    /**
     * renderTrafo must be non-null here, because !! throws otherwise; its Float result is widened
     * back to Double.
     */
    override fun moveTo(x: Double, y: Double, path: VCPath) = path.moveTo(renderTrafo!!.transformX(x).toDouble(), renderTrafo!!.transformY(y).toDouble())
    override fun lineTo(x: Double, y: Double, path: VCPath) = path.lineTo(renderTrafo!!.transformX(x).toDouble(), renderTrafo!!.transformY(y).toDouble())
}
