/*
 * Receives each watch-history list and folds it into the movies view model's state. In-progress
 * entries become continueWatching, and loaded movies take progressMs and durationMs from the
 * history entry with the same content id. While "continue_watching" is the selected category, the
 * shown list is rebuilt right away through showContinueWatching.
 */
package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import com.belbenix.multiplayer.domain.model.isContentInProgress
import kotlinx.coroutines.flow.FlowCollector

internal class MovieWatchHistoryCollector(private val viewModel: MoviesViewModel) : FlowCollector<List<WatchHistoryItem>> {
    override suspend fun emit(value: List<WatchHistoryItem>) {
        val inProgress = value.filter { isContentInProgress(it.progressMs, it.durationMs) }
            
        // Update metadata of existing movies if they exist in the current state
        var updatedMoviesState = viewModel._uiState.value.moviesState
        if (updatedMoviesState is UiState.Success) {
            val updatedMovies = updatedMoviesState.data.map { movie ->
                val historyItem = value.find { it.contentId == movie.id }
                if (historyItem != null) {
                    movie.copy(watchProgressMs = historyItem.progressMs, watchDurationMs = historyItem.durationMs)
                } else {
                    movie
                }
            }
            updatedMoviesState = UiState.Success(updatedMovies)
        }
        
        viewModel._uiState.value = viewModel._uiState.value.copy(
            continueWatching = inProgress,
            moviesState = updatedMoviesState
        )
        
        // If we are currently viewing the Continue Watching category, update it live
        if (viewModel._uiState.value.selectedCategoryId == "continue_watching") {
            viewModel.showContinueWatching(inProgress)
        }
    }
}
