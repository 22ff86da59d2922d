/*
 * Describes one home action with its display text, icon, an optional image URL that defaults to
 * empty, and an optional destination, settings flag and panel action.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.ui.graphics.vector.ImageVector
import com.belbenix.multiplayer.ui.navigation.HomeDestination

internal data class BobHomeAction(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val imageUrl: String = "",
    val destination: HomeDestination? = null,
    val opensSettings: Boolean = false,
    val panelAction: String? = null
)
