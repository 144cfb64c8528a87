/*
 * Holds a layer's visibility, opacity and latest map state for subclasses to use. The visibility
 * and opacity setters invoke onRedrawRequested, when one is set, only if the value actually
 * changes. mapStateChanged simply stores the new state in mapState for later reads.
 */
package de.zalrarix.mpmappane.vmap.layers

import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.proj.ProjectionFactory
import de.zalrarix.mpcore.gis.raster.ViewportFactory
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.VMapLayer

/** abstract parent implementation for VMap layers */
abstract class AbstractVMapLayer(override val id: String) : VMapLayer {

  override var visible: Boolean = true
    set(value) {
      if (field != value) {
        field = value;
        this.onRedrawRequested?.invoke()
      }
    }

  override var opacity: Float = 1.0f
    set(value) {
      if (field != value) {
        field = value
        this.onRedrawRequested?.invoke()
      }
    }

  override fun changeOpacityBy(increment: Float) {
    // Clamps the result to the range 0 to 1: for example, 0.9 plus 0.3 gives 1.0, and 0.2 minus
    // 0.5 gives 0.0.
    val newOpacity = minOf(maxOf(this.opacity + increment, 0.0f), 1.0f)
    if (this.opacity != newOpacity) {
      this.opacity = newOpacity
      this.onRedrawRequested?.invoke()
    }
  }

  protected val gis: GISContext = GISContext.get()
  protected val pFact: ProjectionFactory = this.gis.projectionFactory
  protected val vFact: ViewportFactory = ViewportFactory.get()

  /** The current map state, set initially to default, updated via [mapStateChanged] method */
  protected var mapState: MapState = MapState.DEFAULT

  override var onRedrawRequested: (() -> Unit)? = null
  override var eventHandler: VMapEventHandler? = null

  override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
    // Subclasses that override this call super first so mapState stays current, as
    // GeoGeometryVMapLayer does.
    this.mapState = newMapState
  }

}
