/*
 * Draws the quick action's icon with labels[index] as its content description, tinted white while
 * focused and the theme's primary colour otherwise.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class QuickActionIcon(
    private val icon: ImageVector,
    private val labels: List<String>,
    private val index: Int,
    private val focused: Boolean
) {
  @Composable
  operator fun invoke(scope: BoxScope) {
    // labels must have an entry at index, or the lookup throws IndexOutOfBoundsException.
    Icon(
        imageVector = icon,
        contentDescription = labels[index],
        tint = if (focused) Color.White else MaterialTheme.colorScheme.primary)
  }
}
