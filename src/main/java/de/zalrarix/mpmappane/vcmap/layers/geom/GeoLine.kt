/*
 * An open geo path with exactly two points, from and to, whose segment follows geoLineType
 * (STRAIGHT by default).
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

open class GeoLine(from: GeoCoordinate, to: GeoCoordinate, geoLineType: GeoLineType = GeoLineType.STRAIGHT, shapeStyles: List<VCShapeStyle>, graphics: VCGraphics) : AbstractGeoLinePath(listOf(from, to), false, geoLineType, shapeStyles, graphics)
