/*
 * Defines a color by one packed ARGB integer, read through argb.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCColor {

    val argb: Int

}
