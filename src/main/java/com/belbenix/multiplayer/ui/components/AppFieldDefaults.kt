/*
 * Supplies one shared color set for outlined text fields: a translucent graphite container that
 * grows more opaque on focus (0.4 to 0.6 alpha), white text in both states, and the theme's
 * primary color for the cursor, focused border and focused label, with the secondary text color
 * otherwise.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.ui.theme.BackgroundGraphite
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

object AppFieldDefaults {
    val colors: TextFieldColors
        /**
         * The getter is composable because it reads MaterialTheme.colorScheme, so it can only be
         * called during composition and follows whichever theme is current.
         */
        @Composable
        get() = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = BackgroundGraphite.copy(alpha = 0.6f),
            unfocusedContainerColor = BackgroundGraphite.copy(alpha = 0.4f),
            focusedTextColor = BrandWhite,
            unfocusedTextColor = BrandWhite,
            cursorColor = MaterialTheme.colorScheme.primary,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = TextSecondary.copy(alpha = 0.5f),
            focusedLabelColor = MaterialTheme.colorScheme.primary,
            unfocusedLabelColor = TextSecondary,
            focusedPlaceholderColor = TextSecondary,
            unfocusedPlaceholderColor = TextSecondary
        )
}
