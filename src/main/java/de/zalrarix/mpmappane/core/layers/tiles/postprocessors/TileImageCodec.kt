/*
 * Lets a post-processor read and write pixels without knowing the image type I, and returns the
 * result as I.
 */
package de.zalrarix.mpmappane.core.layers.tiles.postprocessors

/**
 * Pixel access to one tile image for a TileImagePostProcessor. Pixels are ARGB ints, (0, 0) is the
 * upper-left corner.
 */
interface TileImageCodec<I> {
    fun argb(x: Int, y: Int): Int
    fun setArgb(x: Int, y: Int, argb: Int)
    fun imageWidth(): Int
    fun imageHeight(): Int

    /**
     * The image with every setArgb applied so far.
     */
    fun processedImage(): I
}
