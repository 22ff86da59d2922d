package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

class FocusableSurfaceFocusableSurface4XitA3sLambdaLambdaInlinedOnDisposeClosure8x7x1(
    internal val nativeFocusVisual: Boolean,
    internal val zones: AppFocusZones,
    internal val focusArea: AppFocusArea,
    internal val target: FocusRequester
) : DisposableEffectResult {
    override fun dispose() {
        if (nativeFocusVisual) {
            zones.unregister(focusArea, target)
        }
    }
}
