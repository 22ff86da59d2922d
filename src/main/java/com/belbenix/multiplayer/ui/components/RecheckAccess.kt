/*
 * Suspending callback that refreshes panel data and then re-checks account access. It calls
 * onSessionReady only when the auth repository reports no access problem after that check.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository

internal class RecheckAccess internal constructor(
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val client: PanelClientRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A failed client refresh still lets the access check run.
        runCatching { client.refresh() }
        container.authRepository.refreshAccess()
        if (container.authRepository.accessProblem.value == null) {
            onSessionReady()
        }
    }
}
