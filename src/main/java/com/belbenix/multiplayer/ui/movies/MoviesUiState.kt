/*
 * Holds the movie list screen's state: categories, movies, continue-watching items, filters and
 * drawer flag.
 */
package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.WatchHistoryItem

/**
 * Defaults mean both lists loading, no category chosen, empty search, drawer closed.
 */
data class MoviesUiState(
    val categoriesState: UiState<List<Category>> = UiState.Loading,
    val moviesState: UiState<List<Movie>> = UiState.Loading,
    val continueWatching: List<WatchHistoryItem> = emptyList(),
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val showCategoriesDrawer: Boolean = false,
)
