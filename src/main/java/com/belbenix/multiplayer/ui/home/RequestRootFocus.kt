/*
 * Suspend block that waits for one frame and then asks rootFocusRequester for focus.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class RequestRootFocus(
    private val rootFocusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Request focus after the next frame
    withFrameNanos {}
    // The frame wait gives the focus target time to be attached, since requestFocus throws when no
    // node is attached to the requester.
    rootFocusRequester.requestFocus()
  }
}
