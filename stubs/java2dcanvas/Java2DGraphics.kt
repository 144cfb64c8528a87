// Stand-in for the platform canvas a program hands to the library; not part of the library.
package java2dcanvas

import de.zalrarix.mpmappane.vcgraphics.VCColor
import de.zalrarix.mpmappane.vcgraphics.VCColors
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineCap
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineJoin
import java.awt.BasicStroke
import java.awt.Color
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * A color as a packed ARGB Int.
 */
data class Java2DColor(override val argb: Int) : VCColor

/**
 * The named colors of Java2DGraphics.
 */
object Java2DColors : VCColors {
    override val black = Java2DColor(0xFF000000.toInt())
    override val darkGray = Java2DColor(0xFF404040.toInt())
    override val gray = Java2DColor(0xFF808080.toInt())
    override val lightGray = Java2DColor(0xFFC0C0C0.toInt())
    override val white = Java2DColor(0xFFFFFFFF.toInt())
    override val red = Java2DColor(0xFFFF0000.toInt())
    override val green = Java2DColor(0xFF00FF00.toInt())
    override val blue = Java2DColor(0xFF0000FF.toInt())
    override val yellow = Java2DColor(0xFFFFFF00.toInt())
    override val cyan = Java2DColor(0xFF00FFFF.toInt())
    override val magenta = Java2DColor(0xFFFF00FF.toInt())
    override val transparent = Java2DColor(0)
}

/**
 * A style that fills a shape with color.
 */
class Java2DFillStyle(val color: Color) : VCShapeStyle

/**
 * A style that strokes a shape's outline with color and stroke.
 */
class Java2DStrokeStyle(val color: Color, val stroke: BasicStroke) : VCShapeStyle

/**
 * Hands out paths, images, colors and styles that Java2DDrawScope draws.
 */
class Java2DGraphics : VCGraphics {

    override fun path(): VCPath = Java2DPath()

    /**
     * Decodes PNG or JPEG data (anything ImageIO reads) into an ARGB image.
     */
    override fun imageFromBytes(encodedImageData: ByteArray): VCImage {
        val decoded = ImageIO.read(ByteArrayInputStream(encodedImageData))
            ?: throw IllegalArgumentException("Image data in an unknown format")
        val w = decoded.width
        val h = decoded.height
        return Java2DImage(w, h, decoded.getRGB(0, 0, w, h, null, 0, w))
    }

    /**
     * The image keeps rawArgbImageData as its buffer (no copy).
     */
    override fun imageFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): VCImage =
        Java2DImage(width, height, rawArgbImageData)

    override fun colorFromArgb(argb: Int): VCColor = Java2DColor(argb)

    override fun colorFromArgb(red: Int, green: Int, blue: Int, alpha: Int): VCColor =
        Java2DColor((alpha and 255 shl 24) or (red and 255 shl 16) or (green and 255 shl 8) or (blue and 255))

    override val colors: VCColors get() = Java2DColors

    override fun fillStyle(fillColor: VCColor): VCShapeStyle = Java2DFillStyle(Color(fillColor.argb, true))

    /**
     * Width 0.0 gives the thinnest line; a dash array without a positive length draws solid.
     */
    override fun strokeStyle(strokeColor: VCColor, strokeWidth: Double, strokeDashOffset: Double,
        strokeDashArray: DoubleArray, strokeLineCap: VCStrokeLineCap, strokeLineJoin: VCStrokeLineJoin,
        strokeMiterLimit: Double): VCShapeStyle {
        val cap = when (strokeLineCap) {
            VCStrokeLineCap.Butt -> BasicStroke.CAP_BUTT
            VCStrokeLineCap.Round -> BasicStroke.CAP_ROUND
            VCStrokeLineCap.Square -> BasicStroke.CAP_SQUARE
        }
        val join = when (strokeLineJoin) {
            VCStrokeLineJoin.Miter -> BasicStroke.JOIN_MITER
            VCStrokeLineJoin.Round -> BasicStroke.JOIN_ROUND
            VCStrokeLineJoin.Bevel -> BasicStroke.JOIN_BEVEL
        }
        val dashes = strokeDashArray.takeIf { a -> a.all { it >= 0.0 } && a.any { it > 0.0 } }
        // Java2D takes no negative phase; two sums are a whole period even for an odd count.
        val phase = dashes?.let { strokeDashOffset.mod(2 * it.sum()) } ?: 0.0
        val stroke = BasicStroke(strokeWidth.coerceAtLeast(0.0).toFloat(), cap, join,
            strokeMiterLimit.coerceAtLeast(1.0).toFloat(),
            dashes?.map { it.toFloat() }?.toFloatArray(), phase.toFloat())
        return Java2DStrokeStyle(Color(strokeColor.argb, true), stroke)
    }

}
