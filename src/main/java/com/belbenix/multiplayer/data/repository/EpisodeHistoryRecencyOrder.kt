/*
 * Orders watch history items newest first: the arguments are swapped, so the larger updatedAt
 * sorts earlier.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.WatchHistoryItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class EpisodeHistoryRecencyOrder : Comparator<WatchHistoryItem> {
    override fun compare(left: WatchHistoryItem, right: WatchHistoryItem): Int =
        compareValues(right.updatedAt, left.updatedAt)
}
