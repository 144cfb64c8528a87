// Stand-in for the maker's GIS core library (de.zalrarix.mpcore), not part of this product.
package de.zalrarix.mpcore.util.jts.gf

import org.locationtech.jts.geom.GeometryFactory

/** The JTS geometry factory the map layers share (default precision, no SRID). */
class GeometryFactoryExt : GeometryFactory()
