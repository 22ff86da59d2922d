package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import com.belbenix.multiplayer.domain.model.isContentInProgress
import kotlinx.coroutines.flow.FlowCollector

internal class MoviesViewModelClosure1x1(private val viewModel: MoviesViewModel) : FlowCollector<List<WatchHistoryItem>> {
    override suspend fun emit(value: List<WatchHistoryItem>) {
        val history = value
        val inProgress = history.filter { isContentInProgress(it.progressMs, it.durationMs) }
            
        // Update metadata of existing movies if they exist in the current state
        var updatedMoviesState = viewModel._uiState.value.moviesState
        if (updatedMoviesState is UiState.Success) {
            val updatedMovies = updatedMoviesState.data.map { movie ->
                val historyItem = history.find { it.contentId == movie.id }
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
