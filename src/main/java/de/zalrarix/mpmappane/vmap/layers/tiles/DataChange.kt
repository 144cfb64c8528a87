/*
 * Lists the kinds of change a tile data manager reports to its listener.
 */
package de.zalrarix.mpmappane.vmap.layers.tiles

enum class DataChange { NEW, UPDATE }
