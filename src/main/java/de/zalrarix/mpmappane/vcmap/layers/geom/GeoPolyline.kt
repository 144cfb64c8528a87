package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

/**
 * Like GeoPolygon but left open, so the last point is not joined back.
 */
class GeoPolyline(points: List<GeoCoordinate>, geoLineType: GeoLineType = GeoLineType.STRAIGHT, shapeStyles: List<VCShapeStyle>, graphics: VCGraphics) : AbstractGeoLinePath(points, false, geoLineType, shapeStyles, graphics)
