package de.zalrarix.mpmappane.vmap.layers

/**
 * Each method returns true if it handled the event; false means not handled, as in
 * AbstractVMapEventHandler.
 */
interface VMapEventHandler {

  /** Focus (e.g. via mouse hover or stylus hover event) */
  fun focus(location: CoordinateTriple): Boolean
  /** Select (e.g. via mouse click or stylus 'pen down' event) */
  fun select(location: CoordinateTriple): Boolean
  /** Select with meta key (e.g. via control click or stylus button click) to toggle single point in the selection */
  fun metaSelect(location: CoordinateTriple): Boolean
  /** Execute action (e.g. menu, double-click, stylus double click) */
  fun action(location: CoordinateTriple): Boolean

  /** moves the selection */
  fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, id: Long): Boolean
  fun scale(location: CoordinateTriple, factor: Double): Boolean

}
