package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal class PanelConnectedShellPanelConnectedShellClosure17x13x17x1x1x2x1x1(
    private val client: PanelClientRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.refresh()
    }
}
