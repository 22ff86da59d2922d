/*
 * Turns an index-and-channel key function into an index-only one by looking up items[index], so an
 * index outside the list throws.
 */
package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.domain.model.LiveChannel

public class ChannelListItemKey(
    private val key: (Int, LiveChannel) -> Any,
    private val items: List<LiveChannel>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key.invoke(index, this.items[index])
    }
}
