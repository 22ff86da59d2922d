/*
 * Index-to-content-type function that reads items[index], which throws when the index is outside
 * the list, and always returns null.
 */
package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.domain.model.LiveChannel

public class ChannelListItemContentType(
    private val items: List<LiveChannel>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        this.items[index]
        return null
    }
}
