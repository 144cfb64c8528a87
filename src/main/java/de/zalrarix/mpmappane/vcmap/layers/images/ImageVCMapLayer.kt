package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapEventHandler
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.AffineTransformationBuilder
import kotlin.math.sqrt

/**
 *   A layer capable of displaying georeferenced images over the map.
 *   IF desired, a circular hole is punched into the image, through which the map can be seen.
 */
open class ImageVCMapLayer(id: String, override val graphics: VCGraphics) : ImageVMapLayer<VCImage>(id), VCMapLayer {

  /**
   * Hole centers are always created on the WGS84 ellipsoid, whatever coordinates the caller has in
   * mind.
   */
  private val WGS84 = GISContext.get().getEllipsoidFactory().createWGS84()

  // Size in meters
  private val minHoleRadiusMeters = 10.0
  private val maxHoleRadiusMeters = 500.0
  private val defaultHoleRadiusMeters = 100.0


  // Center of the hole in geo coordinates or null if no hole is/shall be used
  private var geoHoleCenter: GeoCoordinate? = null
  // Radius of the hole in meters
  private var holeRadiusMeters = defaultHoleRadiusMeters

  private lateinit var mapDrawScope: VCDrawScope

  init {
    eventHandler = object : AbstractVMapEventHandler() {
      // A click toggles the hole: it removes an existing one, otherwise it places one at the
      // clicked point.
      override fun action(location: CoordinateTriple): Boolean {
        if (isShowingHole()) {
          removeHole()
        } else {
          setHoleAt(location.location.lonDeg, location.location.latDeg)
        }
        return false
      }

      // Only a drag that starts inside the hole moves it, and its center follows the pointer;
      // other moves return false.
      override fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, id: Long): Boolean {
        if (isInsideHole(location)) {
          setHoleAt(location.location.lonDeg, location.location.latDeg)
          return true
        }
        return false
      }

      // The radius in meters is converted to a projected distance at the hole center before it is
      // compared with the projected distance.
      fun isInsideHole(location: CoordinateTriple): Boolean {
        val projHoleCenter = geoHoleCenter?.let { mapState.viewport.projection.toProjectedCoordinate(it) }
        return if (projHoleCenter != null) {
          val dx = location.projectedLocation.x - projHoleCenter.x
          val dy = location.projectedLocation.y - projHoleCenter.y
          val distance = sqrt(dx * dx + dy * dy)
          distance <= mapState.viewport.projection.toProjectedDistance(geoHoleCenter!!, holeRadiusMeters)
        } else {
          false
        }
      }

      // A resize that leaves the allowed range is dropped, e.g. 400 m * 1.5 = 600 m keeps 400 m.
      override fun scale(location: CoordinateTriple, factor: Double): Boolean {
        if (isInsideHole(location)) {
          setHoleRadius(holeRadiusMeters * factor)
          return true
        }
        return false
      }
    }
  }


  /**
   * Tells whether the map space image area is currently showing a hole.
   */
  fun isShowingHole(): Boolean {
    return geoHoleCenter != null
  }


  /**
   * Makes the map space image area to shows a hole at the given coordinate.
   *
   * @param lonDeg    The hole center longitude in degrees.
   * @param latDeg    The hole center latitude in degrees.
   */
  fun setHoleAt(lonDeg: Double, latDeg: Double) {
    // Render derives the display position from this center, so a redraw is needed to show the
    // change.
    geoHoleCenter = WGS84.createGeoCoordinate(lonDeg, latDeg)
    onRedrawRequested?.invoke()
  }


  /**
   * Makes the map space image area to show no hole at all.
   */
  fun removeHole() {
    geoHoleCenter = null
    onRedrawRequested?.invoke()
  }


  /**
   * Sets the hole radius in meters, if it lies within the allowed range.
   */
  fun setHoleRadius(radiusMeters: Double) {
    // Inclusive range of 10 to 500 m; values outside it are ignored rather than clamped.
    if (radiusMeters in minHoleRadiusMeters..maxHoleRadiusMeters) {
      holeRadiusMeters = radiusMeters
      onRedrawRequested?.invoke()
    }
  }


  private var dispHoleCenter : RasterCoordinate? = null
  private var dispHoleOffsetCenter : RasterCoordinate? = null


  /**
   * prepareHole must run first, because placeImage reads the display hole positions it sets.
   */
  override fun render(mapDrawScope: VCDrawScope) {
    this.mapDrawScope = mapDrawScope
    prepareHole()
    placeImages()
  }

  override fun imageFromBytes(imageBytes : ByteArray) : VCImage {
    return graphics.imageFromBytes(imageBytes)
  }



  /**
   * Recomputed on every render, since the viewport may have moved. The point one radius east of
   * the center gives the radius in display space.
   */
  private fun prepareHole() {
    val geoHoleCenter = this.geoHoleCenter
    if (geoHoleCenter != null) {
      val viewport = mapState.viewport
      val projection = viewport.projection

      val projHoleCenter = projection.toProjectedCoordinate(geoHoleCenter)
      val projHoleRadius = projection.toProjectedDistance(geoHoleCenter, holeRadiusMeters)
      val projHoleOffsetCenter = projection.createProjectedCoordinate(projHoleCenter.x + projHoleRadius, projHoleCenter.y)

      dispHoleCenter = viewport.toDisplayCoordinate(geoHoleCenter)
      dispHoleOffsetCenter = viewport.toDisplayCoordinate(projHoleOffsetCenter)
    } else {
      dispHoleCenter = null
      dispHoleOffsetCenter = null
    }
  }


  override fun placeImage(image: VCImage, targetImageBoundary: List<RasterCoordinate>, hasCompatibleProjections: Boolean) {


    // ll - lower lefT
    // ul - upper left
    // ur - upper right
    // lr - lower right

    // Display coordinates

    val dll = targetImageBoundary[0]
    // Same order as getTargetImageBoundary builds it: ll, ul, ur, lr.
    val dul = targetImageBoundary[1]
    val dur = targetImageBoundary[2]
    val dlr = targetImageBoundary[3]


    // Image offsets so that the borders are not important for the projection from image space
    // to display space.
    val eps = 0.08


    // Bit mapped image coordinates
    val s0 = Coordinate(0.0 + eps, image.height - eps) // image lower lefT (southWest)
    val s1 = Coordinate(0.0 + eps, 0.0 + eps)          // image upper left (northWest)
    val s2 = Coordinate(image.width - eps, 0.0 + eps)  // image upper right (northEast)

    // Projected image borders in display space.
    val t0 = dll.toCoordinate() // image lower lefT (southWest)
    val t1 = dul.toCoordinate() // image upper left (northWest)
    val t2 = dur.toCoordinate() // image upper right (northEast)


    // Setup a transformation from image space to display space.
    val sToT1 = AffineTransformationBuilder(s0, s1, s2, t0, t1, t2).transformation


    // The hole is only drawn for compatible projections; the triangle path ignores it.
    if (hasCompatibleProjections) {

      // If the projections are compatible, we can use the clipping circle around the hole center.
      val geoHoleCenter = this.geoHoleCenter
      if (geoHoleCenter != null) {

        // The inverse brings the hole into image pixels, because the clip path is applied under
        // sToT1.
        val t1ToS = sToT1.inverse

        val imgHoleCenter = Coordinate()
        // Non-null here: prepareHole set both display points from the same non-null center during
        // this render.
        t1ToS.transform(
          Coordinate(
            dispHoleCenter!!.x,
            dispHoleCenter!!.y
          ), imgHoleCenter
        )

        val imgHoleOffsetCenter = Coordinate()
        t1ToS.transform(
          Coordinate(
            dispHoleOffsetCenter!!.x,
            dispHoleOffsetCenter!!.y
          ), imgHoleOffsetCenter
        )

        val dx = imgHoleCenter.x - imgHoleOffsetCenter.x
        val dy = imgHoleCenter.y - imgHoleOffsetCenter.y
        val imgHoleRadius = sqrt(dx * dx + dy * dy)



        // A circle outside the image bounds grown by the radius cannot overlap it, so no clip is
        // needed.
        if (holeIsInsideImage(image, imgHoleCenter, imgHoleRadius)) {
          val clipPath = graphics.path()
          // The rectangle minus the circle: the image is drawn everywhere except inside the hole.
          clipPath.addRectangle(0.0, 0.0, image.width.toDouble(), image.height.toDouble(), true)
          clipPath.addCircle(imgHoleCenter.x, imgHoleCenter.y, imgHoleRadius, false)

          drawImageWithTransform(image, sToT1, clipPath)
        } else {
          drawImageWithTransform(image, sToT1)
        }

      } else {
        drawImageWithTransform(image, sToT1)
      }

    } else {

      // If the projections are not compatible, we have to clip the image by a triangle and use a second
      // transformation to get close to the desired result.
      // Drawing two images -- one for each half -- could have strange effects when alpha is <1.0

      run {
        // The triangle lower left, upper right, upper left lies within the corners sToT1 was
        // fitted to.
        val clipPath = graphics.path()
        clipPath.moveTo(0.0, image.height.toDouble())
        clipPath.lineTo(image.width.toDouble(), 0.0)
        clipPath.lineTo(0.0, 0.0)
        clipPath.close()

        drawImageWithTransform(image, sToT1, clipPath)
      }
      run {
        val s3 = Coordinate(image.width - eps, image.height - eps) // image lower right (southEast)
        val t3 = dlr.toCoordinate()

        // Fitted to the other three corners, so this half hits dlr and both halves together reach
        // all four display corners.
        val sToT2 = AffineTransformationBuilder(
          s0,                           // lower left (southwest)
          s3,                           // lower right (southeast)
          s2,                           // upperright (northeast)
          t0,                           // lower left (southwest)
          t3,                           // lower right (southeast)
          t2                            // upperright (northeast)
        ).transformation

        // The triangle lower left, lower right, upper right; it shares the diagonal with the first
        // half.
        val clipPath = graphics.path()
        clipPath.moveTo(0.0, image.height.toDouble())
        clipPath.lineTo(image.width.toDouble(), image.height.toDouble())
        clipPath.lineTo(image.width.toDouble(), 0.0)
        clipPath.close()

        drawImageWithTransform(image, sToT2, clipPath)
      }
    }


  }

  private fun RasterCoordinate.toCoordinate() = Coordinate(x, y)

  /**
   * A bounding box test only: a circle near a corner passes even when it misses the image.
   */
  private fun holeIsInsideImage(image: VCImage, imgHoleCenter: Coordinate, imgHoleRadius: Double) =
    0.0 - imgHoleRadius <= imgHoleCenter.x && imgHoleCenter.x <= image.width + imgHoleRadius
        && 0.0 - imgHoleRadius <= imgHoleCenter.y && imgHoleCenter.y <= image.height + imgHoleRadius


  /**
   * The clip is set inside the transformation, so clipPath is given in image pixel coordinates.
   */
  private fun drawImageWithTransform(image: VCImage, sToT: AffineTransformation, clipPath: VCPath? = null) {
    if (clipPath != null) {
      mapDrawScope.withTransformation(sToT) {
        mapDrawScope.withClipPath(clipPath) {
          mapDrawScope.drawImage(image = image, globalAlpha = opacity.toDouble())
        }
      }
    } else {
      mapDrawScope.withTransformation(sToT) {
        mapDrawScope.drawImage(image = image, globalAlpha = opacity.toDouble())
      }
    }
  }

}
