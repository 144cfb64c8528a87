/*
 * The contract the pane uses to drive a layer: it is told of each map-state change, and it asks
 * for repaints through onRedrawRequested.
 */
package de.zalrarix.mpmappane.vmap

import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.layers.VMapEventHandler

interface VMapLayer {
    val id: String
    val visible: Boolean
    var opacity: Float
    fun mapStateChanged(oldMapState: MapState, newMapState: MapState)
    var onRedrawRequested: (() -> Unit)?
    fun changeOpacityBy(increment: Float)
    var eventHandler: VMapEventHandler?
}
