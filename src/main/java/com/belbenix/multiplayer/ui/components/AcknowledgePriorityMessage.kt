/*
 * Wraps a priority message as a suspendable callback that, when invoked, marks that message as
 * read through the panel client, using its JSON "id" field.
 */
package com.belbenix.multiplayer.ui.components

import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.text

import kotlinx.serialization.json.JsonObject

/**
 * Implements the suspend function type, so an instance can be passed wherever a suspend () -> Unit
 * callback is expected.
 */
internal class AcknowledgePriorityMessage(
    private val client: PanelClientRepository,
    private val priority: JsonObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.acknowledge(priority.text("id"), read = true)
    }
}
