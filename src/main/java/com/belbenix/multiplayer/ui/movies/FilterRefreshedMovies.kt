package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.domain.model.Movie
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the view model's filters to a refreshed movie list.
 */
internal class FilterRefreshedMovies(
    private val viewModel: MoviesViewModel,
    private val movies: List<Movie>,
) : suspend (CoroutineScope) -> List<Movie> {
    override suspend fun invoke(scope: CoroutineScope): List<Movie> =
        viewModel.filterMovies(movies)
}
