/*
 * Orders movies by the position of their id in ids, and an id missing from ids gets -1 and sorts
 * first.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.Movie
import java.util.Comparator
import kotlin.comparisons.compareValues

class MovieHistoryOrder(private val ids: List<String>) : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int = compareValues(ids.indexOf(a.id), ids.indexOf(b.id))
}
