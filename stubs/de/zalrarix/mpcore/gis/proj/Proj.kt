// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.gis.proj

import de.zalrarix.mpcore.gis.geo.EllipsoidFactory
import de.zalrarix.mpcore.gis.geo.Ellipsoid
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineType
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.hypot

/** A point in a projection's coordinates (usually meters). */
data class ProjectedCoordinate(val x: Double, val y: Double)

/** Points of a line between two projected points, both ends included. */
fun interface ProjectedLineGenerator {
    fun generate(from: ProjectedCoordinate, to: ProjectedCoordinate): List<ProjectedCoordinate>
}

/** Joins two projected points by a straight segment. */
private val straightLine = ProjectedLineGenerator { from, to -> listOf(from, to) }

/**
 * A map projection: a proj4j CRS by [name]; geographic coordinates are WGS84 (EPSG:4326).
 * Two projections are equal when their names are.
 */
class Projection internal constructor(val name: String, crs: CoordinateReferenceSystem, geoCrs: CoordinateReferenceSystem) {
    private val toProjected: CoordinateTransform = CoordinateTransformFactory().createTransform(geoCrs, crs)
    private val toGeo: CoordinateTransform = CoordinateTransformFactory().createTransform(crs, geoCrs)

    /** The ellipsoid of the geographic coordinates this projection takes and gives. */
    val ellipsoid: Ellipsoid = EllipsoidFactory.get().createWGS84()

    fun toProjectedCoordinate(geo: GeoCoordinate): ProjectedCoordinate {
        val p = transform(toProjected, geo.lonDeg, geo.latDeg)
        return ProjectedCoordinate(p.x, p.y)
    }

    fun toGeoCoordinate(x: Double, y: Double): GeoCoordinate {
        val p = transform(toGeo, x, y)
        return ellipsoid.createGeoCoordinate(p.x, p.y)
    }

    fun createProjectedCoordinate(x: Double, y: Double): ProjectedCoordinate = ProjectedCoordinate(x, y)

    /** Projected length of [meters] measured eastward on the ellipsoid from [location]. */
    fun toProjectedDistance(location: GeoCoordinate, meters: Double): Double {
        val east = location.ellipsoid.geodesic.Direct(location.latDeg, location.lonDeg, 90.0, meters)
        val p0 = toProjectedCoordinate(location)
        val p1 = toProjectedCoordinate(location.ellipsoid.createGeoCoordinate(east.lon2, east.lat2))
        return hypot(p1.x - p0.x, p1.y - p0.y)
    }

    /** Every projected line is straight between its two points. */
    @Suppress("UNUSED_PARAMETER")
    fun getProjectedLineGenerator(geoLineType: GeoLineType): ProjectedLineGenerator = straightLine

    /** proj4j transforms keep internal state, so calls are serialised. */
    private fun transform(t: CoordinateTransform, x: Double, y: Double): ProjCoordinate =
        synchronized(t) { t.transform(ProjCoordinate(x, y), ProjCoordinate()) }

    override fun equals(other: Any?): Boolean = other is Projection && other.name == name
    override fun hashCode(): Int = name.hashCode()
    override fun toString(): String = "Projection($name)"
}

/**
 * Makes projections from CRS names such as "EPSG:3857" or "EPSG:32633" (cached by name).
 */
class ProjectionFactory {
    private val crsFactory = CRSFactory()
    private val geoCrs: CoordinateReferenceSystem by lazy { crsFactory.createFromName("EPSG:4326") }
    private val cache = ConcurrentHashMap<String, Projection>()

    fun createProjection(name: String): Projection = cache[name] ?: synchronized(this) {
        cache.getOrPut(name) { Projection(name, crsFactory.createFromName(name), geoCrs) }
    }
}
