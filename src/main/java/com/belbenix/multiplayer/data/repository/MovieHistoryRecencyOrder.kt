/*
 * Orders movie watch history items newest first by updatedAt, comparing with swapped arguments for
 * descending order.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class MovieHistoryRecencyOrder : Comparator<WatchHistoryItem> {
    override fun compare(a: WatchHistoryItem, b: WatchHistoryItem): Int = compareValues(b.updatedAt, a.updatedAt)
}
