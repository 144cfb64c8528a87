// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.gis

import de.zalrarix.mpcore.gis.geo.EllipsoidFactory
import de.zalrarix.mpcore.gis.proj.ProjectionFactory
import de.zalrarix.mpcore.gis.raster.ViewportFactory

/**
 * Entry point to the GIS factories; one shared instance.
 */
class GISContext private constructor() {
    val projectionFactory: ProjectionFactory = ProjectionFactory()
    val viewportFactory: ViewportFactory = ViewportFactory.get()

    fun getEllipsoidFactory(): EllipsoidFactory = EllipsoidFactory.get()

    companion object {
        private val instance by lazy { GISContext() }

        fun get(): GISContext = instance
    }
}
