@file:JvmName("VMapPaneKt")

package de.zalrarix.mpmappane.vmap

import kotlin.math.sqrt

/**
 * Zoom step: two steps double or halve the scale.
 */
internal val SQRT_TWO = sqrt(2.0)
/**
 * zoomOut undoes zoomIn, up to floating-point rounding.
 */
internal val ONE_OVER_SQRT_TWO = 1 / SQRT_TWO
