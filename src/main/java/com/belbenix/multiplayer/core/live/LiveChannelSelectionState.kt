/*
 * Selection and playback are tracked separately, and both null means idle.
 */
package com.belbenix.multiplayer.core.live

data class LiveChannelSelectionState(
    val selectedChannelId: String? = null,
    val playingChannelId: String? = null,
)
