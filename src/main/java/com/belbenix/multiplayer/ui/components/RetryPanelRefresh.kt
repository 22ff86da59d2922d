/*
 * Suspending callback that reruns the panel client's refresh. Unlike RecheckAccess, it lets any
 * failure reach the caller.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal class RetryPanelRefresh(
    private val client: PanelClientRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.refresh()
    }
}
