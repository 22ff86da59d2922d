/*
 * Requests a trial for one server, refreshes the panel state, then logs in with the profile whose
 * server_id matches that server's id, calling onSessionReady only if login leaves no access
 * problem.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject

internal class StartServerTrial internal constructor(
    private val client: PanelClientRepository,
    private val server: JsonObject,
    private val container: AppContainer,
    private val onSessionReady: () -> Unit,
    private val status: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.trial(text(server, "id"))
        // The refresh runs after the trial request so that the state read next can include the new
        // profile.
        client.refresh()
        val profile = client.state.value?.let { items(it, "profiles") }
            ?.firstOrNull { text(it, "server_id") == text(server, "id") }
        // This is null when the state is null or no profile matches, and the user is then told to
        // refresh access instead.
        if (profile == null) {
            status.value = "Atualize o acesso para consultar o teste solicitado."
            return
        }
        container.panelRepository.saveActiveDns(text(profile, "dns"))
        container.authRepository.login(text(profile, "username"), text(profile, "password"), true, text(profile, "server_id"))
        if (container.authRepository.accessProblem.value == null) {
            onSessionReady()
        }
    }
}
