/*
 * Refreshes the panel by calling the repository's suspend refresh directly.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal suspend fun panelRefresh(client: PanelClientRepository) {
    client.refresh()
}
