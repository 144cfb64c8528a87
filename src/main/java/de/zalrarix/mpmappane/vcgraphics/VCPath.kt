/*
 * Builds a drawing path from moves, lines, circles and rectangles, with clear and close;
 * defaultDirection is true unless given.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCPath {

    fun clear()

    fun close()

    fun moveTo(x: Double, y: Double)

    fun lineTo(x: Double, y: Double)

    fun addCircle(x: Double, y: Double, radius: Double, defaultDirection: Boolean = true)

    fun addRectangle(x: Double, y: Double, radius: Double, defaultDirection: Boolean = true)

    fun addRectangle(x: Double, y: Double, width: Double, height: Double,
        defaultDirection: Boolean = true)

}
