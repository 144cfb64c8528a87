/*
 * Fill and stroke styles made by VCGraphics; it declares no members.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCShapeStyle {


}
