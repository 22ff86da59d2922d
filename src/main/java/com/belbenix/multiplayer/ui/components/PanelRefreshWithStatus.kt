/*
 * Suspends on the repository refresh and then sets the status message. If the refresh throws, the
 * status is left unchanged.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState
import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun panelRefreshWithStatus(
    client: PanelClientRepository,
    status: MutableState<String>
) {
    client.refresh()
    status.value = "Painel atualizado."
}
