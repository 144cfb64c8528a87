/*
 * Creates paths, images from encoded bytes or raw ARGB pixels, colors, and fill or stroke shape
 * styles; the style defaults take their color from its colors set.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCGraphics {

    fun path(): VCPath

    fun imageFromBytes(encodedImageData: ByteArray): VCImage

    fun imageFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): VCImage

    fun colorFromArgb(argb: Int): VCColor

    fun colorFromArgb(red: Int, green: Int, blue: Int, alpha: Int = 255): VCColor

    val colors: VCColors

    fun fillStyle(fillColor: VCColor = colors.black): VCShapeStyle

    /**
     * The defaults give a black stroke of width zero with no dashes, butt caps, bevel joins and a
     * miter limit of zero.
     */
    fun strokeStyle(strokeColor: VCColor = colors.black, strokeWidth: Double = 0.0,
        strokeDashOffset: Double = 0.0, strokeDashArray: DoubleArray = doubleArrayOf(), strokeLineCap: VCStrokeLineCap = VCStrokeLineCap.Butt,
        strokeLineJoin: VCStrokeLineJoin = VCStrokeLineJoin.Bevel, strokeMiterLimit: Double = 0.0): VCShapeStyle

}
