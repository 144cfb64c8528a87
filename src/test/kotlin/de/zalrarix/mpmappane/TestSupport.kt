/*
 * Shared test helpers: one GIS context with a WGS84 coordinate factory, shortcuts that render a
 * VCMapPane through renderCanvas using its current map and content state, and a draw scope that
 * records calls instead of painting. RecordingDrawScope keeps a current transform and clip, saves
 * and restores them around every with-block, and copies both into each recorded Call. A test can
 * then map a call's local coordinates to display coordinates through call.transform. points()
 * walks a recorded Java2D path through that same transform.
 */
package de.zalrarix.mpmappane

import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import java.awt.geom.PathIterator
import java2dcanvas.Java2DCanvas
import java2dcanvas.Java2DPath
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

val gis: GISContext = GISContext.get()

/**
 * Built once from the shared context and reused by every geo() call.
 */
private val wgs84 = gis.getEllipsoidFactory().createWGS84()

fun geo(lonDeg: Double, latDeg: Double): GeoCoordinate = wgs84.createGeoCoordinate(lonDeg, latDeg)

/** Renders the pane as a caller does, at the given size and 96 DPI. */
fun VCMapPane.render(scope: VCDrawScope, width: Double = 800.0, height: Double = 600.0) =
    renderCanvas(scope, mapState.value, mapContentState.value, 96.0, width, height)

/**
 * Renders at the canvas's own pixel size; canvas.draw supplies the receiver scope that the inner
 * render call draws into.
 */
fun VCMapPane.render(canvas: Java2DCanvas) =
    canvas.draw { render(this, canvas.width.toDouble(), canvas.height.toDouble()) }

/** The points of a recorded path (or of [path]) in display coordinates, and whether it was closed. */
fun RecordingDrawScope.Call.points(path: VCPath? = this.path): Pair<List<Coordinate>, Boolean> {
    // The cast needs a path made by the Java2D graphics; a null transform yields the path's own
    // local coordinates.
    val iterator = (path as Java2DPath).path2D.getPathIterator(null)
    val points = mutableListOf<Coordinate>()
    var closed = false
    val segment = DoubleArray(6)
    while (!iterator.isDone) {
        // A close segment only sets the flag. Every other segment contributes its first coordinate
        // pair, which for move and line segments is the end point.
        if (iterator.currentSegment(segment) == PathIterator.SEG_CLOSE) closed = true
        else points += transform.transform(Coordinate(segment[0], segment[1]), Coordinate())
        // Advance after reading, or the loop would read the same segment forever.
        iterator.next()
    }
    return points to closed
}

/**
 * Records each draw call with the transform and clip in force, in display coordinates.
 */
class RecordingDrawScope : VCDrawScope {
    /**
     * name is the kind of draw, and args holds its numbers in parameter order: rect gives x, y,
     * width, height; circle gives x, y, radius; path and image calls leave args empty.
     */
    class Call(val name: String, val transform: AffineTransformation, val clip: VCPath?, val alpha: Double,
        val args: List<Double> = emptyList(), val path: VCPath? = null, val image: VCImage? = null)

    val calls = mutableListOf<Call>()
    /**
     * Identity at the top level; inside nested with-blocks it holds the composition of every
     * enclosing transformation.
     */
    private var transform = AffineTransformation()
    private var clip: VCPath? = null

    /**
     * The transform is copied, so later with-blocks cannot change a Call already recorded; the
     * clip path is stored as the same object.
     */
    private fun record(name: String, alpha: Double, args: List<Double> = emptyList(), path: VCPath? = null,
        image: VCImage? = null) { calls += Call(name, AffineTransformation(transform), clip, alpha, args, path, image) }

    override fun drawRect(x: Double, y: Double, width: Double, height: Double, globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>) = record("rect", globalAlpha, listOf(x, y, width, height))

    override fun drawCircle(x: Double, y: Double, radius: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) =
        record("circle", globalAlpha, listOf(x, y, radius))

    override fun drawPath(path: VCPath, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) =
        record("path", globalAlpha, path = path)

    override fun drawImage(image: VCImage, globalAlpha: Double) = record("image", globalAlpha, image = image)

    override fun withTransformation(affineTransformation: AffineTransformation, drawBlock: VCDrawScope.() -> Unit) {
        val outer = transform
        // The argument is copied first because compose changes its receiver, which would otherwise
        // alter the caller's transformation. Points go through the inner transform first, then the
        // outer one. Example: outer translation (10, 0) and inner scale 2 about the origin send
        // (1, 1) to (2, 2) and then to (12, 2).
        transform = AffineTransformation(affineTransformation).compose(outer)
        drawBlock()
        // Restoring the outer transform makes sibling blocks start from the same base.
        transform = outer
    }

    override fun withTranslation(deltaX: Double, deltaY: Double, drawBlock: VCDrawScope.() -> Unit) =
        withTransformation(AffineTransformation.translationInstance(deltaX, deltaY), drawBlock)

    /**
     * Degrees become radians; the rotation turns about the display point (x, y).
     */
    override fun withRotation(x: Double, y: Double, deltaDegrees: Double, drawBlock: VCDrawScope.() -> Unit) =
        withTransformation(AffineTransformation.rotationInstance(Math.toRadians(deltaDegrees), x, y), drawBlock)

    /**
     * Uniform scaling about (x, y), so that point stays fixed.
     */
    override fun withScaling(x: Double, y: Double, deltaScale: Double, drawBlock: VCDrawScope.() -> Unit) =
        withTransformation(AffineTransformation.scaleInstance(deltaScale, deltaScale, x, y), drawBlock)

    override fun withClipPath(path: VCPath, drawBlock: VCDrawScope.() -> Unit) {
        val outer = clip
        // The new clip replaces the outer one rather than intersecting with it, so a call records
        // only the innermost clip path.
        clip = path
        drawBlock()
        clip = outer
    }
}
