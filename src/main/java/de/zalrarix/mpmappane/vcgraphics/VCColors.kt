/*
 * Supplies a fixed set of named colors, transparent included, each as a VCColor; VCGraphics
 * exposes it as colors.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCColors {

    val black: VCColor

    val darkGray: VCColor

    val gray: VCColor

    val lightGray: VCColor

    val white: VCColor

    val red: VCColor

    val green: VCColor

    val blue: VCColor

    val yellow: VCColor

    val cyan: VCColor

    val magenta: VCColor

    val transparent: VCColor

}
