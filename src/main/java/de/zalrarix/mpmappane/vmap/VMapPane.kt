/*
 * Holds a map pane's map state and layer registry and publishes both, plus the pointer location,
 * as StateFlows. Each setter builds a new MapState from the current one through the matching
 * with-method and hands it to updateMapState. That method replaces the flow value and then tells
 * every registered layer the old and new state. Adding a layer wires its redraw callback to bump
 * the counter in MapContentState, so observers get a new emission even when no layer changed.
 * Subclasses must call updateDisplayBounds themselves when their drawing surface changes size.
 */
@file:JvmName("VMapPaneKt")

package de.zalrarix.mpmappane.vmap

import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate
import de.zalrarix.mpcore.gis.proj.Projection
import de.zalrarix.mpcore.gis.proj.ProjectionFactory
import de.zalrarix.mpcore.gis.raster.RasterBounds
import de.zalrarix.mpcore.gis.raster.RasterCoordinate
import de.zalrarix.mpcore.gis.raster.RelativePosition
import de.zalrarix.mpcore.gis.raster.ViewportFactory
import de.zalrarix.mpmappane.core.map.MapState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.sqrt

/**
 * Used as a zoom step: 1.414 × 1.414 ≈ 2, so two zoomIn calls double the scale and two zoomOut
 * calls halve it.
 */
internal val SQRT_TWO = sqrt(2.0)
internal val ONE_OVER_SQRT_TWO = 1 / SQRT_TWO

abstract class VMapPane {
    val gis: GISContext
    val pFact: ProjectionFactory
    val vFact: ViewportFactory

    /**
     * The GIS context and its factories are read once, when the pane is built, and kept for its
     * lifetime.
     */
    init {
        gis = GISContext.get()
        pFact = gis.projectionFactory
        vFact = gis.viewportFactory
    }

    /**
     * Chooses between the two resize strategies in updateDisplayBounds.
     */
    var relativeDisplayBoundsResizing: Boolean = true

    private val _mapState = MutableStateFlow(MapState.DEFAULT)
    val mapState = _mapState.asStateFlow()

    private val _mapContentState = MutableStateFlow(MapContentState())
    val mapContentState = _mapContentState.asStateFlow()

    /**
     * Stays null until a subclass sets a pointer position; no shown code writes it.
     */
    private val _mapPointerLocationState = MutableStateFlow<RasterCoordinate?>(null)
    val mapPointerLocationState = _mapPointerLocationState.asStateFlow()

    protected fun onRedrawRequested() {
        // Der Zähler erzwingt einen neuen MapContentState, auch wenn sich die Layer-Map nicht geändert hat.
        _mapContentState.update { mapContentState ->
            mapContentState.copy(redrawRequestCounter = mapContentState.redrawRequestCounter + 1)
        }
    }

    /**
     * The order matters: the redraw hook is wired first, and the layer is brought up to date from
     * DEFAULT to the current state before it enters the map. A later updateMapState then only
     * reports newer changes. Reusing an id replaces the earlier entry in the map.
     */
    fun addLayer(id: String, layer: VMapLayer) {
        layer.onRedrawRequested = { onRedrawRequested() }
        layer.mapStateChanged(MapState.DEFAULT, mapState.value)
        _mapContentState.update { mapContentState ->
            mapContentState.copy(layers = mapContentState.layers + (id to layer))
        }
    }

    fun getLayer(id: String): VMapLayer? {
        return mapContentState.value.layers[id]
    }

    /**
     * An unknown id is a no-op. The layer is removed from the content state before its redraw hook
     * is cleared.
     */
    fun removeLayer(id: String) {
        mapContentState.value.layers[id]?.let { layer ->
            _mapContentState.update { mapContentState -> mapContentState.copy(layers = mapContentState.layers - id) }
            layer.onRedrawRequested = null
        }
    }

    fun disposeLayers() {
        // This loop runs over the map captured when the call starts. Each removeLayer publishes a
        // new map and leaves this one unchanged.
        for ((key, _) in mapContentState.value.layers) {
            removeLayer(key)
        }
    }

    /**
     * Versucht, einen neuen MapState zu setzen. #updateMapState entscheidet, ob der neue MapState überhaupt berücksichtigt wird
     * und löst ggfls. Refreshes
     * - des eigentlichen MapState
     * - der VMapLayer
     * aus.
     */
    fun setProjection(projection: Projection) = updateMapState(mapState.value.withProjection(projection))

    fun setDisplayBounds(displayBounds: RasterBounds) = updateMapState(mapState.value.withDisplayBounds(displayBounds))

    fun setDPI(dpi: Double) = updateMapState(mapState.value.withDPI(dpi))

    fun setWorldRefPoint(projectedWorldRefPoint: ProjectedCoordinate) =
        updateMapState(mapState.value.withWorldRefPoint(projectedWorldRefPoint))

    fun setDisplayRefPoint(absoluteDisplayRefPoint: RasterCoordinate) =
        updateMapState(mapState.value.withDisplayRefPoint(absoluteDisplayRefPoint))

    fun setDisplayRefPoint(relativeDisplayRefPoint: RelativePosition) =
        updateMapState(mapState.value.withRasterDisplayRefPoint(relativeDisplayRefPoint))

    fun setUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint: Boolean) =
        updateMapState(mapState.value.withUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint))

    fun setBothRefPoints(relativeDisplayRefPoint: RelativePosition) =
        updateMapState(mapState.value.withBothRefPoints(relativeDisplayRefPoint))

    fun setBothRefPoints(displayRefPoint: RasterCoordinate) =
        updateMapState(mapState.value.withBothRefPoints(displayRefPoint))

    fun setBothRefPoints(worldRefPoint: ProjectedCoordinate) =
        updateMapState(mapState.value.withBothRefPoints(worldRefPoint))

    fun setScale(scale: Double) = updateMapState(mapState.value.withScale(scale))

    fun setMapOrientationNorthUp(mapOrientationNorthUp: Boolean) =
        updateMapState(mapState.value.withMapOrientationNorthUp(mapOrientationNorthUp))

    fun setMapOrientation(mapOrientation: Double) =
        updateMapState(mapState.value.withMapOrientation(mapOrientation))

    fun setTranslationBy(deltaX: Double, deltaY: Double, pivot: RasterCoordinate) =
        updateMapState(mapState.value.withTranslationBy(deltaX, deltaY, pivot))

    fun setTranslationBy(deltaX: Double, deltaY: Double) =
        updateMapState(mapState.value.withTranslationBy(deltaX, deltaY))

    fun setScaleBy(factor: Double) = updateMapState(mapState.value.withScaleBy(factor))

    fun setScaleBy(factor: Double, pivot: RasterCoordinate) =
        updateMapState(mapState.value.withScaleBy(factor, pivot))

    fun setRotationBy(deltaDeg: Double) = updateMapState(mapState.value.withRotationBy(deltaDeg))

    fun setRotationBy(deltaDeg: Double, pivot: RasterCoordinate) =
        updateMapState(mapState.value.withRotationBy(deltaDeg, pivot))

    /**
     * Multiplies the current scale by √2, so the scale goes, for example, from 1000 to about 1414.
     */
    fun zoomIn() {
        setScaleBy(SQRT_TWO)
    }

    fun zoomOut() {
        setScaleBy(ONE_OVER_SQRT_TWO)
    }

    /**
     * Die abgeleitete Implementierung der VMapPane muss sich bei Bedarf um die Aktualisierung der DisplayBounds kümmern!
     */
    protected fun updateDisplayBounds(width: Double, height: Double) {
        // Nothing happens unless the width or height differs from the current display bounds. Each
        // set call below goes through updateMapState, so layers may be notified several times for
        // one resize.
        if (mapState.value.viewport.displayBounds.width != width || mapState.value.viewport.displayBounds.height != height) {
            // The reference points are pinned to the relative center before the bounds change, and
            // the display reference point is set to it again afterwards. This ties the map's
            // anchor to the center of the new size. Resizing from 800×600 to 1000×600, for
            // example, installs bounds (0, 0, 1000, 600) between those two calls.
            if (relativeDisplayBoundsResizing) {
                setBothRefPoints(MapState.RELATIVE_CENTER_POINT)
                val bounds: RasterBounds = ViewportFactory.get().createRasterBounds(0.0, 0.0, width, height)
                setDisplayBounds(bounds)
                setDisplayRefPoint(MapState.RELATIVE_CENTER_POINT)
            } else {
                // In absolute mode only the bounds are replaced, and the reference points stay as
                // they were.
                val bounds: RasterBounds = ViewportFactory.get().createRasterBounds(0.0, 0.0, width, height)
                setDisplayBounds(bounds)
            }
        }
    }

    /**
     * A with-method that returns the same instance produces no flow update and no layer
     * notification.
     */
    private fun updateMapState(newMapState: MapState) {
        // Identitätsvergleich: auch ein gleicher, aber neuer MapState wird übernommen und an die Layer weitergegeben
        if (mapState.value !== newMapState) {
            val oldMapState = mapState.value
            _mapState.value = newMapState
            // Layers are notified synchronously on the caller's thread, after the new state is
            // already visible in mapState.
            mapContentState.value.layers.forEach { (_, layer) -> layer.mapStateChanged(oldMapState, newMapState) }
        }
    }
}
