/*
 * Orders watch history items newest first by comparing updatedAt with the arguments swapped.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.WatchHistoryItem

class LiveHistoryRecencyOrder : Comparator<WatchHistoryItem> {
    override fun compare(a: WatchHistoryItem, b: WatchHistoryItem): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
