// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.gis.geo

import net.sf.geographiclib.Geodesic
import kotlin.math.ceil
import kotlin.math.max

/**
 * A reference ellipsoid: semi-major axis [a] in meters, flattening [f].
 */
data class Ellipsoid(val name: String, val a: Double, val f: Double) {
    internal val geodesic: Geodesic by lazy {
        if (a == Geodesic.WGS84.EquatorialRadius() && f == Geodesic.WGS84.Flattening()) Geodesic.WGS84
        else Geodesic(a, f)
    }

    fun createGeoCoordinate(lonDeg: Double, latDeg: Double): GeoCoordinate = GeoCoordinate(lonDeg, latDeg, this)
}

/** A position on an [ellipsoid], in degrees. */
data class GeoCoordinate(val lonDeg: Double, val latDeg: Double, val ellipsoid: Ellipsoid)

/** How two geographic points are joined. */
enum class GeoLineType { STRAIGHT, GEODESIC }

/** Points of a line from [from] to [to], both ends included. */
fun interface GeoLineGenerator {
    fun generate(from: GeoCoordinate, to: GeoCoordinate, maxStepMeters: Double): List<GeoCoordinate>
}

/** A line given by its points at fractions 0..1 between [from] and [to]. */
interface GeoLineInterpolator {
    val from: GeoCoordinate
    val to: GeoCoordinate
    fun interpolate(fraction: Double): GeoCoordinate
}

/**
 * Makes ellipsoids and line generators on them (geodesics through GeographicLib).
 */
class EllipsoidFactory private constructor() {

    fun createWGS84(): Ellipsoid = WGS84

    /** STRAIGHT: just the two ends; GEODESIC: the geodesic sampled at most maxStepMeters apart. */
    fun getGeoLineGenerator(ellipsoid: Ellipsoid, geoLineType: GeoLineType): GeoLineGenerator = when (geoLineType) {
        GeoLineType.STRAIGHT -> GeoLineGenerator { from, to, _ -> listOf(from, to) }
        GeoLineType.GEODESIC -> GeoLineGenerator { from, to, maxStepMeters ->
            val line = ellipsoid.geodesic.InverseLine(from.latDeg, from.lonDeg, to.latDeg, to.lonDeg)
            val n = steps(line.Distance(), maxStepMeters)
            List(n + 1) { i ->
                when (i) {
                    0 -> from
                    n -> to
                    else -> line.Position(line.Distance() * i / n)
                        .let { ellipsoid.createGeoCoordinate(it.lon2, it.lat2) }
                }
            }
        }
    }

    /** Samples the interpolator at i/n, n from the geodesic length of its ends. */
    fun createGeoLineGenerator(interpolator: GeoLineInterpolator): GeoLineGenerator =
        GeoLineGenerator { _, _, maxStepMeters ->
            val a = interpolator.from
            val b = interpolator.to
            val length = a.ellipsoid.geodesic.Inverse(a.latDeg, a.lonDeg, b.latDeg, b.lonDeg).s12
            val n = steps(length, maxStepMeters)
            List(n + 1) { i -> interpolator.interpolate(i.toDouble() / n) }
        }

    private fun steps(length: Double, maxStepMeters: Double): Int = max(1, ceil(length / maxStepMeters).toInt())

    companion object {
        private val WGS84 = Ellipsoid("WGS84", 6378137.0, 1 / 298.257223563)
        private val instance = EllipsoidFactory()

        fun get(): EllipsoidFactory = instance
    }
}
