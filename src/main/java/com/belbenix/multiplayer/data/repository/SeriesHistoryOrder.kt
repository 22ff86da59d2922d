/*
 * Orders series by the position of their id in ids, so the first listed id sorts first, and
 * unlisted ids get -1 and lead.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.SeriesItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class SeriesHistoryOrder(
    private val ids: List<String>,
) : Comparator<SeriesItem> {
    override fun compare(left: SeriesItem, right: SeriesItem): Int =
        compareValues(ids.indexOf(left.id), ids.indexOf(right.id))
}
