package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.DisposableEffectResult

// Clears the backdrop when the effect leaves the composition.
class CinemaHomeScreenCinemaHomeScreenLambdaLambdaInlinedOnDisposeClosure15x14x1(
    private val onBackdrop: (String?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBackdrop(null)
    }
}
