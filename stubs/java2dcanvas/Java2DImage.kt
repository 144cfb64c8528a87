// Stand-in for the platform canvas a program hands to the library; not part of the library.
package java2dcanvas

import de.zalrarix.mpmappane.vcgraphics.VCImage
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.awt.image.DataBufferInt
import java.awt.image.Raster

/**
 * ARGB pixels, row-major, one Int each.
 */
class Java2DImage(override val width: Int, override val height: Int, override val buffer: IntArray) : VCImage {

    init {
        require(buffer.size == width * height) { "Buffer holds ${buffer.size} pixels, not $width x $height" }
    }

    /**
     * An ARGB BufferedImage on the same buffer, so it shows later changes to buffer.
     */
    val bufferedImage: BufferedImage by lazy {
        val masks = intArrayOf(0xFF0000, 0xFF00, 0xFF, 0xFF000000.toInt())
        val raster = Raster.createPackedRaster(DataBufferInt(buffer, buffer.size), width, height, width, masks, null)
        BufferedImage(ColorModel.getRGBdefault(), raster, false, null)
    }

}
