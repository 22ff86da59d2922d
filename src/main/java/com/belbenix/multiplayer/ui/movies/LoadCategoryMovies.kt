package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.domain.model.Movie
import kotlinx.coroutines.CoroutineScope

/**
 * Loads movies for a category ("all" means no category filter) and removes duplicates.
 */
internal class LoadCategoryMovies(
    private val viewModel: MoviesViewModel,
    private val categoryId: String,
    private val forceRefresh: Boolean,
) : suspend (CoroutineScope) -> List<Movie> {
    override suspend fun invoke(scope: CoroutineScope): List<Movie> =
        viewModel.catalogRepository.getMovies(
            categoryId = categoryId.takeIf { it != "all" },
            forceRefresh = forceRefresh,
        )
            .distinctBy { it.id }
}
