/*
 * Checks MapState's immutable transforms and the pane's resize handling. Each check maps a display
 * point through the older state's viewport into projected coordinates, then asks the newer state's
 * viewport where that projected point is shown. assertShownAt performs this round trip and
 * compares the result to within 1e-6 pixels.
 */
package de.zalrarix.mpmappane.core.map

import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpcore.gis.raster.RelativePosition
import de.zalrarix.mpmappane.RecordingDrawScope
import de.zalrarix.mpmappane.geo
import de.zalrarix.mpmappane.render
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class MapStateTest {

    /**
     * The asserts assume an 800 x 600 display whose ref point is its centre (400, 300), as the
     * relative-position case shows.
     */
    private val state = VCMapPane(geo(13.4, 52.5), 25000.0).mapState.value

    private fun assertShownAt(expected: RasterCoordinate, mapState: MapState, world: RasterCoordinate, from: MapState) {
        val actual = mapState.viewport.toDisplayCoordinate(from.viewport.toProjectedCoordinate(world))
        assertEquals(expected.x, actual.x, 1e-6)
        assertEquals(expected.y, actual.y, 1e-6)
    }

    @Test
    fun `pivot forms keep the world point under the pivot or move it by the translation`() {
        val pivot = RasterCoordinate(120.0, 80.0)
        val zoomed = state.withScaleBy(2.0, pivot)
        // Zooming in by 2 halves the scale denominator: 25000 / 2 = 12500.
        assertEquals(12500.0, zoomed.viewport.scale, 1e-9)
        assertShownAt(pivot, zoomed, pivot, state)
        assertShownAt(pivot, state.withRotationBy(-45.0, pivot), pivot, state)
        // Translating by (10, -20) moves the point under pivot (120, 80) to (130, 60).
        assertShownAt(RasterCoordinate(130.0, 60.0), zoomed.withTranslationBy(10.0, -20.0, pivot), pivot, zoomed)
    }

    @Test
    fun `ref point setters either shift the map or anchor it in place`() {
        val point = RasterCoordinate(200.0, 150.0)
        val shifted = state.withDisplayRefPoint(point)
        // Setting only the display ref point shifts the map: the world point at the old centre
        // (400, 300) now appears at (200, 150).
        assertShownAt(point, shifted, RasterCoordinate(400.0, 300.0), state)
        // Moving both ref points together leaves every world point in place; (30, 500) is one
        // sample.
        val anchored = state.withBothRefPoints(point)
        assertEquals(point, anchored.viewport.displayRefPoint)
        assertShownAt(RasterCoordinate(30.0, 500.0), anchored, RasterCoordinate(30.0, 500.0), state)
        // A relative position of 0.25 on an 800 x 600 display gives (200, 150).
        val relative = state.withRasterDisplayRefPoint(RelativePosition(0.25, 0.25))
        assertEquals(point, relative.viewport.displayRefPoint)
    }

    @Test
    fun `north up lock resets the rotation and blocks rotations until released`() {
        val rotated = state.withRotationBy(30.0)
        val locked = rotated.withMapOrientationNorthUp(true)
        assertEquals(0.0, locked.viewport.rotation)
        // While locked, a rotation returns the very same instance rather than an equal copy.
        assertSame(locked, locked.withRotationBy(15.0))
        assertSame(locked, locked.withMapOrientation(90.0))
        assertEquals(90.0, locked.withMapOrientationNorthUp(false).withMapOrientation(90.0).viewport.rotation)
    }

    @Test
    fun `a resize keeps the centre only while relative resizing is on`() {
        // A fresh pane for each mode, so the first pass cannot affect the second.
        for (relativeResizing in listOf(true, false)) {
            val pane = VCMapPane(geo(13.4, 52.5), 25000.0)
            pane.relativeDisplayBoundsResizing = relativeResizing
            // The first render sets the 800 x 600 display bounds that the relative ref point is
            // measured against.
            pane.render(RecordingDrawScope())
            pane.setDisplayRefPoint(RelativePosition(0.25, 0.25))
            val before = pane.mapState.value
            // Halving the display to 400 x 300 is the resize under test.
            pane.render(RecordingDrawScope(), 400.0, 300.0)
            val after = pane.mapState.value
            if (relativeResizing) {
                // With relative resizing, the world point at the old centre (400, 300) lands on
                // the new centre (200, 150).
                assertShownAt(RasterCoordinate(200.0, 150.0), after, RasterCoordinate(400.0, 300.0), before)
            } else {
                // Without it, the point under the ref point keeps its quarter position, moving
                // from (200, 150) to (100, 75), so the centre moves.
                assertShownAt(RasterCoordinate(100.0, 75.0), after, RasterCoordinate(200.0, 150.0), before)
            }
        }
    }
}
