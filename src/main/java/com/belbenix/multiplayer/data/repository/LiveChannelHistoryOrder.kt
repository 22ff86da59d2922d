/*
 * Orders channels by their index in ids. A channel missing from ids gets -1 and sorts first.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.LiveChannel

class LiveChannelHistoryOrder(private val ids: List<String>) : Comparator<LiveChannel> {
    override fun compare(a: LiveChannel, b: LiveChannel): Int =
        compareValues(ids.indexOf(a.id), ids.indexOf(b.id))
}
