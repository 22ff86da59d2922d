/*
 * Activates a known profile the same way a trial profile is activated: it saves the profile's DNS,
 * then logs in with its stored credentials.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject

internal class UseProfile internal constructor(
    private val container: AppContainer,
    private val profile: JsonObject,
    private val onSessionReady: () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        container.panelRepository.saveActiveDns(text(profile, "dns"))
        container.authRepository.login(text(profile, "username"), text(profile, "password"), true, text(profile, "server_id"))
        // The login result is read from accessProblem, and a non-null value stops onSessionReady
        // from being called.
        if (container.authRepository.accessProblem.value == null) {
            onSessionReady()
        }
    }
}
