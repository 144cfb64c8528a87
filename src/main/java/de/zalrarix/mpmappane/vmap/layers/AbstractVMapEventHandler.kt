/*
 * Gives every VMapEventHandler callback a default that returns false. A subclass then overrides
 * only the events it consumes, and every other event reports as not handled.
 */
package de.zalrarix.mpmappane.vmap.layers

/** Every event is not handled in abstract parent event handler class, unless overridden */
abstract class AbstractVMapEventHandler : VMapEventHandler {

  override fun focus(location: CoordinateTriple): Boolean {
    return false
  }

  override fun select(location: CoordinateTriple): Boolean {
    return false
  }

  override fun metaSelect(location: CoordinateTriple): Boolean {
    return false
  }

  override fun action(location: CoordinateTriple): Boolean {
    return false
  }

  /**
   * Like the others, this ignores its location, deltas and id and always returns false.
   */
  override fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, id: Long): Boolean {
    return false
  }

  override fun scale(location: CoordinateTriple, factor: Double): Boolean {
    return false
  }

}
