/*
 * Loads one movie by the constructor's id and publishes it through a single read-only StateFlow.
 * Loading starts on construction and can be rerun, going Loading, then Success, Empty or Error.
 * Toggling a favorite writes through the repository and replaces the whole state.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MovieDetailsViewModel(
    private val catalogRepository: CatalogRepository,
    private val movieId: String,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MovieDetailsUiState())
    val uiState: StateFlow<MovieDetailsUiState> = _uiState.asStateFlow()

    init {
        loadDetails()
    }

    fun loadDetails() {
        viewModelScope.launch {
            // Resetting to Loading first makes a retry show progress rather than the old result.
            _uiState.value = MovieDetailsUiState(detailsState = UiState.Loading)
            // A movie with a blank name counts as Empty rather than Success.
            runCatching { catalogRepository.getMovieDetails(movieId) }
                .onSuccess { movie ->
                    _uiState.value = MovieDetailsUiState(
                        detailsState = if (movie.name.isBlank()) UiState.Empty else UiState.Success(movie),
                    )
                }
                .onFailure { e ->
                    // Cancellation must propagate rather than be shown as an error
                    if (e is CancellationException) throw e
                    // Other failures become the error's user message for display.
                    _uiState.value = MovieDetailsUiState(detailsState = UiState.Error(e.toAppError().userMessage))
                }
        }
    }

    fun toggleFavorite(movie: Movie) {
        viewModelScope.launch {
            runCatching { catalogRepository.toggleFavorite(movie.id, ContentType.MOVIE, movie.name, movie.posterUrl) }
                .onSuccess { next ->
                    // Replaces any current state with Success built from the passed movie plus the
                    // returned flag.
                    _uiState.value = MovieDetailsUiState(detailsState = UiState.Success(movie.copy(isFavorite = next)))
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _uiState.value = MovieDetailsUiState(detailsState = UiState.Error(e.toAppError().userMessage))
                }
        }
    }
}
