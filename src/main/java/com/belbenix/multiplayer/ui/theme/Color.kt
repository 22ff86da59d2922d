/*
 * Holds the app's fixed ARGB colors, which the theme maps onto Material color roles.
 */
package com.belbenix.multiplayer.ui.theme

import androidx.compose.ui.graphics.Color

val BrandRed = Color(0xFFE50914)
val BrandWhite = Color(0xFFFFFFFF)
val BackgroundBlack = Color(0xFF050505)
val BackgroundGraphite = Color(0xFF121212)
val CardDark = Color(0xFF1E1E1E)
val TextSecondary = Color(0xFFB3B3B3)

/**
 * Same red as BrandRed but with alpha 0x66, about 40% opacity.
 */
val FocusGlow = Color(0x66E50914)
