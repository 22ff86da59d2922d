/*
 * Turns a tap on a channel into a UI action plus the next selection state, without keeping any
 * state itself. The caller must store the returned state and pass it back on the next tap.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel

object LiveChannelClickHandler {

    /**
     * Channel tap behavior.
     * - Idle / different channel: select + start mini-player immediately.
     * - Same channel already playing: open fullscreen.
     */
    fun handleClick(
        channel: LiveChannel,
        currentState: LiveChannelSelectionState,
    ): Pair<ClickResult, LiveChannelSelectionState> {
        return when {
            // Only the playing id is compared, so a channel that is selected but not playing
            // starts the mini-player again.
            currentState.playingChannelId == channel.id -> {
                val next = currentState.copy(selectedChannelId = channel.id)
                ClickResult.OpenFullscreen(channel) to next
            }

            else -> {
                val next = currentState.copy(
                    selectedChannelId = channel.id,
                    playingChannelId = channel.id,
                )
                ClickResult.StartMiniPlayer(channel) to next
            }
        }
    }

    sealed class ClickResult {
        data class StartMiniPlayer(val channel: LiveChannel) : ClickResult()
        data class OpenFullscreen(val channel: LiveChannel) : ClickResult()
        data object Ignored : ClickResult()
    }
}
