/*
 * Holds the four geographic corners of an image; ImageVMapLayer maps each corner to display
 * coordinates when placing images.
 */
package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.mpcore.gis.geo.GeoCoordinate

class GeoImageCorners(
    val upperLeftCorner: GeoCoordinate,
    val lowerLeftCorner: GeoCoordinate,
    val lowerRightCorner: GeoCoordinate,
    val upperRightCorner: GeoCoordinate,
)
