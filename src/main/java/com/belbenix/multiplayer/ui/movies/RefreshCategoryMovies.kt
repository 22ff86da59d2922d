package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.domain.model.Movie
import kotlinx.coroutines.CoroutineScope

/**
 * Reloads movies for a category with a forced refresh and removes duplicates.
 */
internal class RefreshCategoryMovies(
    private val viewModel: MoviesViewModel,
    private val categoryId: String,
) : suspend (CoroutineScope) -> List<Movie> {
    override suspend fun invoke(scope: CoroutineScope): List<Movie> =
        viewModel.catalogRepository.getMovies(
            categoryId = categoryId.takeIf { it != "all" },
            forceRefresh = true,
        ).distinctBy { it.id }
}
