package com.belbenix.multiplayer.ui.components

import androidx.compose.ui.Modifier

/**
 * Pairs a Compose Modifier with a read-only flag for an input.
 */
data class ExplicitInput(
    val modifier: Modifier,
    val readOnly: Boolean
)
