/*
 * Finds a saved live channel by id and returns it only if it passes the adult-content checks.
 * permitted rejects a channel whose category is adult or whose playback request is restricted.
 * resolve returns the first channel with that id that passes, or null.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest

object LastLiveChannelResolver {
    /**
     * The channel is wrapped in a PlaybackRequest so the restriction check sees the same fields a
     * real playback would. A missing category is checked as an empty string.
     */
    fun permitted(channel: LiveChannel): Boolean =
        !AdultContentGuard.isAdultCategory(ContentType.LIVE, channel.categoryId.orEmpty()) &&
            !AdultContentGuard.isRestricted(
                PlaybackRequest(
                    channel.id,
                    ContentType.LIVE,
                    channel.name,
                    channel.streamExtension,
                    channel.directSource
                )
            )

    fun resolve(id: String?, channels: List<LiveChannel>): LiveChannel? =
        channels.firstOrNull { it.id == id && permitted(it) }
}
