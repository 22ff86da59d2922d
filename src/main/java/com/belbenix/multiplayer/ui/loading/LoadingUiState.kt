/*
 * Holds the loading screen's message, progress fraction, load result and branding, with defaults
 * that show before loading starts.
 */
package com.belbenix.multiplayer.ui.loading

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.PanelBranding

data class LoadingUiState(
    val message: String = "Preparando...",
    val progress: Float = 0f,
    val loadState: UiState<Unit> = UiState.Loading,
    val branding: PanelBranding = PanelBranding()
)
