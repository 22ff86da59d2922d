package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.Movie

/**
 * Fetches the full detail record for a movie from the catalog repository.
 */
internal suspend fun fetchMovieDetails(repository: CatalogRepository, movie: Movie) =
    repository.getMovieDetails(movie.id)
