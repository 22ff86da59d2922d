/*
 * Orders series newest first by catalogUpdatedAt, comparing right against left to get descending
 * order.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.SeriesItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class SeriesCatalogRecencyOrder : Comparator<SeriesItem> {
    override fun compare(left: SeriesItem, right: SeriesItem): Int =
        compareValues(right.catalogUpdatedAt, left.catalogUpdatedAt)
}
