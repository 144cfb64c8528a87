/*
 * Declares drawing calls for rectangles, circles, paths and images, each with a global alpha, and
 * for the shapes a list of shape styles. The with methods run drawBlock with this scope as
 * receiver under a transformation, translation, rotation, scaling or clip path.
 */
package de.zalrarix.mpmappane.vcgraphics

import org.locationtech.jts.geom.util.AffineTransformation

interface VCDrawScope {

    fun drawRect(
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>
    )

    fun drawCircle(x: Double, y: Double, radius: Double,globalAlpha: Double,
                   shapeStyles: List<VCShapeStyle>)

    fun drawPath(path: VCPath,globalAlpha: Double,shapeStyles: List<VCShapeStyle>)

    /**
     * AbstractGeoPath draws its rootPath inside this block, passing its combined render-to-display
     * transformation.
     */
    fun withTransformation(affineTransformation: AffineTransformation,
        drawBlock: VCDrawScope.() -> Unit)

    fun withTranslation(deltaX: Double, deltaY: Double,
        drawBlock: VCDrawScope.() -> Unit)

    fun withRotation(x: Double, y: Double, deltaDegrees: Double,
        drawBlock: VCDrawScope.() -> Unit)

    fun withScaling(x: Double, y: Double, deltaScale: Double,
        drawBlock: VCDrawScope.() -> Unit)

    fun withClipPath(path: VCPath, drawBlock: VCDrawScope.() -> Unit)

    fun drawImage(image: VCImage,globalAlpha: Double)

}
