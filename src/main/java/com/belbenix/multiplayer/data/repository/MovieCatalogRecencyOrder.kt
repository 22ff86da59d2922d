/*
 * Orders movies newest first by catalogUpdatedAt, because the arguments to compareValues are
 * swapped to give descending order.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.Movie
import java.util.Comparator
import kotlin.comparisons.compareValues

class MovieCatalogRecencyOrder : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int = compareValues(b.catalogUpdatedAt, a.catalogUpdatedAt)
}
