/*
 * Turns a released press into edit mode when the enabled state is true at that moment, writing two
 * caller-owned states.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class EditOnPressRelease internal constructor(
    private val currentEnabled: State<Boolean>,
    private val editing: MutableState<Boolean>,
    private val showRequest: MutableIntState
) : FlowCollector<Interaction> {
    /**
     * Press, Cancel and other interactions are ignored; enabled is read per event, so changing it
     * needs no new collector.
     */
    override suspend fun emit(interaction: Interaction) {
        // A released press starts editing and asks for the input to be shown again.
        if (interaction is PressInteraction.Release && currentEnabled.value) {
            editing.value = true
            // The counter rises on every release, so observers see a fresh request even when
            // editing was already true and setting it changed nothing.
            showRequest.intValue += 1
        }
    }
}
