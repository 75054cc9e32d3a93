package com.talvatec.app.ui

import androidx.compose.ui.graphics.Color

private data class PalettePreview(
    val bg: Color,
    val accent: Color
)
