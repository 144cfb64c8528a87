package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.core.logging.logging
import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer

/**
 * Logger shared by everything declared in this file.
 */
private val log = logging()

/**
 *   A map layer capable of displaying georeferenced images over a map.
 */
abstract class ImageVMapLayer<I>(id: String) : AbstractVMapLayer(id) {

  private class GeoImage<I>(val image: I, val imageCorners: GeoImageCorners, val hasCompatibleProjections: Boolean = false)

  /**
   * Adding an existing key replaces its image. Iteration follows insertion order, so images added
   * later are drawn later.
   */
  private val geoImages = mutableMapOf<Any, GeoImage<I>>()



  /**
   * Adds a georeferenced image to the layer under the given key.
   *
   * @param imageKey          The image key.
   * @param imageBytes        The raw binary image, which must have one of the coded image formats.
   * @param imageCorners      Four coordinate pairs in the order upperLeftCorner, lowerLeftCorner,
   *                          lowerRightCorner, upperRightCorner.
   * @param hasCompatibleProjections  Whether the image projection is compatible with the map projection.
   */
  fun addGeoImage(
    imageKey: Any,
    imageBytes: ByteArray,
    imageCorners: GeoImageCorners,
    hasCompatibleProjections: Boolean = false
  ) {
    /**
     * Decoded once here; a decoding failure reaches the caller and nothing is stored.
     */
    geoImages[imageKey] = GeoImage(imageFromBytes(imageBytes), imageCorners, hasCompatibleProjections)
  }


  fun removeGeoImage(imageKey: Any) {
    geoImages.remove(imageKey)
  }


  fun clearGeoImages() {
    geoImages.clear()
  }


  protected abstract fun imageFromBytes(imageBytes : ByteArray) : I
  protected abstract fun placeImage(
    image: I,
    targetImageBoundary: List<RasterCoordinate>,
    hasCompatibleProjections: Boolean
  )

  protected fun placeImages() {
    // One failing image stops the rest of this pass, and the failure is logged at debug level
    // only.
    try {
      for (geoImage in geoImages.values) {
        placeImage(geoImage.image, getTargetImageBoundary(geoImage.imageCorners), geoImage.hasCompatibleProjections)
      }
    } catch (e: Exception) {
      log.debug { "Cannot place image." }
    }

  }


  /**
   * Positional order ll, ul, ur, lr, which placeImage reads by index.
   */
  private fun getTargetImageBoundary(imageCorners: GeoImageCorners) : List<RasterCoordinate> {
    // ll - lower lefT
    // ul - upper left
    // ur - upper right
    // lr - lower right

    // Display coordinates
    val viewport = mapState.viewport

    val dll = viewport.toDisplayCoordinate(imageCorners.lowerLeftCorner)
    val dul = viewport.toDisplayCoordinate(imageCorners.upperLeftCorner)
    val dur = viewport.toDisplayCoordinate(imageCorners.upperRightCorner)
    val dlr = viewport.toDisplayCoordinate(imageCorners.lowerRightCorner)

    return listOf(dll, dul, dur, dlr)
  }


}
