/*
 * Renders geo geometries through a GeoGeometryVCMapLayer into a RecordingDrawScope. The recorded
 * args and path points are compared with the display positions the viewport gives for the same geo
 * coordinates. The tests cover point shapes sized in metres, marker turning, straight, geodesic
 * and interpolated lines, polygon closing, and when the layer reuses or rebuilds its cached path
 * objects.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineInterpolator
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.RecordingDrawScope
import de.zalrarix.mpmappane.geo
import de.zalrarix.mpmappane.points
import de.zalrarix.mpmappane.render
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import java2dcanvas.Java2DGraphics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Coordinate
import kotlin.math.cos
import kotlin.math.sin

class GeoGeometryVCMapLayerTest {

    private val graphics = Java2DGraphics()
    private val styles = listOf(graphics.strokeStyle())
    private val berlin = geo(13.4, 52.5)

    /**
     * Geometries are added in argument order, which is the order their draw calls appear in.
     */
    private fun paneWith(scale: Double, vararg geometries: VCGeoGeometry): VCMapPane {
        val pane = VCMapPane(berlin, scale)
        val layer = GeoGeometryVCMapLayer("geometries", graphics)
        geometries.forEach { layer.addGeoGeometry(it) }
        pane.addLayer("geometries", layer)
        return pane
    }

    /**
     * One render into a fresh recorder, returning only that render's calls.
     */
    private fun VCMapPane.draw() = RecordingDrawScope().also { render(it) }.calls

    private fun assertAt(expected: RasterCoordinate, x: Double, y: Double, tolerance: Double = 0.5) {
        assertEquals(expected.x, x, tolerance)
        assertEquals(expected.y, y, tolerance)
    }

    @Test
    fun `point shapes are sized in meters at their location, follow the pan and markers turn`() {
        val arrow = graphics.path().apply { moveTo(0.0, -10.0); lineTo(5.0, 5.0); close() }
        val marker = GeoMarker(berlin, arrow, 45.0, styles)
        val group = GeoGeometryGroup(listOf(GeoCircle(berlin, 500.0, styles), GeoRectangle(berlin, 300.0, 200.0, styles), marker))
        val pane = paneWith(25000.0, group)
        // Rendering first gives the pane its display bounds before it is panned.
        pane.render(RecordingDrawScope())
        // Panning by (30, -20) from the centre (400, 300) puts Berlin at (430, 280).
        pane.setTranslationBy(30.0, -20.0)
        val viewport = pane.mapState.value.viewport
        val center = viewport.toDisplayCoordinate(berlin)
        assertAt(RasterCoordinate(430.0, 280.0), center.x, center.y)
        // Pixels per metre at Berlin: the projected length of 1 m there divided by the world
        // metres each pixel covers.
        val perMeter = viewport.projection.toProjectedDistance(berlin, 1.0) / viewport.worldMetersPerPixel
        // The group draws its members in list order: circle, rectangle, then marker path.
        val (circle, rect, path) = pane.draw()
        assertEquals(listOf("circle", "rect", "path"), listOf(circle.name, rect.name, path.name))
        assertAt(center, circle.args[0], circle.args[1])
        assertEquals(500.0 * perMeter, circle.args[2], 0.5)
        // The rectangle is centred on Berlin, and its width is 2 * 300 m, so GeoRectangle's sizes
        // act as half extents.
        assertAt(center, rect.args[0] + rect.args[2] / 2, rect.args[1] + rect.args[3] / 2)
        assertEquals(600.0 * perMeter, rect.args[2], 0.5)
        assertEquals(400.0 * perMeter, rect.args[3], 0.5)

        pane.setRotationBy(30.0)
        marker.setAzimuth(45.0)
        marker.setLocation(geo(13.41, 52.5))
        // The first path point is the arrow's moveTo(0, -10), its tip.
        val tip = pane.draw()[2].points().first.first()
        val moved = pane.mapState.value.viewport.toDisplayCoordinate(geo(13.41, 52.5))
        // The tip turns by the map rotation plus the azimuth: 30 + 45 = 75 degrees.
        val turn = Math.toRadians(75.0)
        // Rotating the local point (0, -10) by 75 degrees on a y-down display puts it at location
        // + (10 sin 75, -10 cos 75); undoing that offset must give the marker's new location.
        assertAt(moved, tip.x - 10.0 * sin(turn), tip.y + 10.0 * cos(turn), 1e-6)
    }

    @Test
    fun `lines follow their points, geodesics bend poleward and polygons close`() {
        val from = geo(-70.0, 40.0)
        val to = geo(10.0, 45.0)
        // Longitude and latitude change linearly, plus a 20-degree sine bump that peaks at
        // fraction 0.5, reaching latitude 62.5 there.
        val interpolator = object : GeoLineInterpolator {
            override val from: GeoCoordinate = from
            override val to: GeoCoordinate = to
            override fun interpolate(fraction: Double) = geo(-70.0 + 80.0 * fraction, 40.0 + 5.0 * fraction + 20.0 * sin(Math.PI * fraction))
        }
        // At a scale denominator of 1e8 both ends, across the Atlantic, fall inside the view.
        val pane = paneWith(
            1.0e8,
            GeoLine(from, to, GeoLineType.STRAIGHT, styles, graphics),
            GeoLine(from, to, GeoLineType.GEODESIC, styles, graphics),
            GeoPolygon(listOf(from, to, geo(-30.0, 20.0)), GeoLineType.STRAIGHT, styles, graphics),
            GeoPolyline(listOf(from, to, geo(-30.0, 20.0)), GeoLineType.STRAIGHT, styles, graphics),
            GeoInterpolatedLine(interpolator, styles, graphics)
        )
        pane.render(RecordingDrawScope())
        val viewport = pane.mapState.value.viewport
        // The five paths appear in insertion order, each as its points plus a closed flag.
        val (straight, geodesic, polygon, polyline, interpolated) = pane.draw().map { it.points() }
        val start = viewport.toDisplayCoordinate(from)
        val end = viewport.toDisplayCoordinate(to)
        // A straight line keeps only its two end points.
        assertEquals(2, straight.first.size)
        assertAt(start, straight.first[0].x, straight.first[0].y)
        assertAt(end, straight.first[1].x, straight.first[1].y)

        assertTrue(geodesic.first.size > 10)
        assertAt(end, geodesic.first.last().x, geodesic.first.last().y)
        val middle = geodesic.first[geodesic.first.size / 2]
        // chordY is the straight chord's height at middle.x, found by linear interpolation. North
        // is up on the display, so a geodesic point lying north of the chord has a smaller y.
        val chordY = start.y + (end.y - start.y) * (middle.x - start.x) / (end.x - start.x)
        assertTrue(middle.y < chordY - 20.0, "geodesic runs north of the chord")

        assertTrue(polygon.second)
        // A polyline shares the polygon's points but stays open.
        assertEquals(false, polyline.second)
        val halfway = viewport.toDisplayCoordinate(interpolator.interpolate(0.5))
        // The interpolated path must pass within half a pixel of the interpolator's midpoint,
        // (-30, 62.5).
        assertTrue(interpolated.first.any { it.distance(Coordinate(halfway.x, halfway.y)) < 0.5 })
    }

    @Test
    fun `a path is rebuilt only past the scale ratio limits or on a projection change`() {
        val pane = paneWith(25000.0, GeoLine(berlin, geo(13.5, 52.6), GeoLineType.GEODESIC, styles, graphics))
        pane.render(RecordingDrawScope())
        // The path object made on the first build, kept for identity checks.
        val built = pane.draw().single().path
        pane.setTranslationBy(50.0, 10.0)
        pane.setRotationBy(20.0)
        // A pan, a rotation and one zoom factor of 1.4 keep the same object. A second 1.4, 1.96 in
        // all, forces a rebuild, so the limit lies between these ratios.
        pane.setScaleBy(1.4)
        assertSame(built, pane.draw().single().path)
        pane.setScaleBy(1.4)
        val rebuilt = pane.draw().single().path
        assertNotSame(built, rebuilt)
        // Changing the projection rebuilds the path even though the scale is unchanged.
        pane.setProjection(pane.pFact.createProjection("EPSG:32633"))
        assertNotSame(rebuilt, pane.draw().single().path)
    }
}
