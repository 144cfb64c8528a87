/*
 * Adds a null-or-empty check for byte arrays whose contract lets a caller treat the array as
 * non-null once the call returns false.
 */
package de.zalrarix.mpmappane.vmap.layers.tiles

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * True when the array is null or holds no bytes; the standard library has this only for object arrays.
 */
@OptIn(ExperimentalContracts::class)
internal fun ByteArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || this.isEmpty()
}
