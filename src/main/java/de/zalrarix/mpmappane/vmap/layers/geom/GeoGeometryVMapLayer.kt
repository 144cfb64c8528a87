/*
 * Keeps a layer's geometries in an immutable persistent list that is replaced as a whole on each
 * change. Geometries are prepared against the current map viewport when added or set through the
 * vararg setter. All of them are prepared again whenever a new map state brings a different
 * viewport.
 */
package de.zalrarix.mpmappane.vmap.layers.geom

import de.zalrarix.mpmappane.core.layers.geom.GeoGeometry
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

abstract class GeoGeometryVMapLayer(id : String) : AbstractVMapLayer(id) {

  private var geoGeometryList : PersistentList<GeoGeometry> = persistentListOf<GeoGeometry>()

  protected fun getGeoGeometries() : PersistentList<GeoGeometry> {
    return this.geoGeometryList
  }

  /**
   * Stores the list as given without calling prepare, unlike addGeoGeometry and the vararg setter.
   */
  protected fun setGeoGeometries(geoGeometries: PersistentList<GeoGeometry>) {
    this.geoGeometryList = geoGeometries
  }

  protected fun addGeoGeometry(geoGeometry: GeoGeometry) {
    geoGeometry.prepare(this.mapState.viewport)
    this.geoGeometryList = this.geoGeometryList.add(geoGeometry)
  }

  protected fun removeGeoGeometry(geoGeometry: GeoGeometry) {
    this.geoGeometryList = this.geoGeometryList.remove(geoGeometry)
  }

  protected fun setGeoGeometries(vararg newGeoGeometries: GeoGeometry) {
    val newMutableGeoGeometries = mutableListOf<GeoGeometry>()
    newGeoGeometries.forEach { geoGeom: GeoGeometry ->
      geoGeom.prepare(this.mapState.viewport)
      newMutableGeoGeometries.add(geoGeom)
    }
    this.geoGeometryList = newMutableGeoGeometries.toPersistentList()
  }

  protected fun removeGeoGeometries() {
    this.geoGeometryList = this.geoGeometryList.clear()
  }

  override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
    // This must run first: it updates this.mapState, and the loop below prepares geometries
    // against that new viewport.
    super.mapStateChanged(oldMapState, newMapState)
    // Only a change of viewport triggers re-preparation; other map state changes leave the stored
    // geometries untouched.
    if (oldMapState.viewport != newMapState.viewport) {
      this.geoGeometryList.forEach{geoGeometry: GeoGeometry ->
        geoGeometry.prepare(this.mapState.viewport)
      }
    }
  }

}
