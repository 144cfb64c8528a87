/*
 * Lists how stroke segments meet: miter, round and bevel.
 */
package de.zalrarix.mpmappane.vcgraphics

enum class VCStrokeLineJoin {

    Miter,
    Round,
    Bevel

}
