/*
 * Turns a list of geo points into a renderer path of type P for the current viewport. prepare
 * chooses between a full rebuild and updateGeometry. It rebuilds on the first viewport, on a new
 * projection, or when worldMetersPerPixel leaves the range of 0.5 to 2 times the value the path
 * was built for. A rebuild splits each leg into geo points about STEP_PIXELS display pixels apart,
 * projects them and joins neighbours through the projected line generator. Subclasses supply both
 * generators and the renderer.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineGenerator
import de.zalrarix.mpcore.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpcore.gis.raster.Viewport
import de.zalrarix.mpmappane.core.util.GenericGeoPathRenderer

/**
 * Display pixels between two generated points of a geo line.
 */
private const val STEP_PIXELS = 4.0

/**
 * A path through geo points, built once through a [GenericGeoPathRenderer] and rebuilt only when
 * the projection changes or the scale moves past the ratio limits.
 */
abstract class AbstractGenericGeoPath<S, P : Any>(
    val points: List<GeoCoordinate>,
    val closed: Boolean,
    val shapeStyles: List<S>,
    protected var pathRenderer: GenericGeoPathRenderer<P>?
) : GeoGeometry {

    protected lateinit var viewport: Viewport

    /**
     * Set only by initGeometry, so reading it before the first prepare throws.
     */
    protected lateinit var rootPath: P

    /**
     * worldMetersPerPixel of the viewport the path was last built for.
     */
    private var builtMetersPerPixel = 0.0

    protected abstract fun getGeoLineGenerator(): GeoLineGenerator

    protected abstract fun getProjectedLineGenerator(): ProjectedLineGenerator

    override fun prepare(viewport: Viewport) {
        // On the first call builtMetersPerPixel is still 0, but the isInitialized check decides
        // first. Example: for a path built at 6.6 m per pixel, a viewport at 12 gives a ratio of
        // 1.8 and keeps the path, while 14 gives 2.1 and rebuilds.
        val rebuild = !this::viewport.isInitialized || this.viewport.projection != viewport.projection ||
            viewport.worldMetersPerPixel / builtMetersPerPixel !in maxDistRatioLowerLimit..maxDistRatioUpperLimit
        // Stored before building, because initGeometry reads the new viewport.
        this.viewport = viewport
        if (rebuild) initGeometry() else updateGeometry()
    }

    /**
     * Generates each leg between consecutive points (and back to the first when closed) as geo
     * points, projects them and joins them through the projected line generator.
     */
    protected open fun initGeometry() {
        builtMetersPerPixel = viewport.worldMetersPerPixel
        // pathRenderer must be set by the time a rebuild is needed, or !! throws.
        val renderer = pathRenderer!!
        val path = renderer.newPath()
        val geoLineGenerator = getGeoLineGenerator()
        val projectedLineGenerator = getProjectedLineGenerator()
        // A closed path repeats the first point so the closing leg is generated too. An empty list
        // gives no legs and no moveTo.
        val legEnds = if (closed && points.isNotEmpty()) points + points.first() else points
        var last = legEnds.firstOrNull()?.let { viewport.projection.toProjectedCoordinate(it) }
        last?.let { renderer.moveTo(it.x, it.y, path) }
        for (i in 1 until legEnds.size) {
            // The step is STEP_PIXELS times the built scale, e.g. 4 x 6.6 = 26.4 m. drop(1) skips
            // the first generated point so a leg's start is not added twice.
            geoLineGenerator.generate(legEnds[i - 1], legEnds[i], STEP_PIXELS * builtMetersPerPixel).drop(1).forEach { geo ->
                val next = viewport.projection.toProjectedCoordinate(geo)
                // last is non-null here because the loop only runs when legEnds has at least two
                // entries.
                projectedLineGenerator.generate(last!!, next).drop(1).forEach { renderer.lineTo(it.x, it.y, path) }
                last = next
            }
        }
        if (closed) renderer.close(path)
        rootPath = path
    }

    /**
     * Called when the scale stays within the limits; by default the built path is kept as it is.
     */
    protected open fun updateGeometry() {
    }

    /**
     * The limits live in the companion, so all subclasses share them.
     */
    companion object {
        @JvmStatic
        protected var maxDistRatioUpperLimit = 2.0

        @JvmStatic
        protected var maxDistRatioLowerLimit = 0.5
    }
}
