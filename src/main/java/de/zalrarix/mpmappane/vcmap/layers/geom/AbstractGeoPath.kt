/*
 * Draws a geodetic path built in a local render space and mapped to the display when drawn.
 * initGeometry sets up a RenderTrafo from the world bounds' reference point and the inverse of
 * meters per pixel, then derives the render-to-world transform and a PathRenderer. Only after that
 * does it call the superclass. render composes that transform with the viewport's current
 * world-to-display matrix and draws rootPath inside it.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGenericGeoPath
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import org.locationtech.jts.geom.util.AffineTransformation

abstract class AbstractGeoPath(points: List<GeoCoordinate>, closed: Boolean,
    shapeStyles: List<VCShapeStyle>, val graphics: VCGraphics
) : AbstractGenericGeoPath<VCShapeStyle, VCPath>(points,closed, shapeStyles,null), VCGeoGeometry {

    protected lateinit var renderTrafo: RenderTrafo

    protected var inverseRenderScale: Double = 1.0

    protected lateinit var renderAccumTrafo: AffineTransformation

    override fun initGeometry() {
        renderTrafo = RenderTrafo(viewport.worldBounds.refPoint,
            1.0 / viewport.worldMetersPerPixel)
        inverseRenderScale = 1.0 / renderTrafo.renderScale
        val renderOffsetTrafo = AffineTransformation.translationInstance(renderTrafo.renderOffset.x,
            renderTrafo.renderOffset.y)
        val renderScaleTrafo = AffineTransformation.scaleInstance(inverseRenderScale, inverseRenderScale)
        // Scale applies first, then the offset: with inverseRenderScale 2 and offset (100, 200),
        // render point (10, 4) maps to (120, 208).
        renderAccumTrafo = renderOffsetTrafo.composeBefore(renderScaleTrafo)
        pathRenderer = PathRenderer(graphics,renderTrafo)
        super.initGeometry()
    }

    protected open fun copyGeometry() {

    }

    protected open fun applyStylesToGeometry() {

    }

    override fun updateGeometry() {
        super.updateGeometry()
    }

    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        val worldToDisplayTrafo =
                AffineTransformation(viewport.getWorldToDisplayTransformMatrixEntries())
        // The world-to-display matrix is read on every render, while renderAccumTrafo stays as set
        // in initGeometry.
        val accumTransform = worldToDisplayTrafo.composeBefore(renderAccumTrafo)
        mapDrawScope.withTransformation(accumTransform) {
            drawPath(rootPath,globalAlpha, shapeStyles)
        }
    }

    protected companion object {

        init {
            maxDistRatioUpperLimit = 1.5
            maxDistRatioLowerLimit = 1.0 / maxDistRatioUpperLimit
        }

    }

}
