package com.belbenix.multiplayer.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.ui.theme.backgroundGraphite
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary

object AppFieldDefaults {
    val colors: TextFieldColors
        @Composable
        get() = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = backgroundGraphite.copy(alpha = 0.6f),
            unfocusedContainerColor = backgroundGraphite.copy(alpha = 0.4f),
            focusedTextColor = brandWhite,
            unfocusedTextColor = brandWhite,
            cursorColor = MaterialTheme.colorScheme.primary,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = textSecondary.copy(alpha = 0.5f),
            focusedLabelColor = MaterialTheme.colorScheme.primary,
            unfocusedLabelColor = textSecondary,
            focusedPlaceholderColor = textSecondary,
            unfocusedPlaceholderColor = textSecondary
        )
}
