package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.core.live.LastLiveChannelResolver
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.domain.model.ContentType
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

/**
 * Last-watched-channel recording. Whenever the player is actually playing
 * (not buffering) a LIVE item from our catalog, we remember:
 *   - which channel was watched
 *   - which category it belongs to
 *   - a "recent_live" progress entry with name-only metadata
 */
internal class PlayerStateCollector(
    private val recorded: AtomicReference<String?>, private val viewModel: LiveViewModel,
) : FlowCollector<PlayerManager.PlayerUiState> {
    override suspend fun emit(value: PlayerManager.PlayerUiState) {
        if (!value.isPlaying || value.isBuffering) return
        if (value.contentType != ContentType.LIVE) return
        if (value.contentId.isBlank() || value.contentId == recorded.get()) return
        val ch = (viewModel.variants + viewModel.allChannels).firstOrNull { it.id == value.contentId } ?: return
        if (!LastLiveChannelResolver.permitted(ch)) return
        recorded.set(value.contentId)
        viewModel.authRepository.saveLastLiveChannel(recorded.get()!!)
        ch.categoryId?.let { viewModel.authRepository.saveLastLiveCategory(it) }
        viewModel.catalogRepository.saveWatchProgress("recent_live:${recorded.get()}", ContentType.LIVE, value.title, null, 0L, 0L)
    }
}
