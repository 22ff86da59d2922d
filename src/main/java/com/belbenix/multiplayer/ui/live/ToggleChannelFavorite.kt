/*
 * Suspend block that flips favourites for a live channel through the view model's
 * catalogRepository and then reloads the channel list.
 */
package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.core.live.LiveResolutionHelper
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlinx.coroutines.CoroutineScope

internal class ToggleChannelFavorite(
    private val channel: LiveChannel,
    private val viewModel: LiveViewModel,
) : suspend (CoroutineScope) -> Unit {
    // Toggles every favourited quality variant of the channel, or the channel itself when none is favourited.
    override suspend fun invoke(scope: CoroutineScope) {
        // Every toggle sends the tapped channel's name and logo, whichever variant id it targets.
        LiveResolutionHelper.variantsFor(channel, viewModel.allChannels).map { it.channel }
            .filter { it.isFavorite }
            .ifEmpty { listOf(channel) }
            .forEach { favoriteChannel ->
                viewModel.catalogRepository.toggleFavorite(favoriteChannel.id, ContentType.LIVE, channel.name, channel.logoUrl)
            }
        // The reload runs only after all toggles have finished, so the list shows the new
        // favourite flags.
        viewModel.loadChannels()
    }
}
