/*
 * Wraps content in a Material 3 theme that is always dark, combining the brand palette, the shared
 * Typography and the square shape scale.
 */
package com.belbenix.multiplayer.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary, secondary and error all use the brand red with white on top. Roles not listed keep the
 * darkColorScheme defaults.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = BrandRed,
    onPrimary = BrandWhite,
    secondary = BrandRed,
    onSecondary = BrandWhite,
    background = BackgroundBlack,
    onBackground = BrandWhite,
    surface = BackgroundGraphite,
    onSurface = BrandWhite,
    surfaceVariant = CardDark,
    onSurfaceVariant = TextSecondary,
    error = BrandRed,
    outline = Color(0xFF3A3A3A)
)

@Composable
fun MultiPlayerTheme(
    content: @Composable () -> Unit
) {
    // No light or dynamic scheme is chosen here, so the system theme setting doesn't change these
    // colors.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        shapes = AppShapes,
        content = content
    )
}
