/*
 * Describes an image by its width, height and integer pixel buffer.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCImage {

    val width: Int

    val height: Int

    val buffer: IntArray

}
