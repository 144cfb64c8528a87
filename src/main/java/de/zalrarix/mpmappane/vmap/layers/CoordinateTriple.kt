/*
 * Bundles one point's geographic, projected and raster coordinates, which are passed together to
 * each VMapEventHandler callback.
 */
package de.zalrarix.mpmappane.vmap.layers

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate
import de.zalrarix.mpcore.gis.raster.RasterCoordinate

data class CoordinateTriple(val location: GeoCoordinate, val projectedLocation: ProjectedCoordinate, val rasterLocation: RasterCoordinate)
