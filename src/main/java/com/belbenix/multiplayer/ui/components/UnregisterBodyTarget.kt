/*
 * Disposal result that removes a Body-area focus target from AppFocusZones when its effect leaves
 * composition.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

class UnregisterBodyTarget(
    private val zones: AppFocusZones,
    private val target: FocusRequester
) : DisposableEffectResult {
    override fun dispose() = zones.unregister(AppFocusArea.Body, target)
}
