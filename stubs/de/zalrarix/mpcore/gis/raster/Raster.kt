// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.gis.raster

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate
import de.zalrarix.mpcore.gis.proj.Projection
import kotlin.math.cos
import kotlin.math.sin

/** A display position in pixels; y grows downward. */
data class RasterCoordinate(val x: Double, val y: Double)

/** A position as fractions of some bounds' width and height (0.5, 0.5 is the centre). */
data class RelativePosition(val x: Double, val y: Double)

/** A display rectangle in pixels. */
data class RasterBounds(val x: Double, val y: Double, val width: Double, val height: Double)

/** A box in projected coordinates, with the reference point it was made around. */
data class WorldBounds(
    val minX: Double, val minY: Double, val maxX: Double, val maxY: Double, val refPoint: ProjectedCoordinate
)

/**
 * The view of a projected world on a display: the world point [worldRefPoint] lies at the display
 * point [displayRefPoint]; [scale] is the denominator (1:scale) at [dpi]; [rotation] turns the map
 * content clockwise on the screen, in degrees (0 = north up).
 */
data class Viewport(
    val projection: Projection,
    val displayBounds: RasterBounds,
    val dpi: Double,
    val scale: Double,
    val rotation: Double,
    val worldRefPoint: ProjectedCoordinate,
    val displayRefPoint: RasterCoordinate
) {
    /** World units (meters) covered by one display pixel. */
    val worldMetersPerPixel: Double
        get() = scale * 0.0254 / dpi

    /** The box around the four display corners in world coordinates. */
    val worldBounds: WorldBounds
        get() = with(displayBounds) {
            val corners = listOf(
                RasterCoordinate(x, y), RasterCoordinate(x + width, y),
                RasterCoordinate(x, y + height), RasterCoordinate(x + width, y + height)
            ).map(::toProjectedCoordinate)
            WorldBounds(
                corners.minOf { it.x }, corners.minOf { it.y }, corners.maxOf { it.x }, corners.maxOf { it.y },
                worldRefPoint
            )
        }

    fun toDisplayCoordinate(p: ProjectedCoordinate): RasterCoordinate {
        val rad = Math.toRadians(rotation)
        val c = cos(rad)
        val s = sin(rad)
        val dx = (p.x - worldRefPoint.x) / worldMetersPerPixel
        val dy = (p.y - worldRefPoint.y) / worldMetersPerPixel
        return RasterCoordinate(displayRefPoint.x + c * dx + s * dy, displayRefPoint.y + s * dx - c * dy)
    }

    fun toDisplayCoordinate(g: GeoCoordinate): RasterCoordinate = toDisplayCoordinate(projection.toProjectedCoordinate(g))

    /** Inverse of [toDisplayCoordinate] (its linear part is its own inverse). */
    fun toProjectedCoordinate(r: RasterCoordinate): ProjectedCoordinate {
        val rad = Math.toRadians(rotation)
        val c = cos(rad)
        val s = sin(rad)
        val ex = r.x - displayRefPoint.x
        val ey = r.y - displayRefPoint.y
        val mpp = worldMetersPerPixel
        return ProjectedCoordinate(
            worldRefPoint.x + (c * ex + s * ey) * mpp,
            worldRefPoint.y + (s * ex - c * ey) * mpp
        )
    }

    /** World -> display as JTS AffineTransformation entries m00 m01 m02 m10 m11 m12. */
    fun getWorldToDisplayTransformMatrixEntries(): DoubleArray {
        val rad = Math.toRadians(rotation)
        val k = 1.0 / worldMetersPerPixel
        val c = cos(rad) * k
        val s = sin(rad) * k
        val wx = worldRefPoint.x
        val wy = worldRefPoint.y
        return doubleArrayOf(
            c, s, displayRefPoint.x - (c * wx + s * wy),
            s, -c, displayRefPoint.y - (s * wx - c * wy)
        )
    }
}

/** Makes raster values. */
class ViewportFactory private constructor() {
    fun createRasterBounds(x: Double, y: Double, width: Double, height: Double): RasterBounds =
        RasterBounds(x, y, width, height)

    companion object {
        private val instance = ViewportFactory()

        fun get(): ViewportFactory = instance
    }
}
