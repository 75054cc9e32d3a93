/*
 * Immutable pair of background and accent colors, compared by value.
 */
package com.talvatec.app.ui

import androidx.compose.ui.graphics.Color

internal data class PalettePreview(
    val bg: Color,
    val accent: Color
)
