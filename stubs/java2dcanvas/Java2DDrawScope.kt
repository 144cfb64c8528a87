// Stand-in for the platform canvas a program hands to the library; not part of the library.
package java2dcanvas

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import org.locationtech.jts.geom.util.AffineTransformation
import java.awt.AlphaComposite
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage

/**
 * Draws onto g (antialiased, bilinear); every with* call restores transform, clip and composite.
 */
class Java2DDrawScope(val g: Graphics2D) : VCDrawScope {

    init {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
    }

    /**
     * Draws into image; call dispose() when done.
     */
    constructor(image: BufferedImage) : this(image.createGraphics())

    fun dispose() = g.dispose()

    override fun drawRect(x: Double, y: Double, width: Double, height: Double, globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>) = drawShape(Rectangle2D.Double(x, y, width, height), globalAlpha, shapeStyles)

    override fun drawCircle(x: Double, y: Double, radius: Double, globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>) =
        drawShape(Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius), globalAlpha, shapeStyles)

    override fun drawPath(path: VCPath, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) =
        drawShape((path as Java2DPath).path2D, globalAlpha, shapeStyles)

    override fun withTransformation(affineTransformation: AffineTransformation,
        drawBlock: VCDrawScope.() -> Unit) = withSavedState(drawBlock) {
        val m = affineTransformation.matrixEntries // m00 m01 m02 m10 m11 m12
        g.transform(AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]))
    }

    override fun withTranslation(deltaX: Double, deltaY: Double, drawBlock: VCDrawScope.() -> Unit) =
        withSavedState(drawBlock) { g.translate(deltaX, deltaY) }

    /**
     * Positive degrees turn clockwise on the screen (y down) about (x, y).
     */
    override fun withRotation(x: Double, y: Double, deltaDegrees: Double, drawBlock: VCDrawScope.() -> Unit) =
        withSavedState(drawBlock) { g.rotate(Math.toRadians(deltaDegrees), x, y) }

    override fun withScaling(x: Double, y: Double, deltaScale: Double, drawBlock: VCDrawScope.() -> Unit) =
        withSavedState(drawBlock) {
            g.translate(x, y)
            g.scale(deltaScale, deltaScale)
            g.translate(-x, -y)
        }

    override fun withClipPath(path: VCPath, drawBlock: VCDrawScope.() -> Unit) =
        withSavedState(drawBlock) { g.clip((path as Java2DPath).path2D) }

    /**
     * Draws image with its top left corner at (0, 0) in current coordinates.
     */
    override fun drawImage(image: VCImage, globalAlpha: Double) = withAlpha(globalAlpha) {
        g.drawImage((image as Java2DImage).bufferedImage, 0, 0, null)
    }

    private fun drawShape(shape: Shape, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) =
        withAlpha(globalAlpha) {
            for (style in shapeStyles) {
                when (style) {
                    is Java2DFillStyle -> {
                        g.color = style.color
                        g.fill(shape)
                    }
                    is Java2DStrokeStyle -> {
                        g.color = style.color
                        g.stroke = style.stroke
                        g.draw(shape)
                    }
                }
            }
        }

    private inline fun withAlpha(globalAlpha: Double, block: () -> Unit) {
        val composite = g.composite
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, globalAlpha.coerceIn(0.0, 1.0).toFloat())
        try {
            block()
        } finally {
            g.composite = composite
        }
    }

    private inline fun withSavedState(drawBlock: VCDrawScope.() -> Unit, change: () -> Unit) {
        val transform = g.transform
        val clip = g.clip
        val composite = g.composite
        try {
            change()
            drawBlock()
        } finally {
            g.transform = transform
            g.clip = clip
            g.composite = composite
        }
    }

}
