/*
 * Draws a top action's icon at a fixed 24.dp inside a badged box's scope, with label as its
 * content description and the given tint.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class TopActionIcon(
    private val icon: ImageVector,
    private val label: String,
    private val tint: Color,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun invoke(badgedBox: BoxScope) {
        // The arguments are positional, in this order: image vector, content description,
        // modifier, tint.
        Icon(icon, label, Modifier.size(24.dp), tint)
    }
}
