package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.core.logging.logging

/**
 * Logger shared by everything declared in this file.
 */
private val log = logging()
