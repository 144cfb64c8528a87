/*
 * Subclasses wrap a graphics library's path type. AbstractGenericGeoPath calls newPath first, then
 * moveTo, lineTo and close.
 */
package de.zalrarix.mpmappane.core.util

/**
 * Builds paths of type P for a geo path, independent of the canvas that draws them.
 */
abstract class GenericGeoPathRenderer<P> {
    abstract fun newPath(): P
    abstract fun clear(path: P)
    abstract fun close(path: P)
    abstract fun moveTo(x: Double, y: Double, path: P)
    abstract fun lineTo(x: Double, y: Double, path: P)
}
