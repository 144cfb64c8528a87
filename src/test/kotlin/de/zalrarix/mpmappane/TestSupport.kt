package de.zalrarix.mpmappane

import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import java2dcanvas.Java2DCanvas
import org.locationtech.jts.geom.util.AffineTransformation

val gis: GISContext = GISContext.get()

private val wgs84 = gis.getEllipsoidFactory().createWGS84()

fun geo(lonDeg: Double, latDeg: Double): GeoCoordinate = wgs84.createGeoCoordinate(lonDeg, latDeg)

/** Renders the pane as a caller does, at the given size and 96 DPI. */
fun VCMapPane.render(scope: VCDrawScope, width: Double = 800.0, height: Double = 600.0) =
    renderCanvas(scope, mapState.value, mapContentState.value, 96.0, width, height)

fun VCMapPane.render(canvas: Java2DCanvas) =
    canvas.draw { render(this, canvas.width.toDouble(), canvas.height.toDouble()) }

/**
 * Records each draw call with the transform and clip in force, in display coordinates.
 */
class RecordingDrawScope : VCDrawScope {
    class Call(val name: String, val transform: AffineTransformation, val clip: VCPath?, val alpha: Double,
        val args: List<Double> = emptyList(), val path: VCPath? = null, val image: VCImage? = null)

    val calls = mutableListOf<Call>()
    private var transform = AffineTransformation()
    private var clip: VCPath? = null

    override fun drawRect(x: Double, y: Double, width: Double, height: Double, globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>) {
        calls += Call("rect", AffineTransformation(transform), clip, globalAlpha, listOf(x, y, width, height))
    }

    override fun drawCircle(x: Double, y: Double, radius: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) {
        calls += Call("circle", AffineTransformation(transform), clip, globalAlpha, listOf(x, y, radius))
    }

    override fun drawPath(path: VCPath, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) {
        calls += Call("path", AffineTransformation(transform), clip, globalAlpha, path = path)
    }

    override fun drawImage(image: VCImage, globalAlpha: Double) {
        calls += Call("image", AffineTransformation(transform), clip, globalAlpha, image = image)
    }

    override fun withTransformation(affineTransformation: AffineTransformation, drawBlock: VCDrawScope.() -> Unit) {
        val outer = transform
        transform = AffineTransformation(affineTransformation).compose(outer)
        drawBlock()
        transform = outer
    }

    override fun withTranslation(deltaX: Double, deltaY: Double, drawBlock: VCDrawScope.() -> Unit) =
        withTransformation(AffineTransformation.translationInstance(deltaX, deltaY), drawBlock)

    override fun withRotation(x: Double, y: Double, deltaDegrees: Double, drawBlock: VCDrawScope.() -> Unit) =
        withTransformation(AffineTransformation.rotationInstance(Math.toRadians(deltaDegrees), x, y), drawBlock)

    override fun withScaling(x: Double, y: Double, deltaScale: Double, drawBlock: VCDrawScope.() -> Unit) =
        withTransformation(AffineTransformation.scaleInstance(deltaScale, deltaScale, x, y), drawBlock)

    override fun withClipPath(path: VCPath, drawBlock: VCDrawScope.() -> Unit) {
        val outer = clip
        clip = path
        drawBlock()
        clip = outer
    }
}
