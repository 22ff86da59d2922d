/*
 * Sorts seasons by ascending season number; equal numbers compare as equal.
 */
package com.belbenix.multiplayer.data.mapper

import com.belbenix.multiplayer.domain.model.Season

class SeasonNumberOrder : Comparator<Season> {
    override fun compare(a: Season, b: Season): Int = a.seasonNumber.compareTo(b.seasonNumber)
}
