// Stand-in for the platform canvas a program hands to the library; not part of the library.
package java2dcanvas

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import java.awt.image.BufferedImage

/**
 * A width x height ARGB image to draw on; write image with ImageIO when done.
 */
class Java2DCanvas(val width: Int, val height: Int) {

    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)

    val graphics = Java2DGraphics()

    /**
     * Runs drawBlock with a fresh scope on image.
     */
    fun draw(drawBlock: VCDrawScope.() -> Unit) {
        val scope = Java2DDrawScope(image)
        try {
            scope.drawBlock()
        } finally {
            scope.dispose()
        }
    }

}
