package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.text

import kotlinx.serialization.json.JsonObject

/** Activates the profile's DNS, logs in with its credentials and then leaves the current section; the session
 * counts as ready only when the login left no access problem. */
internal class UseProfileAndClose(
    private val container: AppContainer,
    private val profile: JsonObject,
    private val onSessionReady: () -> Unit,
    private val section: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        container.panelRepository.saveActiveDns(profile.text("dns"))
        container.authRepository.login(
            profile.text("username"),
            profile.text("password"),
            true,
            profile.text("server_id")
        )
        section.value = ""
        if (container.authRepository.accessProblem.value == null) onSessionReady()
    }
}
