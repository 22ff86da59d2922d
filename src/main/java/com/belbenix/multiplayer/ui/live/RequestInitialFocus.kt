/*
 * Coroutine body that focuses the first channel's requester, but only when initial focus is wanted
 * and the channel list is not empty.
 */
package com.belbenix.multiplayer.ui.live

import androidx.compose.ui.focus.FocusRequester
import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlinx.coroutines.CoroutineScope

internal class RequestInitialFocus(
    private val requestInitialFocus: Boolean,
    private val channels: List<LiveChannel>,
    private val firstFocusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (requestInitialFocus && channels.isNotEmpty()) {
            // runCatching swallows any exception from requestFocus, so a failed request cannot end
            // the coroutine.
            runCatching { firstFocusRequester.requestFocus() }
        }
    }
}
