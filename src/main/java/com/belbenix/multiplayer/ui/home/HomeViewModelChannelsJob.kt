/*
 * Fills the recent-channels shelf with at most ten channels from the "recent" list, each mapped to
 * a "live" HomePoster, after fetching live categories. Cancellation is rethrown; any other
 * exception is dropped, so the previous shelf stays.
 */
package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.domain.model.LiveChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.loadChannelsJob() { try {
    catalogRepository.getLiveCategories()
    val channels = catalogRepository.getLiveChannels("recent").take(n = 10).map { channel: LiveChannel -> HomePoster(id = channel.id, title = channel.name, image = channel.logoUrl, kind = "live") }
    _uiState.update<HomeUiState>(function = { current: HomeUiState -> current.copy(recentChannels = channels) })
} catch (cancellation: CancellationException) { throw cancellation
} catch (_: Exception) { } }
