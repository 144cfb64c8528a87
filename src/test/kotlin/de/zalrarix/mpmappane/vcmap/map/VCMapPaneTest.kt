/*
 * Exercises VCMapPane through its public calls and checks three things: its mapState viewport, its
 * mapContentState, and the draw calls a RecordingDrawScope captures during render. Each test
 * builds a fresh pane at berlin with scale 25000. Most tests render once before reading the
 * viewport. Layers are either a RecordingLayer, which logs every state change it is told about, or
 * GeoGeometryVCMapLayer circles whose drawn centre, radius and alpha are compared against expected
 * values.
 */
package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.RecordingDrawScope
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.geo
import de.zalrarix.mpmappane.render
import de.zalrarix.mpmappane.vcmap.layers.empty.EmptyVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoCircle
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import java2dcanvas.Java2DGraphics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VCMapPaneTest {

    /**
     * Shared by the layers under test and used to make the fill styles of their circles.
     */
    private val graphics = Java2DGraphics()
    private val berlin = geo(13.4, 52.5)

    /**
     * Keeps the pairs in changes in the order the pane sends them.
     */
    private class RecordingLayer(id: String) : EmptyVCMapLayer(id, Java2DGraphics()) {
        val changes = mutableListOf<Pair<MapState, MapState>>()
        override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
            // Calling super first keeps the base layer's own handling of the change before the
            // pair is recorded.
            super.mapStateChanged(oldMapState, newMapState)
            changes += oldMapState to newMapState
        }
    }

    /**
     * The default tolerance of half a pixel suits positions on the display, while pure viewport
     * arithmetic below is checked at 1e-6.
     */
    private fun assertAt(expectedX: Double, expectedY: Double, actual: RasterCoordinate, tolerance: Double = 0.5) {
        assertEquals(expectedX, actual.x, tolerance)
        assertEquals(expectedY, actual.y, tolerance)
    }

    @Test
    fun `an opened map shows its location at the centre at its scale`() {
        val pane = VCMapPane(berlin, 25000.0)
        // A 1000 x 500 display has its centre at (500, 250), where the opening location must land
        // at the unchanged scale.
        pane.render(RecordingDrawScope(), 1000.0, 500.0)
        val viewport = pane.mapState.value.viewport
        assertEquals(25000.0, viewport.scale)
        assertAt(500.0, 250.0, viewport.toDisplayCoordinate(berlin))
    }

    @Test
    fun `navigation changes the state and every layer receives old and new state`() {
        val pane = VCMapPane(berlin, 25000.0)
        val layer = RecordingLayer("recorder")
        pane.addLayer("recorder", layer)
        pane.render(RecordingDrawScope())
        // Drops changes reported by the first render, so only the four navigation calls below are
        // counted.
        layer.changes.clear()

        var before = pane.mapState.value
        // Two zoom-ins must halve the denominator from 25000 to 12500, and two zoom-outs restore
        // it; the 1e-6 tolerance allows for a per-step factor that is not exact in floating point.
        pane.zoomIn()
        pane.zoomIn()
        assertEquals(12500.0, pane.mapState.value.viewport.scale, 1e-6)
        pane.zoomOut()
        pane.zoomOut()
        assertEquals(25000.0, pane.mapState.value.viewport.scale, 1e-6)
        // There is one notification per navigation call; the first pair starts at the state
        // captured before zooming and the last ends at the current state.
        assertEquals(4, layer.changes.size)
        assertSame(before, layer.changes.first().first)
        assertSame(pane.mapState.value, layer.changes.last().second)

        before = pane.mapState.value
        // Setting the scale already in effect keeps the very same state object and sends no
        // notification.
        pane.setScale(25000.0)
        assertSame(before, pane.mapState.value)
        assertEquals(4, layer.changes.size)

        val pivot = RasterCoordinate(150.0, 420.0)
        // The projected point under the pivot before rotating must stay under the pivot
        // afterwards, so the turn is about the pivot and not the display centre.
        val underPivot = before.viewport.toProjectedCoordinate(pivot)
        pane.setRotationBy(30.0, pivot)
        assertEquals(30.0, pane.mapState.value.viewport.rotation)
        assertAt(pivot.x, pivot.y, pane.mapState.value.viewport.toDisplayCoordinate(underPivot), 1e-6)

        // Translation is in display pixels: even with the map rotated by 30 degrees, the same
        // point moves exactly 40 right and 25 up on screen, as y grows downward.
        pane.setTranslationBy(40.0, -25.0)
        assertAt(pivot.x + 40.0, pivot.y - 25.0, pane.mapState.value.viewport.toDisplayCoordinate(underPivot), 1e-6)
    }

    @Test
    fun `a projection change keeps the place at the ref point and re-prepares geometries`() {
        val pane = VCMapPane(berlin, 25000.0)
        val layer = GeoGeometryVCMapLayer("geometries", graphics)
        layer.addGeoGeometry(GeoCircle(berlin, 500.0, listOf(graphics.fillStyle())))
        pane.addLayer("geometries", layer)
        pane.render(RecordingDrawScope())

        // Switching to EPSG:32633 must keep berlin at the ref point and rebuild the circle for the
        // new projection; for a render without a size, the test expects that point at (400, 300).
        pane.setProjection(pane.pFact.createProjection("EPSG:32633"))
        val scope = RecordingDrawScope()
        pane.render(scope)
        val viewport = pane.mapState.value.viewport
        assertEquals("EPSG:32633", viewport.projection.name)
        assertAt(400.0, 300.0, viewport.toDisplayCoordinate(berlin))
        // single() demands exactly one draw call; its args hold the centre x, the centre y and the
        // radius, all in pixels.
        val circle = scope.calls.single().args
        assertAt(400.0, 300.0, RasterCoordinate(circle[0], circle[1]))
        // The 500 m radius in pixels is 500 / worldMetersPerPixel; for example, at scale 25000 and
        // 96 dpi that is 500 / 6.61, about 75.6.
        assertEquals(500.0 / viewport.worldMetersPerPixel, circle[2], 0.5)
    }

    @Test
    fun `layers are drawn in order when visible with their opacity and removed layers stay silent`() {
        val pane = VCMapPane(berlin, 25000.0)
        val lower = GeoGeometryVCMapLayer("lower", graphics)
        val upper = GeoGeometryVCMapLayer("upper", graphics)
        lower.addGeoGeometry(GeoCircle(berlin, 100.0, listOf(graphics.fillStyle())))
        upper.addGeoGeometry(GeoCircle(berlin, 200.0, listOf(graphics.fillStyle())))
        pane.addLayer("lower", lower)
        pane.addLayer("upper", upper)
        assertSame(upper, pane.getLayer("upper"))

        // Reads the current redraw request count each time it is invoked.
        val counter = { pane.mapContentState.value.redrawRequestCounter }
        val start = counter()
        upper.opacity = 0.5f
        // 0.5 - 0.75 would give -0.25; the opacity is clamped at 0.0, and the next +0.25 then
        // gives 0.25.
        upper.changeOpacityBy(-0.75f)
        assertEquals(0.0f, upper.opacity)
        upper.changeOpacityBy(0.25f)
        assertTrue(counter() > start)

        var scope = RecordingDrawScope()
        pane.render(scope)
        // Layers draw in insertion order: lower at full opacity, then upper at 0.25. Radii of 100
        // and 200 confirm which call is which.
        assertEquals(listOf(1.0, 0.25), scope.calls.map { it.alpha })
        assertTrue(scope.calls[0].args[2] < scope.calls[1].args[2])

        val beforeHide = counter()
        lower.visible = false
        // Hiding a layer requests exactly one redraw.
        assertEquals(beforeHide + 1, counter())
        scope = RecordingDrawScope()
        pane.render(scope)
        assertEquals(listOf(0.25), scope.calls.map { it.alpha })

        pane.removeLayer("lower")
        // After removal, the layer's visibility change must not reach the pane, so the count stays
        // at beforeHide + 1.
        lower.visible = true
        assertEquals(beforeHide + 1, counter())
        assertNull(pane.getLayer("lower"))
        // disposeLayers empties the layer list and detaches the remaining layers by clearing their
        // onRedrawRequested callback.
        pane.disposeLayers()
        assertTrue(pane.mapContentState.value.layers.isEmpty())
        assertNull(upper.onRedrawRequested)
    }
}
