/*
 * Suspend block taking a CoroutineScope that calls loadMatches on the view model at once and then
 * again after every 120-second wait, for as long as its coroutine runs.
 */
package com.belbenix.multiplayer.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MatchesReloadLoop(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Reload the matches every two minutes
    while (true) {
      viewModel.loadMatches()
      // delay is cancellable, so this endless loop ends when the calling coroutine is cancelled;
      // 120_000 ms is the two minutes.
      delay(120_000L)
    }
  }
}
