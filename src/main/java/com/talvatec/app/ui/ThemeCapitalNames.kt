/*
 * Adds capitalised aliases that read straight through to the lowercase getters in Theme.kt, so
 * each alias always returns the same token as its lowercase twin. Only nine tokens get aliases, so
 * others such as inkFaint or brandStrong must be read by their lowercase names.
 */
package com.talvatec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// The onboarding and feature-repo files name the same tokens with capitals.
val Ink: Color @Composable @ReadOnlyComposable get() = ink
val InkMuted: Color @Composable @ReadOnlyComposable get() = inkMuted
val Brand: Color @Composable @ReadOnlyComposable get() = brand
val BrandSoft: Color @Composable @ReadOnlyComposable get() = brandSoft
val SoftGray: Color @Composable @ReadOnlyComposable get() = softGray
val LineColor: Color @Composable @ReadOnlyComposable get() = lineColor
val CardWhite: Color @Composable @ReadOnlyComposable get() = cardWhite
val OkGreen: Color @Composable @ReadOnlyComposable get() = okGreen
val BadRed: Color @Composable @ReadOnlyComposable get() = badRed
