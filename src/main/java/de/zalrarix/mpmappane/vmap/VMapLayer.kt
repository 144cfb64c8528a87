package de.zalrarix.mpmappane.vmap

import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.layers.VMapEventHandler

/**
 * The pane sets the redraw callback when a layer is added and clears it when the layer is removed.
 */
interface VMapLayer {
    fun getId(): String
    fun getVisible(): Boolean
    fun getOpacity(): Float
    /**
     * Receives the previous state as well, so a layer can compare the two.
     */
    fun mapStateChanged(oldMapState: MapState, newMapState: MapState)
    fun getOnRedrawRequested(): (() -> Unit)?
    fun setOnRedrawRequested(onRedrawRequested: (() -> Unit)?)
    fun setOpacity(opacity: Float)
    fun changeOpacityBy(increment: Float)
    fun getEventHandler(): VMapEventHandler?
    fun setEventHandler(eventHandler: VMapEventHandler?)
}
