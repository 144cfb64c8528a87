// Stand-in for the platform canvas a program hands to the library; not part of the library.
package java2dcanvas

import de.zalrarix.mpmappane.vcgraphics.VCPath
import java.awt.geom.Path2D

/**
 * A VCPath on a Path2D with the non-zero winding rule: a sub-path added against the direction of
 * the one around it cuts a hole. defaultDirection true is clockwise on the screen (y down).
 */
class Java2DPath : VCPath {

    val path2D = Path2D.Double(Path2D.WIND_NON_ZERO)

    override fun clear() = path2D.reset()

    override fun close() {
        if (path2D.currentPoint != null) path2D.closePath()
    }

    override fun moveTo(x: Double, y: Double) = path2D.moveTo(x, y)

    /**
     * Starts a sub-path at (x, y) when there is none yet.
     */
    override fun lineTo(x: Double, y: Double) {
        if (path2D.currentPoint == null) path2D.moveTo(x, y) else path2D.lineTo(x, y)
    }

    /**
     * A closed circle of four cubic arcs, starting at its rightmost point.
     */
    override fun addCircle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) {
        val k = 0.5522847498 * radius
        val s = if (defaultDirection) 1.0 else -1.0
        val r = radius
        path2D.moveTo(x + r, y)
        path2D.curveTo(x + r, y + s * k, x + k, y + s * r, x, y + s * r)
        path2D.curveTo(x - k, y + s * r, x - r, y + s * k, x - r, y)
        path2D.curveTo(x - r, y - s * k, x - k, y - s * r, x, y - s * r)
        path2D.curveTo(x + k, y - s * r, x + r, y - s * k, x + r, y)
        path2D.closePath()
    }

    /**
     * A closed square of side 2 * radius centred on (x, y).
     */
    override fun addRectangle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) =
        addRectangle(x - radius, y - radius, 2 * radius, 2 * radius, defaultDirection)

    /**
     * A closed rectangle with its top left corner at (x, y).
     */
    override fun addRectangle(x: Double, y: Double, width: Double, height: Double,
        defaultDirection: Boolean) {
        path2D.moveTo(x, y)
        if (defaultDirection) {
            path2D.lineTo(x + width, y)
            path2D.lineTo(x + width, y + height)
            path2D.lineTo(x, y + height)
        } else {
            path2D.lineTo(x, y + height)
            path2D.lineTo(x + width, y + height)
            path2D.lineTo(x + width, y)
        }
        path2D.closePath()
    }

}
