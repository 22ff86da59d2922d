package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.data.repository.PanelClientRepository

/** Links this device with the entered code and reports success in the status line. */
internal class LinkDevice(
    private val client: PanelClientRepository,
    private val code: MutableState<String>,
    private val status: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.link(code.value)
        status.value = "Aparelho vinculado."
    }
}
