/*
 * Binds one channel to onChannelFocused, giving a no-argument handler that reports that channel
 * whenever it is invoked.
 */
package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.domain.model.LiveChannel

internal class ChannelFocus(
    private val onChannelFocused: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : Function0<Unit> {
    override fun invoke() {
        this.onChannelFocused(this.channel)
    }
}
