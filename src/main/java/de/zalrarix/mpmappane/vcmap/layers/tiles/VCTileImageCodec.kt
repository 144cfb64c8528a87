/*
 * Gives a post-processor per-pixel ARGB read and write access to a VCImage through its IntArray
 * buffer, then builds an image from the edited buffer. Width, height and buffer are captured once,
 * at construction.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage

class VCTileImageCodec(inputImage: VCImage, val graphics: VCGraphics) : TileImageCodec<VCImage> {

    private val imgWidth: Int = inputImage.width
    private val imgHeight: Int = inputImage.height
    private val buffer: IntArray = inputImage.buffer

    /**
     * Row-major order, for example width 256 and (3, 2) give 515. x is not checked against the
     * width.
     */
    private fun index(x: Int, y: Int) = y * imgWidth + x

    override fun argb(x: Int, y: Int): Int {
        return buffer[index(x, y)]
    }

    override fun setArgb(x: Int, y: Int, argb: Int) {
        buffer[index(x, y)] = argb
    }

    override fun imageWidth(): Int {
        return imgWidth
    }

    override fun imageHeight(): Int {
        return imgHeight
    }

    override fun processedImage(): VCImage {
        return graphics.imageFromArgb(buffer, imgWidth, imgHeight)
    }

}
