package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

/**
 * Passing true closes the ring, joining the last point back to the first.
 */
class GeoPolygon(points: List<GeoCoordinate>, geoLineType: GeoLineType = GeoLineType.STRAIGHT, shapeStyles: List<VCShapeStyle>, graphics: VCGraphics) : AbstractGeoLinePath(points, true, geoLineType, shapeStyles, graphics)
