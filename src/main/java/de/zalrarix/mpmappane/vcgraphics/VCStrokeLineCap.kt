/*
 * Lists the stroke end-cap shapes: butt, round and square.
 */
package de.zalrarix.mpmappane.vcgraphics

enum class VCStrokeLineCap {

    Butt,
    Round,
    Square

}
