package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.DisposableEffectResult

// Clears the backdrop when the effect leaves the composition.
class ClearBackdropOnDispose(
    private val onBackdrop: (String?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBackdrop(null)
    }
}
