// Stand-in for the maker's GIS core library (de.zalrarix.core / mpcore), not part of this product.
package de.zalrarix.core.logging

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * A logger named after the calling class (a file facade `FooKt` is named `Foo`).
 */
fun logging(): KLogger {
    val caller = Throwable().stackTrace.getOrNull(1)?.className ?: "de.zalrarix"
    return KotlinLogging.logger(caller.removeSuffix("Kt"))
}
