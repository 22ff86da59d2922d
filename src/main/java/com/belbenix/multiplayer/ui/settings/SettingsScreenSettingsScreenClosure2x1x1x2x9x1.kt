package com.belbenix.multiplayer.ui.settings

internal class SettingsScreenSettingsScreenClosure2x1x1x2x9x1(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWatchedMarkers()
    }
}
