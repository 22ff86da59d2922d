package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Shape

// Restart lambda for FocusableSurface: re-invokes the surface with the captured arguments.
class FocusableSurfaceLambda5(
    val onClick: () -> Unit,
    val modifier: Modifier,
    val nativeFocusVisual: Boolean,
    val focusArea: AppFocusArea,
    val onFocusChanged: () -> Unit,
    val target: FocusRequester,
    val enabled: Boolean,
    val shape: Shape,
    val elevation: Float,
    val color: Long,
    val content: @Composable () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedFlags: Int) {
        focusableSurfaceRestart(onClick, modifier, nativeFocusVisual, focusArea, onFocusChanged, target, enabled, shape, elevation, color, content, changed, changed1, changed2, composer, changedFlags)
    }
}
