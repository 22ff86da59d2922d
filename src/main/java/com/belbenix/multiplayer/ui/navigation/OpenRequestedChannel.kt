/*
 * Implements a suspend function type taking a CoroutineScope, so an instance can be passed where
 * such a block is expected. The scope argument itself is not used.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.runtime.MutableState

import com.belbenix.multiplayer.ui.live.LiveViewModel

import kotlinx.coroutines.CoroutineScope

// Opens a pending channel request once, then clears it.
internal class OpenRequestedChannel(
    private val requestedChannel: MutableState<String?>,
    private val viewModel: LiveViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val channelId = requestedChannel.value ?: return
        viewModel.openChannel(channelId)
        // The request is cleared only after openChannel returns, so it stays set if that call
        // throws.
        requestedChannel.value = null
    }
}
