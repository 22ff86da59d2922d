/*
 * Draws one dock entry as a vertically centered column with an icon over a one-line label. It
 * marks the entry as selected when the route contains its key. The compact flag shrinks both icon
 * and text. Each call works out selection again from the constructor values, so nothing is kept
 * between recompositions.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DockItemContent(
    private val route: String,
    private val key: String,
    private val compact: Boolean,
    private val icon: ImageVector,
    private val label: String
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
        ) {
            // This is a substring test, not equality, so a route such as "SettingsRoute/detail"
            // with key "SettingsRoute" still counts as selected.
            val isSelected = route.contains(key)

            // Only the icon takes this color; the label below stays white whether or not the entry
            // is selected.
            val contentColor = if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                Color(0xFFCED7E8)
            }

            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = contentColor,
                modifier = Modifier.size(
                    if (compact) 22.dp else 28.dp
                )
            )

            // Only the settings key gets a shorter text in compact mode; other long labels are cut
            // off by the ellipsis.
            val displayText = if (compact && key == "SettingsRoute") {
                "Config."
            } else {
                label
            }

            Text(
                text = displayText,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontSize = if (compact) 10.sp else 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
