/*
 * Draws a map pane onto a canvas. At construction it projects the given location with the current
 * projection, makes it both reference points and sets the scale. On each render call it first
 * pushes the density and surface size into the map state, then draws the visible layers in the
 * order the layer map yields them.
 */
package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vmap.MapContentState
import de.zalrarix.mpmappane.vmap.VMapPane

/**
 * Die VCMapPane ist das querschnittliche Element, welches
 * - die einzelnen VMapLayer verwaltet
 * - die einzelnen sichtbaren VMapLayer rendert
 */
class VCMapPane(location: GeoCoordinate, scale: Double) : VMapPane() {
    init {
        val projectedCoordinate = mapState.value.viewport.projection.toProjectedCoordinate(location)
        setBothRefPoints(projectedCoordinate)
        setScale(scale)
    }

    fun renderCanvas(
        mapDrawScope: VCDrawScope,
        mapState: MapState,
        mapContentState: MapContentState,
        densityDpi: Double,
        width: Double,
        height: Double
    ) {
        setDPI(densityDpi)

        updateDisplayBounds(width, height)

        // Every layer must implement VCMapLayer, because the cast throws for any other VMapLayer.
        mapContentState.layers.values.forEach { layer ->
            if (layer.visible) {
                (layer as VCMapLayer).render(mapDrawScope)
            }
        }
    }
}
