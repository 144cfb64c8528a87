/*
 * An immutable snapshot of the layers, keyed by id, plus a counter that forces redraw emissions.
 */
package de.zalrarix.mpmappane.vmap

data class MapContentState(
    val redrawRequestCounter: Long = 0,
    val layers: Map<String, VMapLayer> = emptyMap()
)
