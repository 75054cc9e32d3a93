/*
 * Turns the stored theme mode, palette and corner radius into the colours and card shape of the
 * whole UI. AppTheme decides dark or light and gets the accent from paletteColor. It then builds
 * the full AppColors set with appColors and copies part of it into a Material colour scheme.
 * Finally it provides AppColors and the radius through composition locals. The top-level getters
 * read LocalAppColors.current, so composables under AppTheme get the current tokens, and any
 * outside it get the light default-blue set.
 */
package com.talvatec.app.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.PaletteId
import com.talvatec.app.data.ThemeMode

/** 全局配色：由主题模式与配色方案算出，经 [AppTheme] 提供给各页面。 */
@Immutable
data class AppColors(
    val ink: Color, val inkMuted: Color, val inkFaint: Color,
    val brand: Color, val brandSoft: Color, val brandStrong: Color,
    val softGray: Color, val lineColor: Color, val cardWhite: Color,
    val okGreen: Color, val okSoft: Color, val badRed: Color, val badSoft: Color,
    val bgSoft: Color, val badgeDeep: Color, val appBg: Color,
)

/**
 * Only brand, brandSoft and brandStrong follow the accent. okGreen, badRed, bgSoft and badgeDeep
 * are the same in both modes, and the other tones switch between a light and a dark value.
 */
private fun appColors(brand: Color, dark: Boolean): AppColors {
    val card = if (dark) Color(0xFF1B1E27) else Color.White
    /**
     * brandSoft is the accent at 13% alpha (light) or 24% alpha (dark) flattened over the card
     * colour, so it ends up opaque. brandStrong moves the accent a quarter of the way toward black
     * in light mode or toward white in dark mode.
     */
    return AppColors(
        ink = if (dark) Color(0xFFE8EAF0) else Color(0xFF1F2333),
        inkMuted = if (dark) Color(0xFFA0A6B4) else Color(0xFF6B7180),
        inkFaint = if (dark) Color(0xFF6B7180) else Color(0xFFA3A9B6),
        brand = brand,
        brandSoft = brand.copy(alpha = if (dark) 0.24f else 0.13f).compositeOver(card),
        brandStrong = lerp(brand, if (dark) Color.White else Color.Black, 0.25f),
        softGray = if (dark) Color(0xFF242833) else Color(0xFFF1F3F7),
        lineColor = if (dark) Color(0xFF343947) else Color(0xFFE3E6EC),
        cardWhite = card,
        okGreen = Color(0xFF1E9E5A),
        okSoft = if (dark) Color(0xFF16352A) else Color(0xFFE3F5EA),
        badRed = Color(0xFFE5484D),
        badSoft = if (dark) Color(0xFF3D1F22) else Color(0xFFFDE8E8),
        bgSoft = Color(0xFFF6F8FC),
        badgeDeep = Color(0xFF1D3F8F),
        appBg = if (dark) Color(0xFF12141A) else Color(0xFFF6F8FC),
    )
}

/**
 * A static local recomposes the whole provided subtree when its value changes, instead of tracking
 * single readers. The default only applies outside AppTheme.
 */
private val LocalAppColors = staticCompositionLocalOf { appColors(Color(0xFF2F6BFF), dark = false) }

/** 卡片圆角，取自设置里的圆角半径。 */
val localCardRadius = compositionLocalOf { 24.dp }

/** 配色方案的主色；动态取色在 Android 12 以下用默认蓝。 */
@Composable
internal fun paletteColor(id: PaletteId): Color = when (id) {
    // dynamicLightColorScheme needs API 31. Its light primary is used even when the app theme is
    // dark.
    PaletteId.Dynamic ->
        if (Build.VERSION.SDK_INT >= 31) dynamicLightColorScheme(LocalContext.current).primary else Color(0xFF2F6BFF)
    PaletteId.Violet -> Color(0xFF6B4EE6)
    PaletteId.Jade -> Color(0xFF129E6A)
    PaletteId.Rose -> Color(0xFFE0567F)
    PaletteId.Sky -> Color(0xFF2F8FE0)
    // customColor is stored as an ARGB Int, which the Color(Int) constructor takes directly.
    PaletteId.Custom -> Color(LocalStore.customColor)
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Appearance settings bump uiVersion, so reading it recomposes the theme after each change.
    LocalStore.uiVersion
    // isSystemInDarkTheme is read during composition, so System mode follows changes to the device
    // setting.
    val dark = when (LocalStore.themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // For example, Jade in dark mode gives a brandSoft of Jade at 24% alpha over the dark card
    // colour.
    val colors = appColors(paletteColor(LocalStore.palette), dark)
    // Starts from the stock Material light or dark scheme and overrides only these roles; all
    // other roles keep Material defaults. onPrimary stays white in both modes.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.brand, onPrimary = Color.White,
        primaryContainer = colors.brandSoft, secondaryContainer = colors.brandSoft,
        background = colors.appBg, onBackground = colors.ink,
        surface = colors.cardWhite, onSurface = colors.ink, onSurfaceVariant = colors.inkMuted,
        outline = colors.lineColor,
    )
    // The app locals are provided inside MaterialTheme, so content sees both the Material scheme
    // and the app tokens.
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(
            LocalAppColors provides colors,
            localCardRadius provides LocalStore.cornerDp.dp,
            content = content,
        )
    }
}

/**
 * Each getter only reads a composition local, which is why it can be marked ReadOnlyComposable.
 */
val ink: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.ink
val inkMuted: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.inkMuted
val inkFaint: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.inkFaint
val brand: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.brand
val brandSoft: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.brandSoft
val brandStrong: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.brandStrong
val softGray: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.softGray
val lineColor: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.lineColor
val cardWhite: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.cardWhite
val okGreen: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.okGreen
val okSoft: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.okSoft
val badRed: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.badRed
val badSoft: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.badSoft
val bgSoft: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.bgSoft
val badgeDeep: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.badgeDeep
/**
 * Capitalised as AppBg although the AppColors field is appBg; callers use this name.
 */
val AppBg: Color @Composable @ReadOnlyComposable get() = LocalAppColors.current.appBg
